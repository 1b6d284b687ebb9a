/*
 * Plays the server on a raw UDP socket against the real client's DatagramLink. It checks the
 * handshake, acks and nacks of numbered frames, dropped bad datagrams, a window of four frames in
 * flight, the idle ping, numbers wrapping from 62 to 1, and the server's close message. The tests
 * run in name order and share one client and socket. Each starts from the link state the previous
 * one left, and their acks keep the client's outgoing numbers in step.
 */
package net;

import static control.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import control.Harness;
import control.MainMidlet;
import util.Checksum;

/** DatagramLink of the real client, with this test playing the server on a raw socket. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkTest {
	static DatagramSocket server;
	/**
	 * Refreshed by every receive, so send answers wherever the client last sent from.
	 */
	static SocketAddress client;
	static MainMidlet app;

	@BeforeClass
	public static void start() throws Exception {
		server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		app = Harness.startAgainst(server.getLocalPort());
		// Frame number 1, state 39 and the body 0, 9.
		assertArrayEquals("the handshake", new byte[] {1, 39, 0, 9}, receive());
	}

	/** The next datagram from the client: kind, state and body. */
	static byte[] receive() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		server.receive(p);
		client = p.getSocketAddress();
		byte[] d = Arrays.copyOf(p.getData(), p.getLength());
		// The first two bytes are a big-endian CRC over everything after them. Bytes 2 and 3 are
		// then dropped as well, leaving frame number, state and body.
		assertEquals((d[0] & 255) << 8 | (d[1] & 255), Checksum.compute(d, 2, d.length - 2));
		return Arrays.copyOfRange(d, 4, d.length);
	}

	static void send(int header, int... frame) throws Exception {
		byte[] d = PacketCodecTest.datagram(header, frame);
		server.send(new DatagramPacket(d, d.length, client));
	}

	@Test
	public void aSequencedFramesAreAckedInOrderAndNackedOutOfOrder() throws Exception {
		send(1, 39, 0, 5);
		byte[] next = receive();
		// The client may ack the server's handshake, state 83, before sending the guest login, so
		// one such ack is passed over.
		if (next[1] == 83) {
			next = receive();
		}
		assertArrayEquals("the guest login", new byte[] {2, 47}, next);
		send(0, 83, 1);
		// Acks the client's frames 1 and 2. The server's frame 1 was the handshake, so frame 3
		// arrives out of order and the client nacks it, asking for 2. Once 2 arrives it is acked.
		send(0, 83, 2);
		send(3, 43, 0, 0);
		assertArrayEquals("2 is expected", new byte[] {0, 84, 2}, receive());
		send(2, 43, 0, 0);
		assertArrayEquals(new byte[] {0, 83, 2}, receive());
		// 0x41 has bit 6 set on top of number 1, and its ack echoes the whole byte.
		send(0x41, 43, 0, 0);
		assertArrayEquals("the second counter keeps its bit", new byte[] {0, 83, 0x41}, receive());
	}

	@Test
	public void bBadDatagramsAreDropped() throws Exception {
		// A zero CRC does not match the bytes after it, and a 3-byte datagram holds only the CRC
		// and header. The client reports each in the club chat.
		byte[] d = {0, 0, 3, 43, 0, 0};
		server.send(new DatagramPacket(d, d.length, client));
		server.send(new DatagramPacket(d, 3, client));
		waitFor("both reports", () -> Harness.clubChat().contains("CRC ERR") && Harness.clubChat().contains("DATA ERR.3"));
	}

	@Test
	public void cAtMostFourFramesAreInFlight() throws Exception {
		// Six lines are queued, but only frames 3 to 6 leave until acks come back; frames 1 and 2
		// were the handshake and login.
		for (int i = 0; i < 6; i++) {
			app.game.chatScreen.sendMessage("m" + i);
		}
		for (int kind = 3; kind <= 6; kind++) {
			assertEquals(kind, receive()[0]);
		}
		for (int kind = 3; kind <= 6; kind++) {
			send(0, 83, kind);
		}
		assertEquals("the window opens once the queue is acked", 7, receive()[0]);
		send(0, 83, 7);
		assertEquals(8, receive()[0]);
		send(0, 83, 8);
	}

	@Test
	public void dAPingGoesOutOnlyAfterThirtyIdleSeconds() throws Exception {
		// A fresh last send time makes the state-21 ping too early, so it is dropped, and the next
		// datagram is the chat line, state 43, in frame 9.
		app.connection.lastSendTime = System.currentTimeMillis();
		app.dispatcher.postEvent((byte) 21, 4, false, 0, null, 0);
		app.game.chatScreen.sendMessage("after");
		assertEquals("the early ping was dropped", 43, receive()[1]);
		ack(9);
		// Moving the last send 31 seconds back passes the thirty-second limit, so the ping leaves
		// as frame 10 with state 21 and no body.
		app.connection.lastSendTime = System.currentTimeMillis() - 31000;
		app.dispatcher.postEvent((byte) 21, 4, false, 0, null, 0);
		assertArrayEquals(new byte[] {10, 21}, receive());
	}

	@Test
	public void dNumbersWrapFrom62To1AndANackForOneDropsWhatCameBefore() throws Exception {
		ack(10);
		int kind;
		// Keeps sending and acking lines until the frame number reaches 60.
		while ((kind = send("w")) < 60) {
			ack(kind);
		}
		ack(kind);
		assertEquals(61, send("x"));
		assertEquals(62, send("y"));
		assertEquals(1, send("z"));
		// A nack for 1 drops the unacked frames 61 and 62 before it. The ack for 1 then leaves
		// nothing pending.
		send(0, 84, 1);
		send(0, 83, 1);
		waitFor("the queue to empty", LinkTest::nothingPending);
	}

	/** Acks a frame and waits until the client has taken the ack, so the next line does not race it. */
	static void ack(int kind) throws Exception {
		send(0, 83, kind);
		waitFor("the ack", LinkTest::nothingPending);
	}

	static boolean nothingPending() {
		try {
			// Reads the private pendingCount by reflection; any failure counts as still pending,
			// so waitFor keeps polling.
			return (Integer) Harness.field(app.connection, "pendingCount") == 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** Sends a club chat line and returns the number of the frame it went out in. */
	static int send(String line) throws Exception {
		app.game.chatScreen.sendMessage(line);
		return receive()[0];
	}

	@Test
	public void eTheServersOldVersionCloseShowsItsAlertAndTheNextNavigationEndsTheApp() throws Exception {
		// A state-51 frame with param 1 from the server is the old-version close.
		send(0, 51, 1);
		assertEquals("Старая версия. Обновите программу", Harness.dismissErrorThen("пред.окно << (7)"));
	}
}
