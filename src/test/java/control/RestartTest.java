/*
 * Checks what survives a client restart. A first password is refused and a second one accepted,
 * and the saved account logs in again on the next start. The downloaded banner is kept, exit
 * withdraws an open seek, and up to four saved accounts are kept in the "registration" record
 * store. A second client, Peer, registers the account first, so the test client's wrong password
 * is refused by the server.
 */
package control;

import static control.Harness.command;
import static control.Harness.field;
import static control.Harness.shown;
import static control.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import net.Peer;
import net.StringPair;
import ui.ImageItem;
import ui.Item;

/** Jobs that span a restart of the client: the saved account, the banner and exit. */
public class RestartTest {
	/**
	 * Sets the form's private name and password fields by reflection, then submits them with the
	 * "отправить" command.
	 */
	static void enter(RegistrationForm form, String name, String password) throws Exception {
		((TextField) field(form, "nameField")).setString(name);
		((TextField) field(form, "passwordField")).setString(password);
		command(form, "отправить");
	}

	@Test
	public void accountLoginBannerAndExit() throws Exception {
		MainMidlet app = Harness.login();
		Peer peer = new Peer(Harness.server.port());
		// The peer sends the name and password as a state-1 frame and waits for a state-2 reply,
		// so alice exists before the test client tries a wrong password.
		peer.send(1, 0, new StringPair("alice", "secret"), 0);
		peer.expect(2);
		peer.guest();

		command(app.game, "регистрация");
		RegistrationForm form = shown(RegistrationForm.class);
		enter(form, "alice", "wrong");
		// A refused login brings up a fresh RegistrationForm, so waiting for an instance other
		// than form tells the error form apart from the first one.
		waitFor("the form again", () -> Harness.current() instanceof RegistrationForm && Harness.current() != form);
		RegistrationForm again = (RegistrationForm) Harness.current();
		assertEquals("ошибка", ((StringItem) again.get(0)).getText());
		enter(again, "alice", "secret");
		waitFor("the login as alice", () -> "alice".equals(app.game.ownStats.playerName));
		Harness.settle();
		waitFor("the whole banner", () -> app.storage.banner != null);

		command(app.game, "играть");
		// "играть" opens a seek, which reaches the peer as a state-63 frame.
		peer.expect(63);
		MainMidlet next = Harness.restart();
		// On restart the old client's exit reaches the peer as state 64, whose param is the old
		// client's user id.
		assertEquals("exit sends 51 and the server withdraws the seek", app.game.userId, peer.expect(64).param);
		assertNotSame(app, next);
		shown(ImageScreen.class);
		waitFor("the saved account to log in", () -> next.game.ownStats != null);
		assertEquals("alice", next.game.ownStats.playerName);
		shown(MainMenuScreen.class);

		ImageScreen banner = next.game.bannerScreen;
		banner.setImage(null, 0);
		assertFalse("no image, no banner screen", banner.canLeave());
		banner.setImage(next.storage.banner, 9);
		int images = 0;
		// Counts the ImageItems in the banner's linked item list after a null image and then a
		// real one were set. A count of one shows that the null image removed the earlier one.
		for (Item i = banner.head; i != null; i = i.next) {
			images += i instanceof ImageItem ? 1 : 0;
		}
		assertEquals("the old image went with the null one", 1, images);
	}

	/**
	 * Joins the saved account names with single spaces, in the order the list holds them.
	 */
	static String names(MainMidlet app) {
		StringBuilder sb = new StringBuilder();
		for (Option a : app.game.accounts) {
			sb.append(a.name).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void fourAccountsAreKeptMostRecentFirst() throws Exception {
		MainMidlet app = Harness.login();
		// The accounts get record ids past 127, whose bytes are negative.
		RecordStore pad = RecordStore.openRecordStore("registration", true);
		// Adding and deleting 130 one-byte records pushes the store's next record id past 127, so
		// the accounts saved next get ids whose low byte, read as signed, is negative.
		for (int i = 0; i < 130; i++) {
			pad.deleteRecord(pad.addRecord(new byte[1], 0, 1));
		}
		pad.closeRecordStore();
		// Six logins with n3 twice. After n5 the list is n5 n4 n3 n2, and n1 is dropped as the
		// fifth. The second n3 then moves to the front, giving n3 n5 n4 n2.
		for (String name : new String[] {"n1", "n2", "n3", "n4", "n5", "n3"}) {
			command(app.game, "регистрация");
			enter(shown(RegistrationForm.class), name, "pw");
			waitFor("the login as " + name, () -> name.equals(app.game.ownStats.playerName));
			Harness.settle();
		}
		assertEquals("n3 n5 n4 n2", names(app));
		RecordStore rs = RecordStore.openRecordStore("registration", false);
		assertEquals("four accounts and the order record", 5, rs.getNumRecords());
		rs.closeRecordStore();

		// The new client logs in with the first, most recent account in the list.
		MainMidlet next = Harness.restart();
		waitFor("the saved account to log in", () -> next.game.ownStats != null);
		assertEquals("n3", next.game.ownStats.playerName);
		assertEquals("n3 n5 n4 n2", names(next));
	}
}
