/*
 * Checks PacketCodec's bytes in both directions over a loopback datagram connection to a plain
 * socket. It covers message bodies, paged strings, masked moves, and the decoding of moves, seeks,
 * challenges, rating updates, room info, banner chunks and bad frames. sent encodes one QueueEntry
 * and returns the body behind the six-byte envelope. received builds a server datagram with
 * datagram, sends it to the address an earlier sent revealed, and decodes it. str, cat and bytes
 * write the expected bytes by hand.
 */
package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import board.Move;
import control.AppStorage;
import control.Harness;
import control.QueueEntry;
import control.Slot;
import util.Checksum;

/** PacketCodec over a loopback datagram connection, against bytes written out here. */
public class PacketCodecTest {
	static DatagramSocket far;
	static DatagramConnection connection;
	static PacketCodec codec;
	static SocketAddress codecAddress;

	@BeforeClass
	public static void open() throws Exception {
		Harness.start();
		far = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		far.setSoTimeout(5000);
		connection = (DatagramConnection) Connector.open("datagram://127.0.0.1:" + far.getLocalPort(), Connector.READ_WRITE);
		// The second argument, 0x1234, comes back as bytes 2 and 3 of every datagram the codec
		// sends.
		codec = new PacketCodec(connection, 0x1234);
	}

	@AfterClass
	public static void close() throws IOException {
		codec.close();
		far.close();
	}

	/** Encodes the entry and returns the datagram's body after the six envelope bytes. */
	static byte[] sent(int state, long param, Object data, long value) throws IOException {
		// Route 4 and seq 9 are fixed; the seq shows up as byte 4 of the datagram.
		QueueEntry e = new QueueEntry();
		e.state = (byte) state;
		e.route = 4;
		e.seq = 9;
		e.param = param;
		e.data = data;
		e.value = value;
		codec.encode(e);
		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		far.receive(p);
		codecAddress = p.getSocketAddress();
		byte[] d = Arrays.copyOf(p.getData(), p.getLength());
		assertEquals("the CRC covers all after it", (d[0] & 255) << 8 | (d[1] & 255), Checksum.compute(d, 2, d.length - 2));
		assertEquals(0x12, d[2]);
		assertEquals(0x34, d[3]);
		assertEquals(9, d[4]);
		assertEquals(state, d[5] & 255);
		return Arrays.copyOfRange(d, 6, d.length);
	}

	/** Sends crc, header and these frame bytes to the codec's connection and decodes them. */
	static QueueEntry received(int... frame) throws IOException {
		// The codec's source address is known only after it has sent something, so a state-21
		// entry goes out first if nothing has been sent yet.
		if (codecAddress == null) {
			sent(21, 0, null, 0);
		}
		byte[] d = datagram(0, frame);
		far.send(new DatagramPacket(d, d.length, codecAddress));
		Datagram in = connection.newDatagram(1024);
		connection.receive(in);
		// Skips the CRC and the header byte, so decode starts at the frame's type byte.
		in.readShort();
		in.readByte();
		QueueEntry e = new QueueEntry();
		// decode returns the number of bytes it consumed, which must equal the whole frame.
		assertEquals("every byte of the frame is counted", frame.length, codec.decode(e, in));
		return e;
	}

	/** A server datagram: CRC, header byte and the frame. */
	static byte[] datagram(int header, int... frame) {
		// Bytes 0 and 1 stay zero until the CRC over the header and frame is known.
		byte[] d = new byte[frame.length + 3];
		d[2] = (byte) header;
		for (int i = 0; i < frame.length; i++) {
			d[i + 3] = (byte) frame[i];
		}
		int crc = Checksum.compute(d, 2, d.length - 2);
		d[0] = (byte) (crc >> 8);
		d[1] = (byte) crc;
		return d;
	}

	/**
	 * Writes the length byte, then the low byte of each character. Whenever a character's high
	 * byte differs from the current page, which starts at 0x04, a 0 and the new high byte come
	 * first. Example: "Ян" is U+042F, U+043D, giving 2, 0x2F, 0x3D with no page switch.
	 */
	static int[] str(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(s.length());
		int page = 0x400;
		for (char c : s.toCharArray()) {
			if ((c & 0xff00) != page) {
				page = c & 0xff00;
				out.write(0);
				out.write(page >> 8);
			}
			out.write(c & 0xff);
		}
		byte[] b = out.toByteArray();
		int[] r = new int[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[i] & 255;
		}
		return r;
	}

