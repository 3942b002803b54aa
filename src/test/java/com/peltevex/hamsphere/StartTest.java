/*
 * Drives the client's start and shutdown paths: the front window and its web panes, the power
 * button in a separate client process, and the settings that are read at start and saved at logout
 * or exit. Each test prepares the stored settings first, then starts the client or creates a
 * Settings or WebReader object and checks the result. The reload test and the exit test also
 * depend on another station's connection and on the window sitting at known screen coordinates.
 */
package com.peltevex.hamsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JPasswordField;

import org.junit.Test;

/** The front window, power off, and the settings kept between starts. */
public class StartTest extends RadioTestCase {

	/**
	 * Reads the named WebReader field of the front window through the reflective field helper and
	 * returns the HTML it currently shows.
	 */
	String page(String pane) {
		return ((WebReader) field(front, pane)).getHTML();
	}

	@Test
	public void frontWindowShowsTheServicePagesAndReloadsThem() throws Exception {
		start("");
		assertTrue(front.isVisible());
		// Looks for a password input inside the lwr pane's component tree, which shows that the
		// login form was rendered.
		find(((WebReader) field(front, "lwr")).getPane(), JPasswordField.class);
		assertTrue(pumpUntil(() -> page("cwr").contains("Cluster") && page("rwr").contains("News"), 10000));
		// The cluster pane must not list XX2BBB yet, so a later match proves that the reload
		// fetched new content.
		assertFalse(page("cwr").contains("XX2BBB"));

		RadioPeer other = RadioPeer.station("XX2BBB", "bravo");
		try {
			// Waits until the service itself lists the new station before clicking reload, so that
			// a failure points at the reload and not at the peer's connection.
			assertTrue(pumpUntil(() -> http.simpleHTMLGet(WEB + "rcluster.php", "").contains("XX2BBB"), 3000));
			mouse((Component) field(front, "reloadButton"), MouseEvent.MOUSE_CLICKED, 10, 10);
			assertTrue(pumpUntil(() -> page("cwr").contains("XX2BBB"), 10000));
		} finally {
			other.close();
		}
	}

	@Test
	public void powerButtonSavesTheSettingsAndExits() throws Exception {
		// XPOS 200 and YPOS 500 place the window where the Robot offsets below expect it.
		storeSettings(setting("CALLSIGN", "XX1AAA") + setting("PASSWORD", "alpha") + setting("XPOS", 200) + setting("YPOS", 500));
		// The client in its own JVM must find this machine's id on disk
		Preferences.userNodeForPackage(UserData.class).flush();
		// The client runs as its own process so that its exit status can be checked;
		// jdk.net.hosts.file makes its host lookups resolve through stubs/hosts.
		Process client = new ProcessBuilder("java", "-Djdk.net.hosts.file=stubs/hosts", "-Djava.util.prefs.userRoot=target/prefs",
				"-cp", System.getProperty("java.class.path"), "com.peltevex.hamsphere.HamSphere").inheritIO().start();
		try {
			Robot robot = new Robot();
			// The news pane of the front window at 200,500, where no other test puts a window, turns
			// the page's colour once it shows.
			for (int i = 0; i < 300 && !robot.getPixelColor(200 + 850, 500 + 200).equals(new Color(250, 250, 250)); i++) sleep(100);
			// The power button sits at offset 970,378 from the window origin, which is 1170,878 on
			// screen.
			robot.mouseMove(200 + 970, 500 + 378);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			assertTrue("exited", client.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, client.exitValue());
			// VOLUME was not among the stored settings, so finding it shows that the client wrote
			// its settings on the way out.
			assertNotNull("settings saved", storedSettings().getSetting("VOLUME"));
		} finally {
			// Kills the client if it is still running after a failure; after a normal exit this
			// has no effect.
			client.destroyForcibly();
		}
	}

	@Test
	public void settingsAreRestoredAtStartAndWrittenBack() throws Exception {
		start(setting("CALLSIGN", "XX1AAA") + setting("PASSWORD", "alpha") + setting("XPOS", 150) + setting("YPOS", 120)
				+ setting("BAND", 9) + setting("QRG", 60000) + setting("MEMORY2", "14250000") + setting("VOLUME", 4) + setting("MODE", 1)
				+ setting("FILTER", 1) + setting("RECORD", 0));
		assertEquals("XX1AAA", ud.getCallsign());
		assertEquals(150, front.getXpos());
		assertEquals(120, front.getYpos());
		assertEquals(9, ud.getBand());
		assertEquals(60000, ud.getReceiver().getQrg());
		assertEquals("14250000", skin.getMemory(2));
		assertEquals(4, skin.getVolumeLevel());
		assertEquals(1, ud.getReceiver().getMode());
		// AGC is absent at start, so the non-null value checked after logout shows that keys the
		// client adds are written back too.
		assertNull(storedSettings().getSetting("AGC"));

		login("XX1AAA", "alpha");
		// The %, <, >, quotes, &, + and = characters exercise both form encoding and XML escaping;
		// the value is compared verbatim after the round trip.
		ud.getSettings().setSetting("C_F1", "50% <of> \"A&B\" + C=D");
		Component volume = (Component) field(skin, "volumeKnob");
		// A wheel rotation of -3 raises the volume from 4 to 7, as checked below: one level per
		// notch, with negative rotation turning it up.
		volume.dispatchEvent(new MouseWheelEvent(volume, MouseEvent.MOUSE_WHEEL, 0, 0, 20, 20, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -3));
		pump(300);
		// The logout with value ON is what triggers the save that the assertions below read back.
		send("REAL_LOGOUT", "ON");
		pump(300);
		Settings saved = storedSettings();
		assertEquals("7", saved.getSetting("VOLUME"));
		assertEquals("9", saved.getSetting("BAND"));
		assertEquals("60000", saved.getSetting("QRG"));
		assertEquals("1", saved.getSetting("MODE"));
		assertEquals("14250000", saved.getSetting("MEMORY2"));
		assertNotNull(saved.getSetting("AGC"));
		assertEquals("50% <of> \"A&B\" + C=D", saved.getSetting("C_F1"));
	}

	@Test
	public void settingsThatCouldNotBeReadAreNotWrittenBack() {
		storeSettings(setting("VOLUME", 4));
		// Makes the settings read fail by requesting a page that the web service answers with 404.
		Settings unread = new Settings(new UserData()) {
			@Override
			InputStream getRemoteSettings(String url) {
				// the web service answers 404
				return super.getRemoteSettings(url.replace("settings.php", "missing.php"));
			}
		};
		unread.setSetting("CALLSIGN", "XX1AAA");
		unread.setSetting("PASSWORD", "alpha");
		// After a failed read the commit must leave the stored VOLUME at 4 rather than overwrite
		// it with the client's defaults.
		unread.commit();
		assertEquals("4", storedSettings().getSetting("VOLUME"));
	}

	@Test
	public void aPageThatCannotBeLoadedLeavesItsPaneInPlace() {
		// Nothing is expected to answer on port 1, so the load fails, and the single child
		// component shows that the pane stays in place.
		WebReader reader = new WebReader("http://localhost:1/", null, false, null);
		assertEquals(1, reader.getComponentCount());
	}
}
