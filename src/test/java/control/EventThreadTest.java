/*
 * Tests the order in which EventThread's queue hands out events by calling nextEvent directly,
 * with tickStart set by reflection to control when clock ticks fall due.
 */
package control;

import static control.Harness.field;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class EventThreadTest {
	static void tickStart(EventThread t, long value) throws Exception {
		Field f = EventThread.class.getDeclaredField("tickStart");
		f.setAccessible(true);
		f.set(t, value);
	}

	@Test
	public void urgentEventsGoFirstAndEachQueueKeepsItsOrder() throws Exception {
		EventThread t = new EventThread(null);
		// Setting tickStart to now keeps a tick from falling due ahead of the queued events.
		tickStart(t, System.currentTimeMillis());
		t.postSimpleEvent((byte) 1, 2, false);
		t.postSimpleEvent((byte) 2, 2, true);
		t.postSimpleEvent((byte) 3, 2, false);
		t.postSimpleEvent((byte) 4, 2, true);
		assertEquals(2, t.nextEvent().state);
		assertEquals(4, t.nextEvent().state);
		assertEquals(1, t.nextEvent().state);
		assertEquals(3, t.nextEvent().state);
	}

	@Test
	public void aTickComesEverySecondAheadOfQueuedEvents() throws Exception {
		EventThread t = new EventThread(null);
		long now = System.currentTimeMillis();
		// 2500 ms since tickStart makes two ticks due. Each comes before the queued event, and
		// tickStart moves on by 2000 to now - 500.
		tickStart(t, now - 2500);
		t.postSimpleEvent((byte) 2, 2, true);
		for (int i = 0; i < 2; i++) {
			QueueEntry tick = t.nextEvent();
			assertEquals("missed ticks come back to back", 105, tick.state);
			assertEquals(5, tick.route);
			assertEquals(1, tick.value);
		}
		assertEquals(2, t.nextEvent().state);
		assertEquals(now - 500, field(t, "tickStart"));
	}
}
