package control;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

import util.Checksum;

public class HandshakeTest {
	@Test
	public void clientSendsHandshakeToConfiguredServer() throws Exception {
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(30000);
			Harness.startAgainst(server.getLocalPort());

			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			server.receive(packet);
			byte[] d = packet.getData();
			int len = packet.getLength();
			assertEquals(8, len);
			assertEquals((d[0] & 255) << 8 | (d[1] & 255), Checksum.compute(d, 2, len - 2));
			assertEquals(1, d[4]);
			assertEquals(39, d[5]);
			assertEquals(0x0009, (d[6] & 255) << 8 | (d[7] & 255));
		}
	}
}
