package control;

import static org.junit.Assert.assertEquals;

import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NoServerTest {
	@Test
	public void lostConnectionShowsOneAlertAndTheNextNavigationEndsTheApp() throws Exception {
		int port;
		try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		MainMidlet app = Harness.startAgainst(port);
		// A banner kept from an earlier session: the next-window command then tries the banner
		// screen and, refused, the settings screen.
		app.storage.banner = Image.createImage(1, 1);
		assertEquals("нет соединения с сервером", Harness.dismissErrorThen("след.окно >> (9)"));
	}
}