	static int[] cat(int[]... parts) {
		int n = 0;
		for (int[] p : parts) {
			n += p.length;
		}
		int[] r = new int[n];
		n = 0;
		for (int[] p : parts) {
			System.arraycopy(p, 0, r, n, p.length);
			n += p.length;
		}
		return r;
	}

	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}

	@Test
	public void bodiesOfTheClientsMessages() throws Exception {
		assertArrayEquals(bytes(0x00, 0x09), sent(39, 0, null, 0));
		Slot seek = new Slot(0);
		seek.minutes = 130;
		seek.increment = 3;
		// 130 minutes is 0x82, and seven bits of it leave 2; increment 3 follows.
		assertArrayEquals("cut to seven bits", bytes(2, 3), sent(63, 0, seek, 0));
		// Param 300 goes out as two bytes, 0x01 0x2C, then value 1 in one byte.
		assertArrayEquals(bytes(0x01, 0x2C, 1), sent(24, 300, null, 1));
		assertArrayEquals(bytes(0xFF, 0xFE), sent(65, -2, null, 0));
		AppStorage settings = new AppStorage(null, null, 0);
		settings.confirmGames = true;
		assertArrayEquals(bytes(1), sent(53, 0, settings, 0));
		// Each string is length 1, a switch from page 0x04 to page 0 (0, 0) and the character.
		assertArrayEquals(bytes(1, 0, 0, 'a', 1, 0, 0, 'b'), sent(1, 0, new StringPair("a", "b"), 0));
		// The text is trimmed to "hi!"; param 7 goes first as two bytes, then length 3, a switch
		// to page 0, and the characters.
		assertArrayEquals(bytes(0, 7, 3, 0, 0, 'h', 'i', '!'), sent(31, 7, " hi! ", 0));
	}

	@Test
	public void stringsSwitchPagesAndLongOnesTakeAShortLength() throws Exception {
		// The text is trimmed to five characters. П (0x041F) sits on the starting page as 0x1F.
		// '@' needs 0, 0 first, ' ' and 'A' stay on page 0, and я needs 0, 4 before 0x4F.
		assertArrayEquals("starts on page 0x04", bytes(5, 0x1F, 0, 0, 0x40, ' ', 'A', 0, 4, 0x4F),
				sent(43, 0, " П@ Aя ", 0));
		char[] c = new char[200];
		Arrays.fill(c, 'я');
		byte[] b = sent(43, 0, new String(c), 0);
		// Length 200 fits one byte, 0xC8, read back signed as -56.
		assertEquals("200 goes out as a negative byte", -56, b[0]);
		c = new char[300];
		Arrays.fill(c, 'я');
		b = sent(43, 0, new String(c), 0);
		// Lengths above 255 are sent as 0xFF followed by a two-byte length cut to 255. The 255 я's
		// need no page switch, so 3 + 255 bytes in all.
		assertArrayEquals("cut to 255", bytes(0xFF, 0, 255), Arrays.copyOf(b, 3));
		assertEquals(3 + 255, b.length);

		// The second string uses the long form 0xFF, 0, 3 and a switch to page 0; the decoder
		// joins name and text with ": ".
		QueueEntry line = received(cat(new int[] {43}, str("Ян"), new int[] {0xFF, 0, 3, 0, 0, 'a', 'b', 'c'}));
		assertEquals("Ян: abc", line.data);
		line = received(cat(new int[] {43}, str("Zoë"), str("café")));
		assertEquals("low bytes of 0x80 and up", "Zoë: café", line.data);
	}

	@Test
	public void aMoveGoesOutMaskedWithTheGameAndTime() throws Exception {
		Move m = new Move();
		m.side = 0;
		m.newType = 5;
		m.oldType = 5;
		m.fromRow = 4;
		m.fromCol = 1;
		m.toRow = 4;
		m.toCol = 3;
		m.serial = 5000;
		byte[] b = sent(11, 300, m, 300);
		// With param 300, check1 = (300^5)&255 = 41 and check2 = 85^5 = 80. Then h0 = 33^41 = 8,
		// h1 = 88^80 = 8 and h2 = 239^41 = 198. sum = 8 + 8 + 70 = 86, and its low two bits, 2, go
		// on top of the first move byte, giving 0x88.
		int check1 = (300 ^ 5) & 255;
		int check2 = 85 ^ 5;
		int h0 = (4 << 3 | 1) ^ check1;
		int h1 = (5 << 4 | 4 << 1) ^ check2;
		int h2 = (3 << 6 | 5 << 3 | 7) ^ check1;
		int sum = (h0 & 63) + (h1 & 127) + (h2 & 127);
		assertArrayEquals(bytes(0x01, 0x2C, 0x00, 0x0B, h0 & 63 | (sum & 3) << 6, h1, h2, 0x81, 0x2C), b);

		Move castle = new Move();
		castle.side = 1;
		castle.newType = 8;
		castle.serial = 5000;
		b = sent(11, 300, castle, 2);
		// A castle puts 0x80 in place of 0x00 before 0x0B and sends one masked byte, (1|2)^41 =
		// 42. Its own low two bits, 2, go on top as the check, giving 170; the value 2 follows.
		int c0 = (1 | 2) ^ check1;
		assertArrayEquals("the long castle in one byte", bytes(0x01, 0x2C, 0x80, 0x0B, c0 & 63 | (c0 & 63 & 3) << 6, 2), b);
	}

	@Test
	public void movesComeInPlainMaskedAndCastlingForms() throws Exception {
		// Param 7 and the move bytes, which here decode without a mask: from row 4, column 6 to
		// column 7, side 1, a second piece of type 4 from column 4, and serial 10000.
		QueueEntry plain = received(11, 0, 7, 4 << 3 | 6, 10 << 1 & 0xfc, 0x40, 1 << 7 | 5 << 4 | 4 << 1 | 1, 3 << 6 | 5 << 3 | 4, 4 << 3 | 4);
		Move m = (Move) plain.data;
		assertEquals(7, plain.param);
		assertEquals(4, m.fromRow);
		assertEquals(6, m.fromCol);
		assertEquals(4, m.toRow);
		assertEquals(7, m.toCol);
		assertEquals(1, m.side);
		assertEquals(4, m.secondType);
		assertEquals(4, m.secondFromCol);
		assertEquals(10000, m.serial);

		Move castle = (Move) received(11, 0, 7, 1, 0x09, 0x80).data;
		assertEquals(8 | 0x10, castle.newType);
		assertEquals(6, castle.toRow);
		assertEquals(7, castle.fromCol);

		// A frame not read as a move is kept as raw bytes in decodeHeader's order: the 0x00 0x0B
		// pair first, then 0x55, 0x66 and 0x77.
		byte[] raw = (byte[]) received(11, 0, 7, 0x55, 0x0B, 0x00, 0x66, 0x77).data;
		assertArrayEquals("raw bytes in decodeHeader's order", bytes(0x00, 0x0B, 0x55, 0x66, 0x77), raw);

		// mask = (5^7)&255 = 2 and key = 2^0x21 = 0x23. The middle byte is masked with key, the
		// others with mask. decodeHeader undoes this from param 7 and 0x21.
		int mask = (5 ^ 7) & 255;
		int key = mask ^ 0x21;
		byte[] masked = bytes(0x00, 0x0B, (4 << 3 | 1) ^ mask, (3 << 6 | 5 << 3 | 7) ^ key, (5 << 4 | 4 << 1) ^ mask);
		Move d = PacketCodec.decodeHeader(masked, 7, (short) 0x21);
		assertEquals(1, d.fromCol);
		assertEquals(3, d.toCol);
		assertEquals(5, d.newType);
		assertEquals(127, d.secondType);
		assertEquals(5000, d.serial);
		Move c = PacketCodec.decodeHeader(bytes(0x80, 0x0B, 1 ^ mask), 7, (short) 0x21);
		assertEquals(8 | 0x10, c.newType);
		assertEquals(1, c.side);
		// These bytes with a zero short decode to null.
		assertNull(PacketCodec.decodeHeader(bytes(0x00, 0x0B, 1, 2), 7, (short) 0));
	}

	@Test
	public void seeksChallengesAndRatingUpdates() throws Exception {
		// 0x80|2 gives super-blitz with increment 2, and 0x40, 0x00 sets bit 14 of the minimum,
		// which closes the seek. 0x0B, 0xB8 is the maximum 3000 and 0x05, 0xDC the rating 1500.
		Slot seek = (Slot) received(cat(new int[] {63, 0, 12, 3, 0x80 | 2, 0x40, 0, 0x0B, 0xB8}, new int[] {5, 0xDC}, str("Ян"))).data;
		assertEquals(12, seek.id);
		assertEquals(2, seek.increment);
		assertTrue(seek.superBlitz);
		assertTrue("bit 14 of the minimum hides it", !seek.open);
		assertEquals(3000, seek.maxRating);
		assertEquals(1500, seek.rating);
		// With no name string, seek 13 is labelled guest13 and its rating reads as -1.
		Slot guest = (Slot) received(63, 0, 13, 1, 0, 0, 0, 0x4B, 0xB8, 0, 13).data;
		assertEquals("guest13", guest.label);
		assertEquals(-1, guest.rating);

		// Time 4, the name, rating 0x05DC = 1500, then hours 5 and minutes 3.
		Node challenge = (Node) received(cat(new int[] {17, 0, 0, 4}, str("Ян"), new int[] {5, 0xDC, 5, 3})).data;
		assertEquals(4, challenge.time);
		assertEquals("Ян", challenge.text);
		assertEquals(1500, challenge.code);
		assertEquals(5, challenge.target.hours);
		assertEquals(3, challenge.target.minutes);

		// Param 12 is the user; flags 8 bring two rating bytes, 1500, packed as 8 + (1500 << 8).
		QueueEntry rating = received(26, 0, 12, 8, 0x05, 0xDC);
		assertEquals(12, rating.param);
		assertEquals(8 + (1500 << 8), rating.value);
		assertEquals("no rating follows without bits 1-3", 1, received(26, 0, 12, 1).value);
	}

	@Test
	public void roomInfoWithMovesNamesScoreAndTrailer() throws Exception {
		// 0xC0, 0x05 has bit 14 set, so 5 counts seconds: 5000 ms. 0x00, 0x64 is 100 tenths: 10000
		// ms.
		int[] head = {12, 0, 7, 5, 3, 5, 3, 0xC0, 0x05, 0x00, 0x64, 0x80 | 0x20 | 0x08 | 0x01};
		int[] move = {100, 4 << 3 | 1, 6 << 1, 0x00, 5 << 4 | 3 << 1, 0 << 6 | 5 << 3 | 7};
		int[] meta = cat(new int[] {0, 0x0B}, str("Ян"), new int[] {5, 0xDC}, str("Ева"), new int[] {4, 0xB0, 3, 1});
		int[] trailer = {0x80, 0x05, 2, 1, 0x81};
		// The same move is sent twice, so the payload holds two moves.
		Frame f = (Frame) received(cat(head, move, move, meta, trailer)).data;
		assertEquals(7, f.code);
		assertEquals(5, f.source.hours);
		assertEquals(3, f.target.minutes);
		assertEquals("bit 14 counts seconds", 5000, f.createdAt);
		assertEquals("tenths otherwise", 10000, f.expiresAt);
		assertTrue(f.reliable);
		assertEquals(2, f.cursor);
		assertEquals(0, f.seq);
		assertEquals(2, ((Vector<?>) f.payload).size());
		assertEquals("Ян", f.key);
		assertEquals(1500, f.depth);
		assertEquals("Ева", f.label);
		assertEquals(1200, f.attempts);
		assertEquals(3, f.index);
		assertEquals(1, f.retries);
		assertEquals(5, f.offset);
		assertTrue(f.acked);
		assertEquals(0x81, f.stamp);
		assertTrue(f.done);
	}

	@Test
	public void bannerChunksAndBadFrames() throws Exception {
		// Param 3, then total 200, length 2 and offset 100, packed into value at bits 0, 16 and
		// 32; the two data bytes follow.
		QueueEntry chunk = received(82, 3, 0, 200, 0, 2, 0, 100, 0xAB, 0xCD);
		assertEquals(3, chunk.param);
		assertEquals(200 | 2 << 16 | 100L << 32, chunk.value);
		assertArrayEquals(bytes(0xAB, 0xCD), (byte[]) chunk.data);
		// 0xEA60 is 60000.
		assertEquals(60000, received(60, 0, 0, 0xEA, 0x60, 0, 3).value);
		try {
			// The chunk claims 50 bytes but the datagram holds one, so decode throws IOException.
			received(82, 3, 0, 200, 0, 50, 0, 0, 1);
			fail("a chunk longer than the datagram");
		} catch (IOException expected) {
			// dropped
		}
		// Type 99 is unknown, and decode returns -1 for it.
		byte[] d = {0, 0, 1, (byte) 99};
		far.send(new DatagramPacket(d, d.length, codecAddress));
		Datagram in = connection.newDatagram(1024);
		connection.receive(in);
		in.readShort();
		in.readByte();
		assertEquals("an unknown type", -1, codec.decode(new QueueEntry(), in));
	}
}
