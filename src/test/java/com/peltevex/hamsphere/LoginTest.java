/*
 * Drives the front window's login form and checks what follows. On success it checks the main
 * window's labels and the restored radio state. When the login is refused, it checks for the error
 * or upgrade page. A refused login is detected from the URL shown in the front window's web pane,
 * which loginPage reads.
 */
package com.peltevex.hamsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltevex.hamsphere.skins.kelly.LCDDisplay;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.Test;

/** Logging in from the front page's form. */
public class LoginTest extends RadioTestCase {

	String loginPage() {
		return ((WebReader) field(front, "lwr")).getPane().getPage().toString();
	}

	@Test
	public void rightPasswordOpensTheMainWindowAndRestoresTheRadio() throws Exception {
		// The stored band 5, qrg 50000 and volume 7 must come back after login; the display then
		// reads 14.250.00.
		start(setting("CALLSIGN", "XX1AAA") + setting("PASSWORD", "alpha") + setting("BAND", 5) + setting("QRG", 50000)
				+ setting("VOLUME", 7));
		login("XX1AAA", "alpha");

		assertTrue(skin.isVisible());
		assertFalse(front.isVisible());
		assertEquals("XX1AAA", ((JLabel) field(skin, "tLabelInfo1")).getText());
		assertEquals("Springfield, Freedonia [FD]", ((JLabel) field(skin, "tLabelInfo2")).getText());
		assertEquals("Subscriber", ((JLabel) field(skin, "tLabelInfo3")).getText());
		assertEquals(4, ((JComboBox<?>) field(skin, "serverSelector")).getItemCount());
		assertTrue(cluster().contains("PIN OK, XX1AAA is logged in"));
		assertEquals("FILTER", ((JLabel) field(skin, "bLabel22")).getText());
		assertEquals(7, skin.getVolumeLevel());
		assertEquals("14.250.00", ((LCDDisplay) field(skin, "lcd")).getDisplayText());
		assertTrue(ud.getTCPConnection().isConnected());
	}

	@Test
	public void logoutAndLogInAgainThroughTheForm() throws Exception {
		loginOn20m("XX1AAA", "alpha", "");
		// The power button logs out, and the same front form then accepts a different account.
		click(field(skin, "powerButton"));
		assertTrue(front.isVisible());
		login("XX2BBB", "bravo");
		assertTrue(skin.isVisible());
		assertEquals("XX2BBB", ((JLabel) field(skin, "tLabelInfo1")).getText());
	}

	@Test
	public void wrongPasswordShowsThePasswordErrorPage() throws Exception {
		start("");
		submitLogin("XX1AAA", "wrong");
		assertTrue(pumpUntil(() -> loginPage().contains("radiopassworderror"), 10000));
		assertFalse(skin.isVisible());
	}

	@Test
	public void versionNotAcceptedShowsTheUpgradePage() throws Exception {
		start("");
		// A version the server does not accept is refused even with the right password.
		ud.setVersion("9.9.9.9");
		submitLogin("XX1AAA", "alpha");
		assertTrue(pumpUntil(() -> loginPage().contains("upgrade"), 10000));
		assertFalse(skin.isVisible());
	}
}
