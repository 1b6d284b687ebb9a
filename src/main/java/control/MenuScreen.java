/*
 * Scrollable message list used as the main chat screen. It sends typed text as dispatcher events
 * and moves between screens through MainMidlet. Commands and key handling are installed only when
 * it is built as interactive. The write command is added or removed from game.canChat each time
 * canLeave runs, which switchScreen calls before the screen is shown.
 */
package control;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import ui.KeyHandler;
import ui.MessageList;
import ui.ScrollModel;

// Главный экран чата: лента сообщений, ввод текста, меню.
public class MenuScreen extends MessageList implements Guarded, CommandListener, KeyHandler {
	protected MainMidlet midlet;
	public boolean watching;
	private Command openGameCommand;
	private Command nextCommand;
	private Command prevCommand;
	protected Command writeCommand;
	private Command helpCommand;
	private Command registerCommand;

	public MenuScreen(MainMidlet midlet, String header,
					  ScrollModel model, boolean interactive) {
		super(header, midlet.storage.fontPlain,
				midlet.storage.colorBright,
				8, model);
		this.midlet = midlet;
		watching = false;
		writeCommand = null;
		if (interactive) {
			nextCommand =
					new Command("\u0441\u043B\u0435\u0434.\u043E\u043A\u043D\u043E >> (9)",
							Command.OK, 2);
			addCommand(nextCommand);
			prevCommand =
					new Command("\u043F\u0440\u0435\u0434.\u043E\u043A\u043D\u043E << (7)",
							Command.OK, 3);
			addCommand(prevCommand);
			openGameCommand =
					new Command("\u043E\u0442\u043A\u0440\u044B\u0442\u0430\u044F \u0438\u0433\u0440\u0430 (0)",
							Command.OK, 3);
			addCommand(openGameCommand);
			registerCommand =
				new Command("\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044F",
				Command.OK, 4);
			addCommand(registerCommand);
			helpCommand =
				new Command("\u043F\u043E\u043C\u043E\u0449\u044C",
				Command.OK, 5);
			addCommand(helpCommand);
			setCommandListener(this);
			setKeyListener(this);
		}
	}

	/**
	 * Keeps at most one write command. It is created when add is true and none exists, removed
	 * when add is false, and otherwise left as it is.
	 */
	protected void updateWriteCommand(boolean add) {
		if (writeCommand == null) {
			if (add) {
				writeCommand =
						new Command("\u043D\u0430\u043F\u0438\u0441\u0430\u0442\u044C",
								Command.OK, 1);
				addCommand(writeCommand);
			}
		} else {
			if (!add) {
				removeCommand(writeCommand);
				writeCommand = null;
			}
		}
	}

	/**
	 * Each command either opens a new MessageTextBox for this screen, moves between screens
	 * through the midlet or game, or shows help page 3.
	 */
	public void commandAction(Command command, Displayable d) {
		if (writeCommand != null && command == writeCommand) {
			midlet.switchScreen(new MessageTextBox(midlet, this));
		} else if (command == prevCommand) {
			midlet.navigate(1);
		} else if (command == openGameCommand) {
			midlet.navigate(2);
		} else if (command == nextCommand) {
			// When showBanner returns false, the info screen is shown instead.
			if (!midlet.game.showBanner()) {
				midlet.game.showInfoScreen();
			}
		} else if (command == registerCommand) {
			midlet.game.showRegistration();
		} else if (command == helpCommand) {
			HelpScreen.show(midlet, 3);
		}
	}

	/**
	 * Called when the midlet leaves or resets this screen. It clamps the scroll position and
	 * clears watching, which canLeave sets again.
	 */
	public void reset() {
		clampScroll();
		watching = false;
	}

	public void onKey(int keyCode, int gameAction) {
		switch (gameAction) {
			case Canvas.UP:
				scrollUp();
				return;
			case Canvas.LEFT:
				pageUp();
				return;
			case Canvas.RIGHT:
				pageDown();
				return;
			case Canvas.DOWN:
				scrollDown();
				return;
			case Canvas.KEY_NUM5:
				if (writeCommand != null) {
					midlet.switchScreen(new MessageTextBox(midlet, this));
				}
				break;
			default:
				break;
		}
		// Arrow game actions return before this point, so the digit and star keys are handled
		// here: 1 and 3 jump to the ends, 0 opens the board, 7 and star go back to game, and 9
		// shows the banner or else the info screen.
		switch (keyCode) {
			case Canvas.KEY_NUM1:
				scrollToTop();
				return;
			case Canvas.KEY_NUM3:
				scrollToBottom();
				return;
			case Canvas.KEY_NUM0:
				midlet.navigate(2);
				return;
			case Canvas.KEY_NUM7:
			case Canvas.KEY_STAR:
				midlet.navigate(1);
				return;
			case Canvas.KEY_NUM5:
				if (writeCommand != null) {
					midlet.switchScreen(new MessageTextBox(midlet, this));
				}
				break;
			case Canvas.KEY_NUM9:
				if (!midlet.game.showBanner()) {
					midlet.game.showInfoScreen();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Posts the text as event 43, with route 4 and no urgency. A null text sends nothing.
	 */
	public void sendMessage(String text) {
		if (text != null) {
			midlet.dispatcher.postEvent((byte) 43,
					4,
					false, 0, text, 0);
		}
	}

	/**
	 * Never refuses. Before the screen is shown, it refreshes the write command from game.canChat.
	 */
	public boolean canLeave() {
		clampScroll();
		updateWriteCommand(midlet.game.canChat);
		watching = true;
		return true;
	}
}
