/*
 * Runs the client against a RadioPeer acting as a radio server inside the test. loginAtTestRadio
 * points the client's TCP port at a local listener and accepts the connection in the background
 * while the login form is submitted. It then checks the login message and sends every right so the
 * client logs in. The tests send typed server messages and check the cluster, the logged-in flag,
 * the browser log and the info page.
 */
package com.peltevex.hamsphere;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Test;

/** What the radio server sends, from a radio server in the test, through the client's packet layout. */
public class ServerMessagesTest extends RadioTestCase {
	ServerSocket listener;
	RadioPeer radio;

	/** Every right, as the credentials message M carries them: key and value pairs after [0, 'M', 0]. */
	static String allRights() {
		StringBuilder m = new StringBuilder("\0M\0");
		for (int key = 3; key <= 28; key++) {
			boolean band = key == HamSphere.AUTH_RX_BAND || key == HamSphere.AUTH_TX_BAND;
			boolean max = key == HamSphere.MAX_MIC_LEVEL || key == HamSphere.MAX_POWER_LEVEL || key == HamSphere.MAX_VOLUME_LEVEL;
			for (int value = band ? 0 : max ? 12 : 1; value <= (band ? 11 : max ? 12 : 1); value++) m.append((char) key).append((char) value);
		}
		return m.toString();
	}

	void loginAtTestRadio() throws Exception {
		start(setting("CALLSIGN", "XX1AAA") + setting("PASSWORD", "alpha") + setting("BAND", 5) + setting("QRG", 50000));
		listener = new ServerSocket(0);
		// Port 0 gave a free port, and the client's login connects there.
		hs.TCP_PORT = String.valueOf(listener.getLocalPort());
		// accept blocks until the client connects, which happens only after the login form is
		// submitted and the command loop runs, so it runs off this thread.
		CompletableFuture<RadioPeer> accepted = CompletableFuture.supplyAsync(() -> {
			try {
				return RadioPeer.server(listener);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		submitLogin("XX1AAA", "alpha");
		assertTrue("connected", pumpUntil(accepted::isDone, 20000));
		radio = accepted.get();
		// The login message keeps the "L:callsign:password:" prefix.
		assertTrue(radio.received("L:XX1AAA:alpha:"));
		// The client logs in only after this credentials message arrives.
		radio.send(allRights());
		assertTrue("logged in", pumpUntil(ud::isLoggedIn, 5000));
	}

	@After
	public void closeRadio() throws Exception {
		if (radio != null) radio.close();
		if (listener != null) listener.close();
	}

	@Test
	public void serverMessagesReachTheClusterAndTheirCommands() throws Exception {
		loginAtTestRadio();
		// Client packets carry the qrg as "A" followed by the number.
		assertTrue("qrg in a client packet", pumpUntil(() -> radio.received("A50000"), 3000));
		chat("via the test radio");
		// A chat line reaches the server as "P" followed by its text.
		assertTrue(pumpUntil(() -> radio.received("Pvia the test radio"), 3000));

		// H, G, I, N and W each carry a line of text that the cluster shows.
		radio.send('H', "DX 14250.0 cluster spot");
		radio.send('G', "a private word");
		radio.send('I', "XX9ZZZ: chat line");
		radio.send('N', "an alert");
		radio.send('W', "SERVER: maintenance at noon\n");
		assertTrue(pumpUntil(() -> cluster().contains("DX 14250.0 cluster spot") && cluster().contains("a private word")
				&& cluster().contains("XX9ZZZ: chat line") && cluster().contains("an alert")
				&& cluster().contains("SERVER: maintenance at noon"), 5000));

		// Chat lines pause while the pointer is over the cluster
		Component pane = clusterPane();
		mouse(pane, MouseEvent.MOUSE_ENTERED, 5, 5);
		pump(100);
		radio.send('I', "XX9ZZZ: unseen");
		pump(500);
		assertFalse(cluster().contains("unseen"));
		mouse(pane, MouseEvent.MOUSE_EXITED, 5, 5);

		// Y with reload_settings makes the client report that its settings were restored.
		radio.send('Y', "reload_settings");
		assertTrue(pumpUntil(() -> cluster().contains("SERVER: Settings restored"), 3000));

		// Z hands its URL to the test browser, which logs it.
		radio.send('Z', "http://www.shortwave.example/popup.html");
		assertTrue(pumpUntil(() -> browserGot("http://www.shortwave.example/popup.html"), 5000));

		// O logs the client out and shows its reason.
		radio.send('O', "Kicked by the operator");
		assertTrue(pumpUntil(() -> !ud.isLoggedIn() && cluster().contains("Kicked by the operator"), 3000));
	}

	@Test
	public void fullServerShowsTheSupportPage() throws Exception {
		loginAtTestRadio();
		// "FULL" is sent as a whole message, not in the typed form, and it leads to the support
		// page with code 2202 and a logged-out client.
		radio.send("FULL");
		assertTrue(pumpUntil(() -> skin.getInfoWebPage().contains("radiosupport.php") && skin.getInfoWebPage().contains("code=2202"), 3000));
		assertFalse(ud.isLoggedIn());
	}
}
