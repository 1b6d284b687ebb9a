/*
 * Login form that posts the credentials to the dispatcher and records them in midlet.game. A user
 * can type a name and password, log in as a guest, or pick a saved account, and each saved account
 * gets its own command. Cancel, the guest login and a send with valid credentials all leave
 * through midlet.showScreen.
 */
package control;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.StringPair;

// Форма регистрации/логина:
// ввод логина/пароля, гостевой вход, сохранённые учётные записи.
public class RegistrationForm extends Form implements CommandListener {
	private Command guestCommand;
	private Command cancelCommand;
	private Command sendCommand;
	private TextField nameField;
	private TextField passwordField;
	private MainMidlet midlet;

	public RegistrationForm(MainMidlet midlet, String login, String password, boolean retry) {
		super("\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044F");
		this.midlet = midlet;
		if (retry) {
			append("\u043E\u0448\u0438\u0431\u043A\u0430");
		}
		nameField = new TextField("\u0438\u043C\u044F",
			login, 20, TextField.ANY);
		this.append(nameField);
		passwordField = new TextField("\u043F\u0430\u0440\u043E\u043B\u044C",
			password, 20, TextField.ANY);
		append(passwordField);
		sendCommand =
			new Command("\u043E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C",
				Command.OK, 1);
		addCommand(sendCommand);
		guestCommand = new Command("guest", Command.OK, 2);
		addCommand(guestCommand);
		// Saved accounts get command priorities 3, 4 and up, in array order, skipping empty names.
		// Cancel takes the next free priority, so it comes after them.
		int commandIndex = 3;
		Option[] accounts = midlet.game.accounts;
		if (accounts != null) {
			for (Option account: accounts) {
				if (account != null && account.name != null &&
					account.name.length() > 0) {
					addCommand(new Command(account.name,
						Command.OK, commandIndex++));
				}
			}
		}
		cancelCommand = new Command("\u043E\u0442\u043C\u0435\u043D\u0430",
			Command.EXIT, commandIndex);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable d) {
		if (command == cancelCommand) {
			midlet.showScreen(this);
		} else if (command == guestCommand) {
			// A guest login clears the stored credentials and posts event 47, with route 4 and
			// urgency set.
			midlet.game.login = null;
			midlet.game.password = null;
			midlet.dispatcher.postSimpleEvent((byte) 47, 4, true);
			midlet.showScreen(this);
		} else {
			String n = null;
			String p = null;
			if (command == sendCommand) {
				n = nameField.getString();
				p = passwordField.getString();
				n = n.trim();
				p = p.trim();
			} else {
				// A saved account is found by the command label, and the first one with that name
				// wins. Its description is used as the password.
				Option option = null;
				Option[] accounts = midlet.game.accounts;
				String label = command.getLabel();
				if (accounts != null) {
					for (Option account: accounts) {
						if (account != null && account.name != null && account.name.equals(label)) {
							option = account;
							break;
						}
					}
				}
				if (option != null) {
					n = option.name;
					p = option.description;
				}
			}
			// Only a non-empty name and password post event 1 and close the form. Otherwise the
			// form stays open.
			if (n != null && n.length() > 0 &&
				p != null && p.length() > 0) {
				midlet.dispatcher.postEvent((byte) 1,
					4, true,
					0L, new StringPair(n, p), 0);
				midlet.game.login = n;
				midlet.game.password = p;
				midlet.showScreen(this);
			}
		}
	}
}
