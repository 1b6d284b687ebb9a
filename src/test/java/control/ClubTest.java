/*
 * Exercises the club side of the client against a Peer logged in as a second guest. It covers the
 * guest name, club chat both ways and its paging, posting and withdrawing seeks, and the settings
 * form with its record store. Each test runs screen commands through Harness.command as menu
 * choices and checks what the peer receives and what the map or chat shows.
 */
package control;

import static control.Harness.command;
import static control.Harness.shown;
import static control.Harness.field;
import static control.Harness.waitFor;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import net.Peer;

/** Guest login, club chat, seeks and settings, with a second client played by a Peer. */
public class ClubTest {
	static MainMidlet app;
	static Peer peer;
	static int peerId;

	@BeforeClass
	public static void login() throws Exception {
		app = Harness.login();
		peer = new Peer(Harness.server.port());
		peerId = peer.guest();
	}

	@Test
	public void guestLoginShowsNameOnSeekMap() throws Exception {
		// The seek map's progress bar text holds the guest name made from the user id.
		String name = (String) field(app.game.progressBar, "text");
		assertEquals("guest" + app.game.userId, name);
	}

	@Test
	public void clubChatGoesOutAndComesIn() throws Exception {
		app.game.showChat();
		command(app.game.chatScreen, "написать");
		TextBox box = shown(TextBox.class);
		box.setString("привет всем");
		command(box, "отправить");
		String line = "guest" + app.game.userId + ": привет всем";
		assertEquals(line, peer.expect(43).data);
		waitFor("the own line in the club chat", () -> Harness.clubChat().contains(line));

		peer.send(43, 0, "hello", 0);
		waitFor("the peer's line in the club chat", () -> Harness.clubChat().contains("guest" + peerId + ": hello"));

		MenuScreen chat = app.game.chatScreen;
		// Forty extra lines make the chat longer than a page, so the paging keys can move the top
		// line.
		for (int i = 0; i < 40; i++) {
			chat.append2("line " + i);
		}
		chat.onKey(Canvas.KEY_NUM1, chat.getGameAction(Canvas.KEY_NUM1));
		assertEquals("1 goes to the top", 0, chat.getTopIndex());
		chat.onKey(Canvas.KEY_NUM3, chat.getGameAction(Canvas.KEY_NUM3));
		// On the last page, height / lineHeight - 1 lines run from the top index to the end.
		assertEquals("3 goes to the last page", chat.getLineCount() - (chat.height / chat.lineHeight - 1), chat.getTopIndex());
	}

	@Test
	public void seekIsShownAndWithdrawn() throws Exception {
		int own = app.game.userId;
		command(app.game, "играть");
		Slot seek = (Slot) peer.expect(63).data;
		assertEquals(own, seek.id);
		assertEquals(app.storage.seekMinutes, seek.minutes);
		waitFor("the own seek marker", () -> Harness.marker(own) != null && Harness.marker(own).visible);

		command(app.game, "не бесп.");
		// Withdrawing sends 64 with the own id as param, and the own marker then leaves the map.
		assertEquals(own, peer.expect(64).param);
		waitFor("the marker to go", () -> Harness.marker(own) == null);

		// The peer's 3+2 seek reaches the map as a marker under the peer's id.
		peer.send(63, 0, seekOf(3, 2), 0);
		waitFor("the peer's seek marker", () -> Harness.marker(peerId) != null);
		assertEquals("a seek this player may take is blue", 0xFF, Harness.marker(peerId).color);
		peer.send(64, 0, null, 0);
		waitFor("the peer's marker to go", () -> Harness.marker(peerId) == null);
	}

	static Slot seekOf(int minutes, int increment) {
		Slot s = new Slot(0);
		s.minutes = minutes;
		s.increment = increment;
		return s;
	}

	@Test
	public void settingsAreSavedAndTheSeekReposted() throws Exception {
		command(app.game, "играть");
		peer.expect(63);
		command(app.game, "настройка");
		SettingsForm form = shown(SettingsForm.class);
		((TextField) field(form, "minutesField")).setString("10");
		((TextField) field(form, "secondsField")).setString("3");
		command(form, "сохранить");

		// Saving withdraws the posted seek and posts it again with the new 10 minutes and 3
		// seconds.
		assertEquals(app.game.userId, peer.expect(64).param);
		Slot seek = (Slot) peer.expect(63).data;
		assertEquals(10, seek.minutes);
		assertEquals(3, seek.increment);
		RecordStore rs = RecordStore.openRecordStore("config", false);
		// The first record of the "config" store begins with the minutes byte, followed by the
		// increment byte.
		byte[] record = rs.enumerateRecords(null, null, false).nextRecord();
		rs.closeRecordStore();
		assertEquals(10, record[0]);
		assertEquals(3, record[1]);
		// Zeroing the field first shows that loadConfig reads 10 back from the store.
		app.storage.seekMinutes = 0;
		app.storage.loadConfig();
		assertEquals(10, app.storage.seekMinutes);
		// The seek posted by this test is withdrawn so that it does not stay on the map for later
		// tests.
		command(app.game, "не бесп.");
	}

	static void save(String minutes, String seconds) throws Exception {
		command(app.game, "настройка");
		SettingsForm form = shown(SettingsForm.class);
		((TextField) field(form, "minutesField")).setString(minutes);
		((TextField) field(form, "secondsField")).setString(seconds);
		command(form, "сохранить");
		waitFor("the form to close", () -> !(Harness.current() instanceof SettingsForm));
	}

	@Test
	public void settingsCapMinutesAndIgnoreZeroMinutes() throws Exception {
		save("75", "0");
		// 75 minutes is capped at 60. A later 0 keeps the 60, while its 4 seconds are still taken.
		assertEquals(60, app.storage.seekMinutes);
		assertEquals("zero seconds are taken", 0, app.storage.seekIncrement);
		save("0", "4");
		assertEquals("zero minutes are ignored", 60, app.storage.seekMinutes);
		assertEquals(4, app.storage.seekIncrement);
	}
}
