/*
 * Checks the UI widgets against a font from the harness's started device: how MessageList wraps
 * and scrolls text, how TextItem truncates to a width, how ItemCanvas removes and compacts items
 * by priority, and the pixels that titles, check boxes and a replaced image leave. The font is
 * loaded once in start, before any test runs. Each pixel test paints into a fresh 240x320 image
 * through paint and reads it back with rgb.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import control.Harness;

/** MessageList, TextItem and ItemCanvas, on the emulator's device. */
public class WidgetsTest {
	static Font font;

	@BeforeClass
	public static void start() throws Exception {
		// Every test measures with this one font, so the widths asserted below are the same widths
		// the widgets worked with.
		font = Harness.start().storage.fontPlain;
	}

	@Test
	public void longTextIsWrappedToTheWidth() throws Exception {
		MessageList list = new MessageList("t", font, 0, 2, null);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			sb.append("слово").append(i).append(' ');
		}
		// All forty words arrive in a single append2 call. Joining the wrapped lines with
		// Harness.lines must give the input back unchanged. Every line except the last must fit
		// within list.width; the loop stops before getLast.
		list.append2(sb.toString());
		assertTrue(list.getLineCount() > 3);
		assertEquals(sb.toString(), Harness.lines(list));
		for (TextLine l = list.getFirst(); l != list.getLast(); l = l.next) {
			assertTrue(font.stringWidth(l.text) <= list.width);
		}
	}

	@Test
	public void oldLinesAreDroppedAndTheViewScrolls() throws Exception {
		MessageList list = new MessageList("t", font, 0, 2, null);
		// The test expects the list to keep 2*rows lines. Appending 2*rows+3 lines must therefore
		// drop the first three, L0 to L2, which is why the text must start with L3.
		int rows = list.height / list.lineHeight - 1;
		for (int i = 0; i < 2 * rows + 3; i++) {
			list.append2("L" + i + ";");
		}
		assertEquals(2 * rows, list.getLineCount());
		assertTrue(Harness.lines(list).startsWith("L3;"));
		assertNull("the reused line ends the list", list.getLast().next);
		// With 2*rows lines the last page starts at index rows. For example, with rows 10: the top
		// starts at 10, one scrollUp gives 9, pageUp stops at 0, another scrollUp stays at 0,
		// pageDown returns to 10, and scrollDown cannot pass 10.
		assertEquals("the view follows the last page", rows, list.getTopIndex());
		list.scrollUp();
		assertEquals(rows - 1, list.getTopIndex());
		list.pageUp();
		assertEquals(0, list.getTopIndex());
		list.scrollUp();
		assertEquals(0, list.getTopIndex());
		list.pageDown();
		assertEquals(rows, list.getTopIndex());
		list.scrollDown();
		assertEquals("never past the last page", rows, list.getTopIndex());
		list.scrollToTop();
		// The view is at the top when this line is appended. appendAndFollow sets followTail but
		// must not move the view. A later clampScroll moves the view to the last page and clears
		// the flag.
		list.appendAndFollow("new");
		assertTrue(list.followTail);
		assertEquals("away from the last page the view stays", 0, list.getTopIndex());
		list.clampScroll();
		assertEquals(rows, list.getTopIndex());
		assertFalse(list.followTail);
	}

	@Test
	public void truncationCutsToTheWidth() {
		String title = "a rather long title-white-black";
		assertEquals(title, TextItem.truncateToWidth(title, font, 1000));
		// The cut must fit in 40 pixels, and adding one more character from the title must not
		// fit. Together these make the cut the longest prefix of the title that fits.
		String cut = TextItem.truncateToWidth(title, font, 40);
		assertTrue(font.stringWidth(cut) <= 40);
		assertTrue(font.stringWidth(title.substring(0, cut.length() + 1)) > 40);
		assertEquals("", TextItem.truncateToWidth("abc", font, 0));
		assertNull(TextItem.truncateToWidth(null, font, 10));
	}

	@Test
	public void itemsAreRemovedByPriority() {
		ItemCanvas canvas = new ItemCanvas(font, 0);
		LineItem background = new LineItem(0, 0, 1, 1, 0, 1);
		ShapeItem a = new ShapeItem(0, 0, 6, 0, 2);
		ShapeItem b = new ShapeItem(0, 0, 6, 0, 2);
		ShapeItem c = new ShapeItem(0, 0, 6, 0, 2);
		a.priority = 5;
		b.priority = 5;
		c.priority = 6;
		canvas.addItem(background);
		canvas.addItem(a);
		canvas.addItem(b);
		canvas.addItem(c);
		// The asserts require head to hold the last item added, so the list runs c, b, a,
		// background. Removing priority 5 then takes only b, the first match found from the head.
		canvas.removeByPriority(5);
		assertSame("only the first match goes", c, canvas.head);
		assertSame(a, c.next);
		canvas.removeByPriority(0);
		assertSame(background, a.next);
		canvas.compact();
		assertSame("compact drops every item above priority 0", background, canvas.head);
		assertNull(canvas.head.next);
		// This fresh canvas holds only b, at priority 5, so compact leaves nothing.
		canvas = new ItemCanvas(font, 0);
		canvas.addItem(b);
		canvas.compact();
		assertNull("with no item at priority 0 the list empties", canvas.head);
	}

	/** Paints the canvas, or draws the item, on a black screen-sized image within this clip. */
	static Image paint(Object drawn, int x, int y, int w, int h) {
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.fillRect(0, 0, 240, 320);
		g.setClip(x, y, w, h);
		if (drawn instanceof ItemCanvas) {
			((ItemCanvas) drawn).paint(g);
		} else {
			((Item) drawn).draw(g);
		}
		return image;
	}

	static int rgb(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask keeps the low 24 bits, so the alpha byte cannot spoil comparisons with plain
		// RGB constants such as 0xFFFFFF.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void titlesAndCheckedSquaresAreDrawnWhereAndHowTheyAreAsked() {
		TitledScreen screen = new TitledScreen("ЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖ", font, 0xFFFFFF, 0, 0x00FF00);
		Image image = paint(screen, 0, 0, 240, 320);
		boolean white = false;
		// The title test passes if any pixel in the first font-height rows, within the screen's
		// width, is pure white.
		for (int y = 0; y < font.getHeight(); y++) {
			for (int x = 0; x < screen.width; x++) {
				white |= rgb(image, x, y) == 0xFFFFFF;
			}
		}
		assertTrue("the title is drawn in the title colour", white);

		CheckBoxItem box = new CheckBoxItem(null, 100, 0, 50, 20, 15, 0xFFFFFF, 0xFF0000);
		box.setChecked(true);
		assertEquals("the square is at the item's right end", 0xFFFFFF, rgb(paint(box, 0, 0, 240, 320), 145, 10));
	}

	@Test
	public void aNewImageMovesTheClippingEdges() {
		ItemCanvas canvas = new ItemCanvas(font, 0);
		ImageItem item = new ImageItem(Image.createImage(2, 2), 0, 0);
		canvas.addItem(item);
		Image red = Image.createImage(20, 20);
		Graphics g = red.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 20, 20);
		// The item begins as a 2x2 image at the origin. After setImage places a 20x20 image at
		// (10,10), the 5x5 clip at (25,25) lies only inside the new bounds. Red can appear there
		// only if the item's edges moved with the new image.
		item.setImage(red, 10, 10);
		assertEquals("a clip inside the new image draws it", 0xFF0000, rgb(paint(canvas, 25, 25, 5, 5), 27, 27));
	}
}
