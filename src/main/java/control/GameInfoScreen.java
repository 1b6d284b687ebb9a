/*
 * Shows a text panel for the current session: time of day, player count, the player's name, three
 * ratings, a fixed version line and heap usage. canLeave refreshes the time, name, rating and
 * memory labels from owner.game and then sets ready, while reset clears ready again. updatePlayers
 * is not called within this class. Menu commands and number keys either go to owner.navigate or
 * ask owner.game to switch windows or open registration. Stepping back a window is skipped while
 * isWindowSwitchBlocked returns true. The last shown minute and player count are cached, so a
 * label is rewritten only when its value changes.
 */
package control;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import ui.TextItem;
import ui.TitledScreen;

public class GameInfoScreen
extends TitledScreen
implements CommandListener, Guarded {
    private Command nextWindowCommand;
    private TextItem superBlitzLabel;
    private Command openGameCommand;
    private TextItem ratingLabel;
    private TextItem clubLabel;
    private MainMidlet owner;
    private TextItem nameLabel;
    private Command prevWindowCommand;
    /**
     * Starts at -1, so a first updatePlayers call with any count other than -1 writes the label.
     */
    private int lastPlayerCount;
    private TextItem playersLabel;
    protected boolean ready;
    private TextItem memoryLabel;
    /**
     * Buffer supplied by the caller. updateTime clears and refills it on each minute change
     * instead of allocating a new one.
     */
    private StringBuffer timeBuffer;
    /**
     * Whole minutes of the last shown serverTime. The value 0 means nothing has been shown since
     * the last reset.
     */
    private int lastMinutes;
    private Command registerCommand;
    private TextItem timeLabel;

    public GameInfoScreen(final MainMidlet mainMidlet, StringBuffer timeBuffer) {
        // Colours are decimal RGB values: 16777215 is 0xFFFFFF and 65280 is 0x00FF00.
        super("ChessServer.example", mainMidlet.storage.fontPlain, 16777215, 0, 65280);
        this.owner = mainMidlet;
        this.timeBuffer = timeBuffer;
        lastMinutes = 0;
        lastPlayerCount = -1;
        ready = false;

		this.timeLabel = new TextItem("время: ");
		this.layoutLabel(this.timeLabel);

		this.playersLabel = new TextItem("всего игроков: ");
		this.layoutLabel(this.playersLabel);

		this.nameLabel = new TextItem("имя: ");
		this.layoutLabel(this.nameLabel);

		this.clubLabel = new TextItem("клуб: ");
		this.layoutLabel(this.clubLabel);

		this.ratingLabel = new TextItem("рейтинг: ");
		this.layoutLabel(this.ratingLabel);

		this.superBlitzLabel = new TextItem("супер-блиц: ");
		this.layoutLabel(this.superBlitzLabel);

		// The version line never changes, so no field keeps a reference to it.
		this.layoutLabel(new TextItem("версия: ", "1.06"));
		this.memoryLabel = new TextItem("memory: ");
		this.layoutLabel(this.memoryLabel);

		// The digits in these command labels match the keys that keyPressed handles. The last
		// Command argument sets each command's menu priority.
		this.nextWindowCommand = new Command("след.окно >> (9)", Command.SCREEN, 2);
		this.addCommand(this.nextWindowCommand);

		this.prevWindowCommand = new Command("пред.окно << (7)", Command.SCREEN, 3);
		this.addCommand(this.prevWindowCommand);
		
		this.openGameCommand = new Command("открытая игра (0)", Command.SCREEN, 4);
		this.addCommand(this.openGameCommand);

		this.registerCommand = new Command("регистрация", Command.SCREEN, 5);
		this.addCommand(this.registerCommand);

		this.setCommandListener(this);
    }

    /**
     * The next-window and open-game commands pass 1 and 2 to owner.navigate, the same codes that
     * keyPressed sends for keys 9 and 0.
     */
    public void commandAction(Command command, Displayable screen) {
        if (command == nextWindowCommand)
        {
            this.owner.navigate(1);
        }
        else if (command == openGameCommand)
        {
            this.owner.navigate(2);
        }
        else if (command == prevWindowCommand)
        {
            if (!this.owner.game.isWindowSwitchBlocked())
            {
                this.owner.game.showPreviousWindow();
            }
        }
        else if (command == registerCommand)
        {
            this.owner.game.showRegistration();
        }
    }

    public void reset() {
        this.ready = false;
    }

    /**
     * Star and 9 both call navigate(1), 0 calls navigate(2), and 7 steps back unless switching is
     * blocked. Other keys are ignored.
     */
    public void keyPressed(int code) {
		switch (code) {
            case KEY_STAR:
            this.owner.navigate(1);
            break;

            case KEY_NUM0:
            this.owner.navigate(2);
            break;

            case KEY_NUM7:
            if (!this.owner.game.isWindowSwitchBlocked())
            {
                this.owner.game.showPreviousWindow();
            }
            break;

            case KEY_NUM9:
            this.owner.navigate(1);
        }
    }

    /**
     * Refreshes every label and always allows leaving. The name comes from ownStats, and a null
     * ownStats leaves the name empty.
     */
    public boolean canLeave() {
        this.updateTime(this.owner.game.serverTime);
        this.updateName(this.owner.game.ownStats);
        this.updateStats(this.owner.game.ownStats);

		// Shows free and total heap in bytes as "free/total", for example "123456/524288".
		Runtime runtime = Runtime.getRuntime();
		this.memoryLabel.setText(
			new StringBuffer()
			.append(runtime.freeMemory())
			.append("/")
			.append(runtime.totalMemory())
			.toString()
		);

		// Set only after every label has been filled, so ready means the panel shows current data.
		this.ready = true;
		return true;
    }

    /**
     * Missing stats or a value of zero or less clear the label instead of showing 0. clubLabel
     * shows clubRating and superBlitzLabel shows superBlitzRating.
     */
    protected void updateStats(PlayerStats playerStats) {
		if (playerStats != null && playerStats.rating > 0) {
			this.ratingLabel.setNumber(playerStats.rating);
		} else {
			this.ratingLabel.setText(null);
		}

		if (playerStats != null && playerStats.clubRating > 0) {
			this.clubLabel.setNumber(playerStats.clubRating);
		} else {
			this.clubLabel.setText(null);
		}

		if (playerStats != null && playerStats.superBlitzRating > 0) {
			this.superBlitzLabel.setNumber(playerStats.superBlitzRating);
		} else {
			this.superBlitzLabel.setText(null);
		}
    }

    /**
     * A null value blanks the name rather than leaving the previous player's name on screen.
     */
    protected void updateName(PlayerStats playerStats) {
		if (playerStats == null) {
			this.nameLabel.setText((String) null);
            return;
        }

		this.nameLabel.setText(playerStats.playerName);
    }

    protected void updateTime(long serverTime) {
		// A time of zero or less blanks the label and resets lastMinutes, so the next positive
		// time that falls in a new minute is drawn again.
		if (serverTime <= 0L) {
			this.timeLabel.setText("");
			this.lastMinutes = 0;
			return;
		}

		// Integer division drops seconds, so the text is rebuilt at most once per minute.
		int currentMinutes = (int) (serverTime / 1000L / 60L);
		if (currentMinutes == this.lastMinutes) {
            return;
        }

		StringBuffer buffer;
		int minutes;
		int hours;
		this.lastMinutes = currentMinutes;
		// Takes the minute of the day: 1505 minutes gives 1505 % 1440 = 65, so hours 1 and minutes
		// 5, shown as "01:05".
		minutes = currentMinutes % 1440;
		hours = minutes / 60;
		minutes %= 60;
        
		buffer = this.timeBuffer;
		buffer.setLength(0);

		// Hours and minutes are each padded to two digits with a leading zero.
		if (hours < 10) {
            buffer.append("0");
        }
		
		buffer.append(hours).append(":");
		
		if (minutes < 10) {
            buffer.append("0");
        }
		
		buffer.append(minutes);
		this.timeLabel.setText(buffer.toString());
        return;
    }

    /**
     * An unchanged count returns early. A negative count clears the label, and any other count is
     * shown as a number.
     */
    protected void updatePlayers(int i) {
		if (this.lastPlayerCount == i) {
            return;
        }

		if (i < 0) {
			this.playersLabel.setText(null);
		} else {
			this.playersLabel.setNumber(i);
		}

		this.lastPlayerCount = i;
    }
}
