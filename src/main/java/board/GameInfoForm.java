/*
 * Shows the current game's players, ratings, time control and result on a titled screen, and
 * passes commands and keys on to the main controller. canLeave fills the labels from
 * controller.board.session. It rebuilds the player, rating and control labels only when the game
 * id changes, but updates the result on every call. When key waiting is enabled, canLeave adds an
 * extra command, and the next key press checks the game id and navigates instead of acting on the
 * key. reset turns that mode off.
 */
package board;

import control.MainMidlet;
import control.Guarded;
import ui.TitledScreen;
import ui.TextItem;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * экран с информацией о партии
 *
 */
public class GameInfoForm extends TitledScreen implements CommandListener, Guarded {

    /**
     * Set true by canLeave once a session is shown and cleared by reset; nothing here reads it.
     */
    protected boolean active;

    /**
     * Turned on by enableKeyWait and off only by reset, so every key press between those calls
     * goes to handleKeyWait.
     */
    private boolean awaitingKey = false;

    private MainMidlet controller;

    private TextItem promptLabel;
    private TextItem whiteLabel;
    private TextItem whiteRatingLabel;
    private TextItem blackLabel;
    private TextItem blackRatingLabel;
    private TextItem controlLabel;
    private TextItem resultLabel;

    private Command nextCommand;
    private Command openGameCommand;
    private Command closeCommand;
    private Command boardCommand;
    private Command prevCommand;

    /**
     * Id of the game whose labels were last filled; starting at 0 makes the first session with a
     * nonzero id fill them.
     */
    private long lastGameId;

    public GameInfoForm(MainMidlet controller, boolean needKey) {
        super(null, controller.storage.fontPlain, 16777215, 0, 65280);

        this.controller = controller;

        lastGameId = 0;

        // The prompt label exists only when needKey is true, so any code that touches promptLabel
        // must check it for null.
        if (needKey) {
            this.promptLabel = new TextItem("< нажмите любую клавишу >");
            this.layoutLabel(promptLabel);
        }
        this.whiteLabel = new TextItem("б: ");
        this.layoutLabel(this.whiteLabel);

        this.whiteRatingLabel = new TextItem("рейтинг: ");
        this.layoutLabel(this.whiteRatingLabel);

        this.blackLabel = new TextItem("ч: ");
        this.layoutLabel(this.blackLabel);

        this.blackRatingLabel = new TextItem("рейтинг: ");
        this.layoutLabel(this.blackRatingLabel);

        this.controlLabel = new TextItem("контроль: ");
        this.layoutLabel(this.controlLabel);

        this.resultLabel = new TextItem("результат: ");
        this.layoutLabel(this.resultLabel);

        // Each command label names the key that keyPressed maps to the same action: 9, 7, # and *.
        this.nextCommand = new Command("след.окно >> (9)", Command.SCREEN, 2);
        this.addCommand(nextCommand);

        this.prevCommand = new Command("пред.окно << (7)", Command.SCREEN, 3);
        this.addCommand(prevCommand);

        this.closeCommand = new Command("закрыть игру (#)", Command.SCREEN, 4);
        this.addCommand(closeCommand);

        this.boardCommand = new Command("игр.зона (*)", Command.SCREEN, 5);
        this.addCommand(boardCommand);

        this.setCommandListener(this);
    }

    protected void enableKeyWait() {
        this.awaitingKey = true;
    }

    /**
     * Hands the board the id of the game last shown here, then navigates to screen 2.
     */
    private void handleKeyWait() {
        if (this.awaitingKey) {
            controller.board.checkGameId(this.lastGameId);
            controller.navigate(2);
        }
    }

    public void commandAction(Command command, Displayable displ) {
        // openGameCommand exists only while canLeave has added it, and it leads to the same
        // navigate(2) as nextCommand.
        if (openGameCommand != null && command == openGameCommand) {
            controller.navigate(2);
        } else if (command == nextCommand) {
            controller.navigate(2);
        } else if (command == prevCommand) {
            controller.board.showChatScreen();
        } else if (command == boardCommand) {
             controller.navigate(1);
        } else if (command == closeCommand) {
            controller.board.leaveGame();
        }
    }

    public void reset() {
        this.active = false;
        this.awaitingKey = false;
    }

    protected void keyPressed(int keyCode) {
        // While waiting, any key, including the mapped ones, goes to handleKeyWait and the switch
        // below is skipped.
        if (this.awaitingKey) {
            this.handleKeyWait();
            return;
        }
        switch (keyCode) {
        case KEY_POUND:
            controller.board.leaveGame();
            break;
        case KEY_STAR:
            controller.navigate(1);
            break;
        case KEY_NUM7:
            controller.board.showChatScreen();
            break;
        case KEY_NUM9:
            this.controller.navigate(2);
            break;
        }
    }

    /**
     * Returns false and changes nothing when the board has no session; otherwise fills the labels
     * and returns true.
     */
    public boolean canLeave() {
        GameSession game = this.controller.board.session;
        if (game == null) {
            return false;
        }
        long gameId = game.gameId;
        if (gameId != lastGameId) {
            lastGameId = gameId;

            this.setTitle(game.title);

            this.whiteLabel.setText(game.whiteName);

            // A rating of 0 or less clears the label text instead of showing a number.
            if (game.whiteRating > 0) {
                this.whiteRatingLabel.setNumber(game.whiteRating);
            } else {
                this.whiteRatingLabel.setText((String) null);
            }

            this.blackLabel.setText(game.blackName);

            if (game.blackRating > 0) {
                this.blackRatingLabel.setNumber(game.blackRating);
            } else {
                this.blackRatingLabel.setText((String) null);
            }

            // Both controls are shown only when they differ: white 5+3 with black 5+3 gives "5+3",
            // while black 10+0 gives "5+3 - 10+0".
            String control = game.whiteControl.hours + "+" + game.whiteControl.minutes;

            if (game.whiteControl.hours != game.blackControl.hours || game.whiteControl.minutes != game.blackControl.minutes) {
                control += " - " + game.blackControl.hours + "+" + game.blackControl.minutes;
            }
            this.controlLabel.setText(control);
        }
        
        // Refreshed on every call because the result can change without a new game id;
        // getResultString gives null until state 4.
        this.resultLabel.setText(game.getResultString());
        this.active = true;
        // The open-game command is added once while waiting for a key, and removed on the first
        // call after waiting ends.
        if (this.awaitingKey) {
            if (this.promptLabel != null) {
                this.promptLabel.setText("");
                this.promptLabel.setVisible(true);
            }
            if (this.openGameCommand == null) {
                this.openGameCommand = new Command("открытая игра (0)", Command.SCREEN, 1);
                this.addCommand(openGameCommand);
            }
        } else if (this.openGameCommand != null) {
            if (this.promptLabel != null) {
                this.promptLabel.setVisible(false);
            }
            this.removeCommand(openGameCommand);
            this.openGameCommand = null;
        }
        return true;
    }
}
