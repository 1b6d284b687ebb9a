package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import control.Harness;

/** MessageList, TextItem and ItemCanvas, on the emulator's device. */
public class WidgetsTest {
	static Font font;

	@BeforeClass
	public static void start() throws Exception {
		font = Harness.start().storage.fontPlain;
	}

	@Test
	public void longTextIsWrappedToTheWidth() throws Exception {
		MessageList list = new MessageList("t", font, 0, 2, null);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			sb.append("слово").append(i).append(' ');
		}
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
		int rows = list.height / list.lineHeight - 1;
		for (int i = 0; i < 2 * rows + 3; i++) {
			list.append2("L" + i + ";");
		}
		assertEquals(2 * rows, list.getLineCount());
		assertTrue(Harness.lines(list).startsWith("L3;"));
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
		canvas.removeByPriority(5);
		assertSame("only the first match goes", c, canvas.head);
		assertSame(a, c.next);
		canvas.removeByPriority(0);
		assertSame(background, a.next);
		canvas.compact();
		assertSame("compact drops every item above priority 0", background, canvas.head);
		assertNull(canvas.head.next);
	}
}
