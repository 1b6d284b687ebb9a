/*
 * Feeds three seeks straight into the dispatcher as decoded state-63 events for a guest, whose
 * rating is 0. It then checks marker colours, which say whether a seek may be taken, arrow-key
 * moves between markers, and what state-26 rating updates do to colour, visibility and height. The
 * client and the three seeks are set up once and shared by all tests.
 */
package control;

import static control.Harness.field;
import static control.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import ui.ShapeItem;

/** The seek map of a guest (rating 0): validity colours, arrows and rating updates, fed as decoded frames. */
public class SeekMapTest {
	static MainMidlet app;

	@BeforeClass
	public static void start() throws Exception {
		app = Harness.login();
		seek(71, 5, 2000, 0, false);
		seek(72, 15, 1200, 1000, false);
		seek(73, 1, 1600, 0, true);
		waitFor("three markers", () -> Harness.marker(73) != null);
	}

	/**
	 * Builds an open seek that accepts ratings from minRating to 3000, labelled "p" plus its id.
	 * It posts the seek as if the server had sent it.
	 */
	static void seek(int id, int minutes, int rating, int minRating, boolean superBlitz) {
		Slot s = new Slot(id);
		s.minutes = minutes;
		s.rating = rating;
		s.minRating = minRating;
		s.maxRating = 3000;
		s.superBlitz = superBlitz;
		s.open = true;
		s.label = "p" + id;
		app.dispatcher.postEvent((byte) 63, 2, false, 0, s, 0);
	}

	/**
	 * The selected marker's priority holds the seek id, so key can check which seek the arrow
	 * moved to.
	 */
	static int selected() throws Exception {
		return ((ShapeItem) field(app.game, "selectedMarker")).priority;
	}

	static void key(int action, int expected) throws Exception {
		app.game.onKey(0, action);
		assertEquals(expected, selected());
	}

	@Test
	public void colourSaysWhetherThePlayerMayTakeTheSeek() {
		// 0xFF, blue, marks a seek the player may take; 0xFF0000, red, one they may not.
		assertEquals(0xFF, Harness.marker(71).color);
		assertEquals("rating 0 is below the minimum 1000", 0xFF0000, Harness.marker(72).color);
		assertEquals("super-blitz compares the super-blitz rating", 0xFF, Harness.marker(73).color);
	}

	@Test
	public void arrowsWalkTheMap() throws Exception {
		app.game.select(Harness.marker(73));
		// From 73, RIGHT goes to 71, then 72, then stays on 72. LEFT returns to 71, UP from 71
		// moves nothing, DOWN goes to 73 and then 72, and UP returns to 73.
		key(Canvas.RIGHT, 71);
		key(Canvas.RIGHT, 72);
		key(Canvas.RIGHT, 72);
		key(Canvas.LEFT, 71);
		key(Canvas.UP, 71);
		key(Canvas.DOWN, 73);
		key(Canvas.DOWN, 72);
		key(Canvas.UP, 73);
		// The info label shows minutes+increment, rating and label of the selected seek: 1 minute,
		// no increment, 1600, p73.
		String info = (String) field(field(app.game, "infoLabel"), "text");
		assertEquals("1+0,1600,p73", info);
	}

	@Test
	public void ratingUpdatesRecolourAndShowOrHideMarkers() throws Exception {
		// Param is the user whose rating changes. The low byte 8 says a rating follows, and the
		// bits above it hold the rating, here 1500, the same packing PacketCodec gives a decoded
		// state-26 frame.
		app.dispatcher.postEvent((byte) 26, 2, false, app.game.userId, null, 8 + (1500 << 8));
		waitFor("the own rating", () -> app.game.ownStats.rating == 1500);
		// At 1500 the own rating now meets seek 72's minimum of 1000, so its marker turns blue.
		assertEquals(0xFF, Harness.marker(72).color);

		int y = Harness.marker(71).y;
		// Value 1 carries no rating and hides that player's marker.
		app.dispatcher.postEvent((byte) 26, 2, false, 71, null, 1);
		waitFor("the busy player's marker to hide", () -> !Harness.marker(71).visible);
		app.dispatcher.postEvent((byte) 26, 2, false, 71, null, 8 + (1900 << 8));
		waitFor("the marker back", () -> Harness.marker(71).visible);
		assertEquals(1900, ((Slot) Harness.marker(71).tag).rating);
		// 1900 is below the 2000 the marker had, and a lower rating gives a larger y.
		assertTrue("a lower rating puts the marker lower", Harness.marker(71).y > y);
		assertTrue(((Slot) Harness.marker(72).tag).acceptable);
	}
}
