package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

import control.QueueEntry;
import util.Checksum;

/**
 * A second client for the tests, played with the project's own PacketCodec over a loopback
 * datagram connection: it acks the server's frames and hands over what it decodes.
 */
public final class Peer {
	private final DatagramConnection connection;
	private final PacketCodec codec;
	private final LinkedBlockingQueue<QueueEntry> received = new LinkedBlockingQueue<>();
	private int kind = 1;

	public Peer(int port) throws Exception {
		connection = (DatagramConnection) Connector.open("datagram://127.0.0.1:" + port, Connector.READ_WRITE);
		codec = new PacketCodec(connection, 0);
		Thread reader = new Thread(this::read);
		reader.setDaemon(true);
		reader.start();
		send(39, 0, null, 0);
		expect(39);
	}

	/** Logs in as a guest and returns the user id. */
	public int guest() throws Exception {
		send(47, 0, null, 0);
		QueueEntry reply = expect(2);
		assertEquals(0, reply.value & 0x1f);
		return ((control.PlayerStats) reply.data).userId;
	}

	public synchronized void send(int state, long param, Object data, long value) throws IOException {
		QueueEntry e = new QueueEntry();
		e.state = (byte) state;
		e.route = 4;
		e.param = param;
		e.data = data;
		e.value = value;
		if (codec.acceptsType(state)) {
			e.seq = (byte) kind;
			kind = kind % 62 + 1;
		}
		codec.encode(e);
	}

	/** The next frame of this state; frames of other states before it are passed over. */
	public QueueEntry expect(int state) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		for (long left; (left = end - System.currentTimeMillis()) > 0;) {
			QueueEntry e = received.poll(left, TimeUnit.MILLISECONDS);
			if (e != null && e.state == state) {
				return e;
			}
		}
		fail("no frame " + state + " reached the peer");
		return null;
	}

	private void read() {
		try {
			byte[] buf = new byte[1024];
			Datagram d = connection.newDatagram(buf, buf.length);
			while (true) {
				d.reset();
				d.setLength(buf.length);
				connection.receive(d);
				int length = d.getLength();
				if (((buf[0] & 255) << 8 | (buf[1] & 255)) != Checksum.compute(buf, 2, length - 2)) {
					continue;
				}
				d.readShort();
				int seq = d.readUnsignedByte() & 63;
				if (seq > 0) {
					send(83, seq, null, 0);
				}
				QueueEntry e = new QueueEntry();
				if (codec.decode(e, d) > 0) {
					received.add(e);
				}
			}
		} catch (IOException e) {
			// the connection closed
		}
	}
}
