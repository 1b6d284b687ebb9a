/*
 * Tests how AppStorage keeps the banner in the "banner" record store. A cut-short download is
 * stored and resumed by a new AppStorage at the saved length, and a chunk at the wrong offset is
 * dropped. The finished image is read back on the next start, and a record shorter than its header
 * claims is deleted. start logs in once so the client's own banner download has finished, then
 * reads the image the chunks are cut from.
 */
package control;

import static control.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** AppStorage's "config" and "banner" records. */
public class StorageTest {
	static byte[] png;

	@BeforeClass
	public static void start() throws Exception {
		MainMidlet app = Harness.login();
		waitFor("the client's own banner download", () -> app.storage.banner != null);
		try (InputStream in = StorageTest.class.getResourceAsStream("/gameserver/banner.png")) {
			png = in.readAllBytes();
		}
	}

	/**
	 * Each call acts like a fresh client start that loads whatever the banner record holds.
	 */
	static AppStorage storage(EventThread events) {
		return new AppStorage(events, null, 0);
	}

	@Test
	public void aPartialBannerIsResumedAfterARestart() throws Exception {
		RecordStore.deleteRecordStore("banner");
		EventThread events = new EventThread(null);
		EventThreadTest.tickStart(events, System.currentTimeMillis() + 60000);
		AppStorage a = storage(events);
		a.storeBannerChunk(7, png.length, 100, 0, Arrays.copyOf(png, 100));
		assertNull(a.banner);
		// After the first 100 bytes are stored, the next queued event asks for the rest starting
		// at offset 100.
		assertEquals("the rest is asked for", 100, events.nextEvent().param);

		AppStorage b = storage(events);
		assertNull(b.banner);
		assertEquals(100, b.loadedLength);
		// Offset 50 does not match the 100 bytes already held, so the chunk is ignored and the
		// request for offset 100 is queued again.
		b.storeBannerChunk(7, png.length, 10, 50, Arrays.copyOf(png, 10));
		assertEquals("a chunk out of place is dropped", 100, b.loadedLength);
		assertEquals(100, events.nextEvent().param);
		b.storeBannerChunk(7, png.length, png.length - 100, 100, Arrays.copyOfRange(png, 100, png.length));
		assertNotNull(b.banner);
		assertNotNull("the whole banner is read on the next start", storage(events).banner);
	}

	@Test
	public void aRecordShorterThanItsHeaderSaysIsDropped() throws Exception {
		RecordStore.deleteRecordStore("banner");
		RecordStore rs = RecordStore.openRecordStore("banner", true);
		byte[] record = new byte[50];
		record[0] = 7;
		// Bytes 1 and 2 carry the whole banner's length, big-endian, behind the kind byte 7.
		record[1] = (byte) (png.length >> 8);
		record[2] = (byte) png.length;
		record[4] = 45;
		rs.addRecord(record, 0, record.length);
		rs.closeRecordStore();
		AppStorage a = storage(null);
		assertNull(a.bannerData);
		assertEquals(0, a.bannerKind);
		rs = RecordStore.openRecordStore("banner", false);
		// Loading the short record deleted it, leaving the store empty.
		assertEquals(0, rs.getNumRecords());
		rs.closeRecordStore();
	}
}
