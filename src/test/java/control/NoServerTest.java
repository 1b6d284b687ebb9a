package control;

import static org.junit.Assert.assertEquals;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class NoServerTest {
	@Test
	public void lostConnectionShowsOneAlertAndTheNextNavigationEndsTheApp() throws Exception {
		int port;
		try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		Harness.startAgainst(port);
		assertEquals("нет соединения с сервером", Harness.dismissErrorAndNavigate());
	}
}
