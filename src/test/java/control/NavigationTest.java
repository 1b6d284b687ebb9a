package control;

import static control.Harness.shown;
import static control.Harness.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** MainMidlet's screen switching, and the error alert after which every navigation ends the app. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NavigationTest {
	static MainMidlet app;

	@BeforeClass
	public static void start() throws Exception {
		app = Harness.login();
		shown(MainMenuScreen.class);
	}

	@Test
	public void backKeepsOneLevel() throws Exception {
		app.game.showSettings();
		GameInfoScreen info = shown(GameInfoScreen.class);
		HelpScreen.show(app, 1);
		HelpScreen help = shown(HelpScreen.class);
		assertTrue(app.showScreen(help));
		shown(GameInfoScreen.class);
		assertTrue(app.showScreen(info));
		shown(MainMenuScreen.class);
		assertFalse("no game: the board refuses to open", app.switchScreen(app.board));
		app.navigate(2);
		assertFalse(Harness.current() == app.board);
	}

	@Test
	public void errorAlertEndsTheAppOnTheNextNavigation() throws Exception {
		app.showError("нет соединения с сервером");
		shown(Alert.class);
		assertFalse(app.destroyed);
		app.navigate(1);
		waitFor("the app to end", () -> app.destroyed);
	}
}
