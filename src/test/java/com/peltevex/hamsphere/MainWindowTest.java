/*
 * Checks the main window against a running radio and its web service: pages in the middle pane and
 * their links, the cluster visibility toggle on the callsign, server switching, where the front
 * window reappears after logout, error handling and window dragging. Hyperlink clicks are
 * simulated by firing ACTIVATED events. Swing state is changed inside invokeAndWait so the change
 * runs on the event thread. Results that arrive later are awaited with pumpUntil or waitAt before
 * the assertions.
 */
package com.peltevex.hamsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.Test;

/** Web pages, cluster visibility, server selector, logout, errors, moving, browser. */
public class MainWindowTest extends RadioTestCase {

	void follow(JEditorPane pane, String url) throws Exception {
		// Fires the same event a link click in the pane would fire, then waits 300 ms for it to
		// take effect.
		pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, new URL(url)));
		pump(300);
	}

	@Test
	public void webPagesOpenInTheMiddlePaneAndTheirLinksAct() throws Exception {
		loginOn20m("XX1AAA", "alpha", "");
		// The cluster button toggles. The first click opens the cluster page and relabels the
		// button CLOSE; the second click empties the pane.
		click(field(skin, "clusterButton"));
		assertTrue(skin.getInfoWebPage().contains("rcluster.php"));
		assertEquals("CLOSE", ((JLabel) field(skin, "bLabelCluster")).getText());
		click(field(skin, "clusterButton"));
		assertEquals("", skin.getInfoWebPage());
		assertEquals("CLUSTER", ((JLabel) field(skin, "bLabelCluster")).getText());

		RadioPeer other = RadioPeer.station("XX2BBB", "bravo");
		try {
			other.send("D7");
			other.send("A55000");
			// Waits until the web service reports the peer's frequency, so the link followed below
			// has a frequency to tune to.
			assertTrue(pumpUntil(() -> http.simpleHTMLGet(WEB + "qrginfo.php", "callsign=XX2BBB").equals("7055.0"), 3000));
			JEditorPane pane = ((WebReader) field(skin, "wrMiddle")).getPane();
			follow(pane, WEB + "qrginfo.php?callsign=XX2BBB");
			// Following the frequency link retunes this radio to the peer's band 7 and qrg 55000.
			assertEquals(7, ud.getBand());
			assertEquals(55000, ud.getReceiver().getQrg());
			follow(pane, WEB + "radiouserview.php?callsign=XX2BBB");
			assertTrue(cluster().contains("XX2BBB: Bob Baker, Shelbyville, Freedonia"));
			follow(pane, WEB + "external/manual.html");
			assertTrue(pumpUntil(() -> browserGot(WEB + "external/manual.html"), 5000));

			click(field(skin, "settingsButton"));
			JTextField voxGain = find(pane, JTextField.class);
			JButton save = find(pane, JButton.class);
			// The form's components are changed on the event thread.
			SwingUtilities.invokeAndWait(() -> {
				voxGain.setText("20");
				save.doClick();
			});
			// The saved value is stored as the text "20.0" and is also applied to the transmitter.
			assertTrue(pumpUntil(() -> "20.0".equals(storedSettings().getSetting("VOX_GAIN")), 5000));
			assertEquals(20.0, ud.getTransmitter().getVoxGain(), 0);

			skin.setPage(WEB + "radiohelp.php");
			assertTrue(pumpUntil(() -> pane.getPage().toString().contains("radiohelp.php"), 3000));
		} finally {
			other.close();
		}
	}

	@Test
	public void clickOnTheCallsignHidesTheStationFromTheCluster() throws Exception {
		loginOn20m("XX1AAA", "alpha", "");
		JLabel callsign = (JLabel) field(skin, "tLabelInfo1");
		click(callsign);
		// The first click removes this station from the cluster listing and greys the callsign;
		// the second click brings it back.
		assertTrue(pumpUntil(() -> !http.simpleHTMLGet(WEB + "rcluster.php", "").contains("XX1AAA"), 3000));
		assertEquals(new Color(160, 160, 160), callsign.getForeground());
		click(callsign);
		assertTrue(pumpUntil(() -> http.simpleHTMLGet(WEB + "rcluster.php", "").contains("XX1AAA"), 3000));
	}

	@Test
	public void serverSelectorReconnectsToThePickedServer() throws Exception {
		loginOn20m("XX1AAA", "alpha", "");
		JComboBox<?> selector = (JComboBox<?>) field(skin, "serverSelector");
		@SuppressWarnings("unchecked")
		ArrayList<String[]> servers = (ArrayList<String[]>) field(skin, "activeServerList");
		// Picks the second entry, unless that is already the active server, in which case it picks
		// the third.
		int pick = servers.get(1)[1].equals(ud.getActiveServer()) ? 2 : 1;
		SwingUtilities.invokeAndWait(() -> selector.setSelectedIndex(pick));
		// One PIN OK from the first login plus one from the reconnect split the cluster text into
		// 3 parts.
		assertTrue(pumpUntil(() -> cluster().split("PIN OK").length == 3, 10000));
		assertEquals(servers.get(pick)[1], ud.getActiveServer());
		assertTrue(ud.isLoggedIn());
	}

	@Test
	public void logoutBringsBackTheFrontWindowWhereTheMainWindowStood() throws Exception {
		loginOn20m("XX1AAA", "alpha", "");
		// The frame is moved to (300, 200) before logout. The front window must then reappear
		// there, and XPOS must be saved as 300.
		skin.setXYpos(300, 200);
		waitAt((JFrame) field(skin, "frame"), 300, 200);
		click(field(skin, "powerButton"));
		assertFalse(ud.isLoggedIn());
		assertFalse(skin.isVisible());
		assertTrue(front.isVisible());
		assertEquals(300, front.getXpos());
		assertEquals(200, front.getYpos());
		assertEquals("300", storedSettings().getSetting("XPOS"));
	}

	@Test
	public void errorShowsTheSupportPageAndLocksLoginUntilADeviceCommand() throws Exception {
		loginOn20m("XX1AAA", "alpha", "");
		handler.addCommand("DEBUG_MESSAGE", "1234", "broken line");
		pump(300);
		// The space in the error text is encoded as + in the support page's URL.
		assertTrue(skin.getInfoWebPage().contains("radiosupport.php?id=" + ud.getUniqueID() + "&code=1234&err=broken+line"));
		assertFalse(ud.isLoggedIn());
		assertTrue(cluster().contains("Something went wrong. Error code: 1234"));

		// After an error, a login request does nothing, and a second later there is still no
		// connection. The /devices command lifts the lock.
		send("REAL_LOGIN", "ON");
		pump(1000);
		assertFalse(ud.getTCPConnection().isConnected());
		chat("/devices");
		send("REAL_LOGIN", "ON");
		assertTrue(pumpUntil(ud::isLoggedIn, 10000));
	}

	@Test
	public void draggingMovesEitherWindow() throws Exception {
		start("");
		Component bg = (Component) field(front, "bg");
		drag(bg, (JFrame) field(front, "frame"));
		skin.setVisible(true);
		drag((JFrame) field(skin, "frame"), (JFrame) field(skin, "frame"));
	}

	void drag(Component handle, JFrame frame) throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.setLocation(50, 60));
		waitAt(frame, 50, 60);
		int x = frame.getX() + 500, y = frame.getY() + 5;
		// Presses at (500, 5) in handle coordinates, then drags 40 right and 30 down, so the frame
		// must move from (50, 60) to (90, 90).
		handle.dispatchEvent(new MouseEvent(handle, MouseEvent.MOUSE_PRESSED, 0, 0, 500, 5, x, y, 1, false, MouseEvent.BUTTON1));
		handle.dispatchEvent(new MouseEvent(handle, MouseEvent.MOUSE_DRAGGED, 0, 0, 540, 35, x + 40, y + 30, 1, false, MouseEvent.BUTTON1));
		handle.dispatchEvent(new MouseEvent(handle, MouseEvent.MOUSE_RELEASED, 0, 0, 540, 35, x + 40, y + 30, 1, false, MouseEvent.BUTTON1));
		waitAt(frame, 90, 90);
	}

	/** The X server reports a window's moves later; the last report wins. */
	static void waitAt(JFrame frame, int x, int y) {
		// Polls up to 100 times at 20 ms intervals, about two seconds. It then waits 200 ms more,
		// so a late move report has arrived before the assertions.
		for (int i = 0; i < 100 && (frame.getX() != x || frame.getY() != y); i++) sleep(20);
		sleep(200);
		assertEquals(x, frame.getX());
		assertEquals(y, frame.getY());
	}

	@Test
	public void urlsGoToTheSystemBrowser() throws Exception {
		loginOn20m("XX1AAA", "alpha", "");
		send("OPEN_URL", "http://www.shortwave.example/opened.html");
		pump(100);
		assertTrue(pumpUntil(() -> browserGot("http://www.shortwave.example/opened.html"), 5000));
		// A popup page opens in the info pane with the callsign appended as a query parameter.
		send("WEB_PAGE_POPUP", "http://www.shortwave.example/radiosubscribe.php");
		pump(300);
		assertTrue(skin.getInfoWebPage().contains("radiosubscribe.php?callsign=XX1AAA"));
	}
}
