/*
 * Shows a scrollable confirmation message with two commands and reports the choice to the
 * controller. The first command posts response 1 and the second response 2, each tagged with the
 * stored message id and param, and then the controller is asked to show this screen. The confirmed
 * flag is set by canLeave and cleared by reset. updateMessage swaps both the text and the param,
 * so one dialog can be reused for another question.
 */
package ui;

import control.Guarded;
import control.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public final class ConfirmDialog extends MessageList implements CommandListener, Guarded {
    private MainMidlet controller;
    private long param;
    private int messageId;
    private boolean confirmed;
    private Command okCommand;
    private Command cancelCommand;

    public ConfirmDialog(String message, String c1, String c2, Font font, int backColor, MainMidlet controller, int messageId, long param) {
        // The list gets a fixed title, room for 10 screens of lines, and itself as the scroll
        // model because null is passed.
        super("подтверждение", font, backColor, 10, null);
        this.controller = controller;
        this.messageId = messageId;
        this.param = param;

        append2(message);

        okCommand = new Command(c1, Command.SCREEN, 1);
        addCommand(okCommand);
        cancelCommand = new Command(c2, Command.EXIT, 1);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable disp) {
        // Commands other than the two created here return early, so no event is posted for them.
        int response = 0;
        if (cmd == okCommand) {
            response = 1;
        } else if (cmd == cancelCommand) {
            response = 2;
        } else {
            return;
        }

        controller.dispatcher.postEvent((byte) 107, messageId, true, param, null, response);

        controller.showScreen(this);
    }

    public void reset() {
        confirmed = false;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean canLeave() {
        confirmed = true;
        return true;
    }

    public void updateMessage(String message, long param) {
        replaceText(message);
        this.param = param;
    }

    public void replaceText(String newMessage) {
        // Clearing first makes the new message replace the old lines instead of being appended
        // below them.
        clearLines();
        append2(newMessage);
    }
}
