/*
 * Canvas screen that shows one image centered under a title, with commands and the 7 and 9 keys
 * moving to the chat or the info screen through MainMenuScreen. setImage replaces or removes the
 * image item. canLeave reports whether an image is present, and MainMidlet.switchScreen uses it to
 * decide whether this screen may be shown.
 */
package control;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import ui.ImageItem;
import ui.TitledScreen;

// Экран с текущей картинкой с поддержкой постраничности.
public class ImageScreen extends TitledScreen
	implements CommandListener, Guarded {
	private boolean hasImage = false;
	private ImageItem imageSprite;
	public int pageIndex;
	private MainMidlet midlet;
	private Command exitCommand;
	private Command nextCommand;
	private Command prevCommand;

	public ImageScreen(MainMidlet midlet, Image image, int page) {
		super("Gameroom.example", midlet.storage.fontPlain,
			0, 0xffffff, 0xffffff);
		this.midlet = midlet;
		pageIndex = page;
		setCommandListener(this);
		nextCommand =
			new Command("\u0441\u043B\u0435\u0434.\u043E\u043A\u043D\u043E >> (9)",
				Command.OK, 2);
		addCommand(nextCommand);
		prevCommand =
			new Command("\u043F\u0440\u0435\u0434.\u043E\u043A\u043D\u043E << (7)",
				Command.OK, 3);
		addCommand(prevCommand);
		exitCommand = new Command("\u0432\u044B\u0445\u043E\u0434",
			Command.EXIT, 7);
		addCommand(exitCommand);
		if (image != null) {
			// Centers the image on the screen. For example, a width of 240 and an image 200 wide
			// give x = 20. An image larger than the screen gets a negative offset.
			int imageX = (width - image.getWidth()) / 2;
			int imageY = (height - image.getHeight()) / 2;
			imageSprite = new ImageItem(image, imageX, imageY);
			addItem(imageSprite);
		}
	}

	public void commandAction(Command command, Displayable d) {
		if (command == exitCommand) {
			midlet.exit();
		} else if (command == prevCommand) {
			midlet.game.showChat();
		} else if (command == nextCommand) {
			midlet.game.showInfoScreen();
		}
	}

	public void reset() {
		hasImage = false;
	}

	/**
	 * The keys mirror the commands: 7 acts like the previous-window command and 9 like the
	 * next-window command. Other keys are ignored.
	 */
	protected void keyPressed(int keyCode) {
		switch (keyCode) {
			case Canvas.KEY_NUM7:
				midlet.game.showChat();
				break;
			case Canvas.KEY_NUM9:
				midlet.game.showInfoScreen();
				break;
			default:
				break;
		}
	}

	/**
	 * Returns false while no image is set, so switchScreen refuses to show an empty screen.
	 */
	public boolean canLeave() {
		hasImage = (imageSprite != null);
		return hasImage;
	}

	public void setImage(Image next, int page) {
		// A null image takes the item off the screen and makes canLeave return false from then on.
		// The page number changes only when an image is given.
		if (next == null) {
			if (imageSprite != null) {
				imageSprite.priority = 1;
				removeByPriority(1);
			}
			imageSprite = null;
		} else {
			pageIndex = page;
			int imageX = (width - next.getWidth()) / 2;
			int imageY = (height - next.getHeight()) / 2;
			if (imageSprite != null) {
				imageSprite.setImage(next, imageX, imageY);
			} else {
				imageSprite = new ImageItem(next, imageX, imageY);
				addItem(imageSprite);
			}
		}
	}
}
