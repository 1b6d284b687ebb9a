/*
 * Text entry of up to 256 characters that hands trimmed, non-empty text to MenuScreen.sendMessage.
 * Every command then leaves through midlet.showScreen.
 */
package control;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// Ввод текста сообщения: возвращает результат в MenuScreen.
public class MessageTextBox extends TextBox implements CommandListener {
	private MainMidlet midlet;
	private MenuScreen menu;
	private Command cancelCommand;
	private Command sendCommand;

	public MessageTextBox(MainMidlet midlet, MenuScreen menu) {
		super("\u043D\u0430\u043F\u0438\u0441\u0430\u0442\u044C",
			"", 256, TextField.ANY);
		this.midlet = midlet;
		this.menu = menu;
		cancelCommand = new Command("\u043E\u0442\u043C\u0435\u043D\u0430",
			Command.EXIT, 1);
		addCommand(cancelCommand);
		sendCommand = new Command("\u043E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C",
			Command.OK, 1);
		addCommand(sendCommand);
		setCommandListener(this);
	}

	/**
	 * Sending blank or whitespace-only text sends nothing. Both commands return through
	 * showScreen, which shows the previous screen, or game if there is none.
	 */
	public void commandAction(Command command, Displayable d) {
		if (command == sendCommand) {
			String text = getString().trim();
			if (text.length() > 0) {
				menu.sendMessage(text);
			}
		}
		midlet.showScreen(this);
	}
}
