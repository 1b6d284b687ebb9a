/*
 * Builds a help screen that lists keypad keys and what each does, for one of three contexts chosen
 * by the screen number. It also offers a single close command. show() constructs the screen and
 * switches to it, and commandAction hands control back to the parent by passing this screen to
 * showScreen.
 */
package control;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import ui.TextItem;
import ui.TitledScreen;

public class HelpScreen extends TitledScreen implements CommandListener {
	private Command closeCommand;
	private MainMidlet parent;

	public HelpScreen(final MainMidlet parent, int screen) {
		super("помощь", parent.storage.fontPlain, 0xffffff, 0x00, 0x00ff00);
		this.parent = parent;
		TextItem tf = new TextItem(" ", " Навигация");
		layoutLabel(tf);

		// Only screen values 1, 2 and 3 add key rows. Any other value gives a screen with just the
		// heading row.
		if (screen == 1) {
			layoutLabel(new TextItem("2 - ", "вверх"));
			layoutLabel(new TextItem("8 - ", "вниз"));
			layoutLabel(new TextItem("4 - ", "влево"));
			layoutLabel(new TextItem("6 - ", "вправо"));
			layoutLabel(new TextItem("5 - ", "принять вызов"));
		} else if (screen == 3) {
			layoutLabel(new TextItem("2 - ", "вверх"));
			layoutLabel(new TextItem("8 - ", "вниз"));
			layoutLabel(new TextItem("4 - ", "страница вверх"));
			layoutLabel(new TextItem("6 - ", "страница вниз"));
			layoutLabel(new TextItem("1 - ", "начало"));
			layoutLabel(new TextItem("3 - ", "конец"));
			layoutLabel(new TextItem("5 - ", "написать"));
		} else if (screen == 2) {
			layoutLabel(new TextItem("2 - ", "вверх"));
			layoutLabel(new TextItem("8 - ", "вниз"));
			layoutLabel(new TextItem("4 - ", "влево"));
			layoutLabel(new TextItem("6 - ", "вправо"));
			layoutLabel(new TextItem("5 - ", "пометить фигуру"));
			layoutLabel(new TextItem("5 - ", "сходить"));
		}
		this.closeCommand = new Command("закрыть", Command.SCREEN, 1);
		this.addCommand(closeCommand);
		this.setCommandListener(this);
	}

	public void commandAction(Command c, Displayable s) {
		if (c == this.closeCommand) {
			this.parent.showScreen(this);
		}
	}

	/**
	 * A new instance is built on every call, so nothing is cached between help requests.
	 */
	public static void show(MainMidlet app, int screen) {
		app.switchScreen(new HelpScreen(app, screen));
	}
}
