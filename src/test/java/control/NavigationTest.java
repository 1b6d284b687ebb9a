/*
 * Drives one logged-in client, shared by both tests, through its screens. It checks that going
 * back returns exactly one level, that the board will not open while no game runs, and that
 * pausing and resuming the MIDlet keeps both the shown screen and the server link.
 */
package control;

import static control.Harness.shown;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/** MainMidlet's screen switching. */
public class NavigationTest {
	static MainMidlet app;

	@BeforeClass
	public static void start() throws Exception {
		app = Harness.login();
		shown(MainMenuScreen.class);
	}

	@Test
	public void backKeepsOneLevel() throws Exception {
		app.game.showInfoScreen();
		GameInfoScreen info = shown(GameInfoScreen.class);
		HelpScreen.show(app, 1);
		HelpScreen help = shown(HelpScreen.class);
		// Calling showScreen with the screen now on top steps back one level: from help to the
		// info screen, then from info to the main menu.
		assertTrue(app.showScreen(help));
		shown(GameInfoScreen.class);
		assertTrue(app.showScreen(info));
		shown(MainMenuScreen.class);
		assertFalse("no game: the board refuses to open", app.switchScreen(app.board));
		// Numbered navigation must not reach the board either while there is no game.
		app.navigate(2);
		assertFalse(Harness.current() == app.board);
	}

	@Test
	public void aResumeAfterAPauseKeepsTheScreenAndTheLink() throws Exception {
		app.game.showInfoScreen();
		GameInfoScreen info = shown(GameInfoScreen.class);
		MIDletAccess access = MIDletBridge.getMIDletAccess(app);
		access.pauseApp();
		access.startApp();
		assertTrue(Harness.current() == info);
		Harness.settle();
		// The line has to come back from the server into the club chat, which shows the link still
		// works after the resume.
		app.game.chatScreen.sendMessage("back again");
		Harness.waitFor("the line back from the server", () -> Harness.clubChat().contains(": back again"));
	}
}
