/*
 * A chat screen for one game session. setChat binds it to the session's gameId, sets the title and
 * decides which write and private-chat commands are present. Menu commands and number keys lead to
 * the same actions: 5 writes, 7 goes to the previous window, 9 opens the info form, * goes to the
 * game zone and # leaves the game. sendMessage and the private-chat commands post events to
 * midlet.dispatcher carrying chatId. setPrivate later updates the title and swaps the private on
 * and off commands.
 */
package board;

import control.HelpScreen;
import control.MainMidlet;
import control.MenuScreen;
import control.MessageTextBox;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class ChatScreen extends MenuScreen
{
	/**
	 * The gameId of the session last passed to setChat; every event this screen posts carries it.
	 */
	private long chatId;
	private Command nextCmd;
	private Command prevCmd;
	private Command closeCmd;
	private Command zoneCmd;
	private Command privateOnCmd;
	private Command privateOffCmd;
	private Command helpCmd;

	public ChatScreen(MainMidlet midlet, GameSession session)
	{
		super(midlet, "", null, false);
		// The key shown in each label is handled the same way in onKey, so a change to one path
		// needs the matching change in the other.
		nextCmd = new Command("след.окно >> (9)", Command.SCREEN, 2);
		addCommand(nextCmd);
		prevCmd = new Command("пред.окно << (7)", Command.SCREEN, 3);
		addCommand(prevCmd);
		closeCmd = new Command("закрыть игру (#)", Command.SCREEN, 4);
		addCommand(closeCmd);
		zoneCmd = new Command("игр.зона (*)", Command.SCREEN, 5);
		addCommand(zoneCmd);
		// Both private commands share priority 6 and the constructor adds neither; setChat and
		// setPrivate decide which one is shown.
		privateOnCmd = new Command("приватный чат", Command.SCREEN, 6);
		privateOffCmd = new Command("выкл. приватный", Command.SCREEN, 6);
		helpCmd = new Command("помощь", Command.SCREEN, 7);
		addCommand(helpCmd);
		setCommandListener(this);
		setKeyListener(this);
		// setChat runs last because it adds or removes the commands created above.
		setChat(session);
	}

	public void commandAction(Command cmd, Displayable d)
	{
		if (writeCommand != null && cmd == writeCommand)
		{
			midlet.switchScreen(new MessageTextBox(midlet, this));
		}
		else if (cmd == prevCmd)
		{
			midlet.navigate(2);
		}
		else if (cmd == nextCmd)
		{
			midlet.board.showInfoForm();
		}
		else if (cmd == zoneCmd)
		{
			midlet.navigate(1);
		}
		else if (cmd == closeCmd)
		{
			midlet.board.leaveGame();
		}
		else if (cmd == helpCmd)
		{
			HelpScreen.show(midlet, 3);
		}
		else if (cmd == privateOnCmd)
		{
			// The two private commands post the same event for chatId and differ only in the final
			// argument, 2 or 3. The screen itself is changed only later, through setPrivate.
			midlet.dispatcher.postEvent((byte)36, 4, true, chatId, null, 2);
		}
		else if (cmd == privateOffCmd)
		{
			midlet.dispatcher.postEvent((byte)36, 4, true, chatId, null, 3);
		}
	}

	public void reset()
	{
		watching = false;
		// Clears the watching flag that canLeave sets.
		midlet.board.setStatusVisible(false);
	}

	public void setChat(GameSession game)
	{
		chatId = game.gameId;
		setTitle("чат. " + game.title);
		// Writing is allowed while the clock runs, when the current game permits chat, or outside a
		// club game.
		updateWriteCommand(game.clockRunning || midlet.game.canChat || !game.club);
		// Private chat is offered only while the session clock runs. When the clock is stopped,
		// both private commands are removed, including an off command left by setPrivate.
		if (game.clockRunning)
		{
			addCommand(privateOnCmd);
		}
		else
		{
			removeCommand(privateOnCmd);
			removeCommand(privateOffCmd);
		}
		setMarked(false);
		repaint();
	}

	public void onKey(int keyCode, int gameAction)
	{
		// Arrow actions scroll by a line (up, down) or a page (left, right) and return at once. A
		// key that the device maps to a game action therefore never reaches the digit switch
		// below.
		switch (gameAction)
		{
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

			default:
				switch (keyCode)
				{
					case '5':
						// As with the command path, writing opens only when setChat left a write
						// command in place.
						if (writeCommand != null)
						{
							midlet.switchScreen(new MessageTextBox(midlet, this));
						}
						break;

					case '7':
						midlet.navigate(2);
						break;

					case '*':
						midlet.navigate(1);
						break;

					case '9':
						midlet.board.showInfoForm();
						break;

					case '#':
						midlet.board.leaveGame();
						break;

					default:
						break;
				}
				return;
		}
	}

	public void sendMessage(String message)
	{
		// A null message posts nothing, while an empty string is still posted.
		if (message != null)
		{
			midlet.dispatcher.postEvent((byte)31, 4, false, chatId, message, 0);
		}
	}

	/**
	 * Always allows leaving. It records the fact in watching, which reset clears.
	 */
	public boolean canLeave()
	{
		watching = true;
		return true;
	}

	/**
	 * The off command appears only when canDisable is true. Turning private off always restores
	 * the on command, whether or not the clock runs.
	 */
	public void setPrivate(boolean isPrivate, boolean canDisable)
	{
		if (isPrivate)
		{
			setTitle("приватный чат");
			removeCommand(privateOnCmd);
			if (canDisable)
			{
				addCommand(privateOffCmd);
			}
			else
			{
				removeCommand(privateOffCmd);
			}
		}
		else
		{
			setTitle("публичный чат");
			removeCommand(privateOffCmd);
			addCommand(privateOnCmd);
		}
	}
}
