package control;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import board.BoardImages;
import board.GameScreen2;
import net.DatagramLink;
import ui.ItemCanvas;

// Основной MIDlet: владеет Display, оркестрирует экраны и обмен.
public class MainMidlet extends MIDlet {
	public long timeoutMillis = 0;
	public GameScreen2 board;
	public boolean overlayActive = false;
	public EventThread dispatcher;
	public AppStorage storage;
	public DatagramLink connection;
	public MainMenuScreen game;
	private Display display;
	private Displayable currentScreen;
	private Displayable previousScreen;
	public boolean destroyed = false;
	public static MainMidlet instance;

	public MainMidlet() {
		instance = this;
		StringBuffer buff = new StringBuffer();
		BoardImages pieceImages = new BoardImages(buff);
		dispatcher = new EventThread(this);
		// layoutWidth has not been assigned yet, so storage receives a layout width of 0.
		storage = new AppStorage(dispatcher, pieceImages, layoutWidth);
		// The descriptor's Server-Host and Server-Port attributes name the server; the written
		// address stays the default.
		String host = getAppProperty("Server-Host");
		String port = getAppProperty("Server-Port");
		connection = new DatagramLink(this, host != null ? host : "203.0.113.10",
				port != null ? Integer.parseInt(port.trim()) : 5000);
		game = new MainMenuScreen(this, storage, buff);
		dispatcher.initViews();
		connection.init();
		// A platform that rejects the priority change keeps the default priority, and startup
		// continues.
		try {
			dispatcher.setPriority(Thread.MAX_PRIORITY);
		} catch (Exception e) {
			// Ignore
		}
		try {
			connection.setPriority(Thread.MAX_PRIORITY);
		} catch (Exception e) {
			// Ignore
		}
	}

	public void playAlertSound() {
		if (storage.soundOn) {
			AlertType.INFO.playSound(display);
		}
	}

	/**
	 * Acts as "back". It returns to the previous screen, or to game when none is recorded, and
	 * only one level is kept.
	 */
	public boolean showScreen(Displayable screen) {
		// While an error alert is shown, any navigation ends the app.
		if (alertShown) {
			navigate(0);
			return true;
		}
		if (screen != null && (screen instanceof Guarded)) {
			((Guarded) screen).reset();
		}
		// Going back from the game screen itself exits.
		if (game == screen) {
			navigate(0);
			return true;
		}
		Displayable screen2;
		if (previousScreen == null) {
			screen2 = game;
		} else {
			screen2 = previousScreen;
		}
		if (screen2 instanceof Guarded) {
			Guarded guarded = (Guarded) screen2;
			if (!guarded.canLeave()) {
				return false;
			}
		}
		currentScreen = screen2;
		previousScreen = null;
		display.setCurrent(screen2);
		return true;
	}

	/**
	 * Shows the chat screen on top of the current one. Turning the overlay off restores
	 * currentScreen.
	 */
	public void setOverlay(boolean overlay) {
		if (overlay == overlayActive) return;
		if (overlay) {
			display.setCurrent(game.chatScreen);
		} else {
			display.setCurrent(currentScreen);
		}
		overlayActive = overlay;
	}

	public void destroyApp(boolean conditional) {
		destroyed = true;
		dispatcher.stopLoop();
		if (game != null) {
			game.markPaused();
		}
		connection.disconnect();
	}

	public void showMessage(String text) {
		if (game != null) {
			game.appendChat(text);
		}
	}

	public void pauseApp() {
	}

	/**
	 * With code 101 and a stored banner, the info screen is shown for 3000 ms, after which tick
	 * switches to game. Any other code shows an error unless the app is being destroyed.
	 */
	public void onConnectionResult(int code) {
		if (code == 101) {
			if (storage.banner != null) {
				timeoutMillis = 3000;
				game.showBanner();
			} else {
				display.setCurrent(game);
				currentScreen = game;
			}
			showMessage("\u0441\u043E\u0435\u0434\u0438\u043D\u0435\u043D\u0438\u0435 \u0443\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u043E");
			storage.loadConfig();
		} else {
			if (!destroyed) {
				showError("\u043D\u0435\u0442 \u0441\u043E\u0435\u0434\u0438\u043D\u0435\u043D\u0438\u044F \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043E\u043C");
			}
		}
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * The outgoing screen is reset before the incoming one is asked, so on refusal it stays
	 * current but has already been reset.
	 */
	public boolean switchScreen(Displayable screen) {
		if (alertShown) {
			navigate(0);
			return false;
		}
		if (screen == null) {
			return false;
		}
		if (screen == display.getCurrent()) {
			return true;
		}
		if (currentScreen != null && (currentScreen instanceof Guarded)) {
			Guarded guarded2 = (Guarded) currentScreen;
			guarded2.reset();
		}
		if ((screen instanceof Guarded) && !((Guarded) screen).canLeave()) {
			return false;
		}
		previousScreen = currentScreen;
		currentScreen = screen;
		display.setCurrent(screen);
		return true;
	}

	/**
	 * 0 exits, 1 opens game and 2 opens board. Other values do nothing, and so do 0 once the app
	 * is destroyed and 2 before startApp creates board.
	 */
	public void navigate(int target) {
		ItemCanvas screen2 = null;
		if (alertShown) {
			target = 0;
		}
		if (target == 1) {
			screen2 = game;
		} else if (target == 2) {
			screen2 = board;
		} else if (target == 0 && !destroyed) {
			destroyApp(true);
			notifyDestroyed();
		}
		if (screen2 != null) {
			switchScreen(screen2);
		}
	}

	/**
	 * A resume after pauseApp finds the threads and the board already started, and keeps the
	 * current screen.
	 */
	public void startApp() {
		if (board != null) {
			return;
		}
		display = Display.getDisplay(this);
		display.setCurrent(game.chatScreen);
		game.bindSender();
		connection.start();
		board = new GameScreen2(this, storage);
		board.bindState();
		dispatcher.initViews();
		dispatcher.start();
	}

	/**
	 * delta is subtracted from the timeout. With 3000 and ticks of 1000, the third tick returns to
	 * game, but only if bannerScreen is still current.
	 */
	public void tick(long delta) {
		if (timeoutMillis > 0) {
			timeoutMillis -= delta;
			if (timeoutMillis <= 0) {
				if (currentScreen == game.bannerScreen) {
					display.setCurrent(game);
					currentScreen = game;
				}
			}
		}
	}
	
	public int layoutWidth;

	/**
	 * This class never clears alertShown, so after an error, showScreen, switchScreen and navigate
	 * all end the app. A later error leaves the alert already shown in place.
	 */
	public void showError(String text) {
		if (alertShown) {
			return;
		}
		timeoutMillis = 0;
		alertShown = true;
		Alert alert = new Alert("\u043E\u0448\u0438\u0431\u043A\u0430",
				text, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}

	public boolean alertShown = false;
}
