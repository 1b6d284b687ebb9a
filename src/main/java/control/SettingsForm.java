/*
 * Edits the seek time control as minutes plus an increment, and three check boxes backed by
 * soundOn, confirmGames and pieceStyle in AppStorage. The fields start from the stored values. On
 * save, each valid changed value is copied into storage. midlet.game.syncProfile runs only if the
 * minutes, the increment or confirmGames changed, and saveConfig runs if anything changed. Both
 * commands end by passing this form to midlet.showScreen.
 */
package control;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SettingsForm
extends Form
implements CommandListener {
    private Command backCommand;
    private AppStorage storage;
    private TextField minutesField;
    private Command saveCommand;
    private TextField secondsField;
    private ChoiceGroup optionsGroup;
    private MainMidlet midlet;

    public SettingsForm(MainMidlet mainMidlet, AppStorage storage) {
        super("\u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430");
        this.midlet = mainMidlet;
        this.storage = storage;

		this.append("\u0432\u0440\u0435\u043c\u044f \u043d\u0430 \u043f\u0430\u0440\u0442\u0438\u044e");
		// The field holds at most 2 characters.
		this.minutesField = new TextField("\u043c\u0438\u043d.", String.valueOf(this.storage.seekMinutes), 2, TextField.NUMERIC);
        this.append(this.minutesField);

		// Limited to two numeric characters, like the minutes field.
		this.secondsField = new TextField("+ (\u0441\u0435\u043a)", String.valueOf(this.storage.seekIncrement), 2, TextField.NUMERIC);
        this.append(this.secondsField);

		this.saveCommand = new Command("\u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", Command.SCREEN, 1);
		this.addCommand(this.saveCommand);

		this.backCommand = new Command("\u043d\u0430\u0437\u0430\u0434", Command.SCREEN, 1);
		this.addCommand(this.backCommand);

		// Indexes 0, 1 and 2 are independent check boxes.
		this.optionsGroup = new ChoiceGroup("", Choice.MULTIPLE);
		this.optionsGroup.append("\u0437\u0432\u0443\u043a", null);
		this.optionsGroup.setSelectedIndex(0, this.storage.soundOn);
		this.optionsGroup.append("\u043f\u043e\u0434\u0442\u0432.\u0438\u0433\u0440\u044b", null);
		this.optionsGroup.setSelectedIndex(1, this.storage.confirmGames);
		this.optionsGroup.append("\u0431\u043e\u043b\u044c\u0448\u0438\u0435 \u0444\u0438\u0433\u0443\u0440\u044b", null);
		// Any pieceStyle above 0 shows as checked.
		this.optionsGroup.setSelectedIndex(2, this.storage.pieceStyle > 0);  
		this.append(this.optionsGroup);
		this.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable screen) {
        if (command == backCommand) {
            this.midlet.showScreen(this);
        } else if (command == saveCommand) {
            boolean changed = false;
            int minutes = -1;
			try {
                // An empty or unparsable field leaves -1, which keeps the stored value.
                minutes = Integer.parseInt(this.minutesField.getString());
			} catch (Exception e) { }

			// Two digits allow up to 99, and anything over 60 is capped at 60. Zero or less is
			// rejected by the next test.
			if (minutes > 60) {
                minutes = 60;
            }

			if (minutes > 0 && minutes != this.storage.seekMinutes) {
				this.storage.seekMinutes = minutes;
				changed = true;
			}

            int seconds = -1;
			try {
                seconds = Integer.parseInt(this.secondsField.getString());
            } catch (Exception e) { }

			// Zero is accepted, so a time control without an increment can be saved.
			if (seconds >= 0 && seconds != this.storage.seekIncrement) {
				this.storage.seekIncrement = seconds;
				changed = true;
			}

            if (this.storage.confirmGames != this.optionsGroup.isSelected(1)) {
				this.storage.confirmGames = this.optionsGroup.isSelected(1);
				changed = true;
			}

			// changed covers only the values that trigger syncProfile. anyChanged also includes
			// the sound and piece style settings, which only need saveConfig.
			boolean anyChanged = changed;
            if (this.storage.soundOn != this.optionsGroup.isSelected(0)) {
				this.storage.soundOn = this.optionsGroup.isSelected(0);
				anyChanged = true;
			}

            int newCompact = this.optionsGroup.isSelected(2) ? 1 : 0;

			// Stores 1 or 0, so a stored value above 1 is rewritten as 1 when the box is saved
			// checked.
			if (newCompact != this.storage.pieceStyle) {
				this.storage.pieceStyle = newCompact;
				anyChanged = true;
            }
            if (changed) {
                this.midlet.game.syncProfile();
            }
            if (anyChanged) {
                this.storage.saveConfig();
            }
            // Save and back both return through the same showScreen call.
            this.midlet.showScreen(this);
        }
    }
}
