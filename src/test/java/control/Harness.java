package control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import gameserver.GameServer;
import ui.Item;
import ui.MessageList;
import ui.ShapeItem;
import ui.TextLine;

/**
 * Runs control.Chess in org.microemu.app.Headless against the game-server stand-in on a free
 * loopback port, with file record stores in a fresh home folder, and drives it as a user does.
 * One client per test JVM (the emulator is static); restart() starts it again on the same stores.
 */
public final class Harness {
	public static GameServer server;
	private static String[] args;

	public static MainMidlet start() throws Exception {
		if (server == null) {
			server = new GameServer(0);
			Thread t = new Thread(server::run);
			t.setDaemon(true);
			t.start();
		}
		return startAgainst(server.port());
	}

	/** Starts the client with its descriptor pointing at this loopback port. */
	public static MainMidlet startAgainst(int port) throws Exception {
		if (MainMidlet.instance != null) {
			return MainMidlet.instance;
		}
		if (args == null) {
			File home = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "home").toFile();
			System.setProperty("user.home", home.getPath());
			File jad = new File(home, "Chess.jad");
			try (FileWriter w = new FileWriter(jad)) {
				w.write("MIDlet-1: Chess, , control.Chess\nMIDlet-Name: Chess\nMIDlet-Vendor: Chess\n"
						+ "MIDlet-Version: 1.06\nServer-Host: 127.0.0.1\nServer-Port: " + port + "\n");
			}
			args = new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad",
					jad.getPath(), "control.Chess"};
		}
		Headless.main(args);
		waitFor("the MIDlet to start", () -> MainMidlet.instance != null && MainMidlet.instance.board != null);
		return MainMidlet.instance;
	}

	/** Starts the client and waits until it is logged in. */
	public static MainMidlet login() throws Exception {
		MainMidlet m = start();
		waitFor("the login", () -> m.game.ownStats != null);
		return m;
	}

	/** Waits until the events queued so far are handled: a marked club chat line goes through the queue. */
	public static void settle() throws Exception {
		MainMidlet app = MainMidlet.instance;
		String marker = "settled " + ++settled + ".";
		app.dispatcher.postEvent((byte) 43, 2, true, 0, marker, 0);
		waitFor("the queued events", () -> clubChat().contains(marker));
	}

	private static int settled;

	public static MainMidlet restart() throws Exception {
		MainMidlet.exit();
		return start();
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	public static Displayable current() {
		return Display.getDisplay(MainMidlet.instance).getCurrent();
	}

	/** Waits until the display shows a screen of this class, and returns it. */
	public static <T> T shown(Class<T> type) throws InterruptedException {
		waitFor("a " + type.getSimpleName() + " on the display", () -> type.isInstance(current()));
		return type.cast(current());
	}

	public static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Finds the screen's command with this label and runs it as the user's menu choice does, once
	 * the events queued before it are handled (the emulator's command lists are not thread-safe).
	 */
	public static void command(Displayable screen, String label) throws Exception {
		settle();
		for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == Command.class) {
					f.setAccessible(true);
					Command cmd = (Command) f.get(screen);
					if (cmd != null && cmd.getLabel().equals(label)) {
						// Holding the queue's lock keeps the event thread from starting on a reply
						// before the command is done, as a user's press is slower than a loopback reply.
						synchronized (MainMidlet.instance.dispatcher) {
							((CommandListener) screen).commandAction(cmd, screen);
						}
						return;
					}
				}
			}
		}
		fail("no command " + label + " on " + screen);
	}

	/**
	 * Once the queued events and screen switches have run, dismisses the error alert with its own
	 * OK, as the user's soft key does, and checks that a screen, not an alert, comes back; then
	 * runs that screen's command with this label and checks that it ended the app once, so that
	 * the emulator's launcher is current. Returns the alert's text.
	 */
	public static String dismissErrorThen(String label) throws Exception {
		MainMidlet app = MainMidlet.instance;
		shown(Alert.class);
		settle();
		CountDownLatch switched = new CountDownLatch(1);
		Display.getDisplay(app).callSerially(switched::countDown);
		switched.await(15, TimeUnit.SECONDS);
		Alert alert = (Alert) current();
		MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
		waitFor("a screen, not an alert, after OK", () -> !(current() instanceof Alert));
		assertFalse(app.destroyed);
		command(current(), label);
		assertTrue(app.destroyed);
		assertTrue("the launcher is current", MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		return alert.getString();
	}

	/** The club chat's text. */
	public static String clubChat() {
		try {
			return lines(MainMidlet.instance.game.chatScreen);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The game chat's text; empty before the board has made its chat. */
	public static String boardChat() {
		try {
			MessageList chat = (MessageList) field(MainMidlet.instance.board, "chatScreen");
			return chat == null ? "" : lines(chat);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The seek marker of this player on the club's map, or null. */
	public static ShapeItem marker(int id) {
		for (Item i = MainMidlet.instance.game.head; i != null; i = i.next) {
			if (i instanceof ShapeItem && i.priority == id && i.tag != null) {
				return (ShapeItem) i;
			}
		}
		return null;
	}

	/** The text a MessageList shows, its wrapped lines joined again. */
	public static String lines(MessageList list) throws Exception {
		StringBuilder sb = new StringBuilder();
		TextLine l = list.getFirst();
		for (int i = 0; i < list.getLineCount(); i++, l = l.next) {
			sb.append(field(l, "text"));
		}
		return sb.toString();
	}
}
