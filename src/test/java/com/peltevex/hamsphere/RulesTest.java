/*
 * Checks the client's rules with no radio server. startWithLimitedRights sets credentials and the
 * logged-in flag directly, then commands are queued in the InputHandler and run with pump; the
 * results are read from the receiver and the LCD text. The other tests call the classes on their
 * own: the command ring, the login-data and settings readers, the FIR filter, Ping.testDBConn and
 * HamSphere.note.
 */
package com.peltevex.hamsphere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;

/** Band mapping, credentials, the command ring, login data, settings defaults, the FIR filter, and the public helpers Ping.testDBConn and HamSphere.note. */
public class RulesTest extends RadioTestCase {

	/** Logged in without a server: receive on bands 5 to 7, volume up to 6, tuning and the band scope. */
	void startWithLimitedRights() {
		// band 5 at qrg 50000 is the starting point for the tuning limits below.
		start(setting("CALLSIGN", "XX3CCC") + setting("PASSWORD", "charlie") + setting("BAND", 5) + setting("QRG", 50000));
		// The first three bytes match the credentials message header. Key and value pairs follow:
		// three AUTH_RX_BAND pairs for bands 5 to 7, and a volume limit of 6.
		byte[] cred = { 0, 'M', 0, HamSphere.AUTH_RX_BAND, 5, HamSphere.AUTH_RX_BAND, 6, HamSphere.AUTH_RX_BAND, 7,
				HamSphere.MAX_VOLUME_LEVEL, 6, HamSphere.AUTH_VOLUME, 1, HamSphere.AUTH_VFO, 1, HamSphere.AUTH_FFT_QRG_CHANGE, 1 };
		ud.setCredentials(cred);
		// Without this flag every command would be refused with the log-in text, as the
		// credentials test shows at its end.
		ud.setLoggedIn(true);
		// The texts of a refused login answer
		new XMLReadLoginData(ud, http.simpleHTMLGet(WEB + "radiologin.php", "callsign=XX3CCC&password=none")).parse();
	}

	/**
	 * Skips every queued command until an ALERT. If the ring empties first, getNextCommand throws
	 * CommandException and the test fails.
	 */
	String nextAlert() throws CommandException {
		Command c;
		do c = handler.getNextCommand(); while (!c.getCmd().equals("ALERT"));
		return c.getValue();
	}

	@Test
	public void frequenciesMapToBandsWithTheEdgesExcludedAndRefusedBandsKept() throws Exception {
		startWithLimitedRights();
		// 7055000 Hz maps to band 7 with qrg 55000 and is returned as eight digits.
		assertEquals("07055000", hs.validateQrgAndSetBand(ud, 7055000));
		assertEquals(7, ud.getBand());
		assertEquals(55000, ud.getReceiver().getQrg());
		// The lower edge of 20 m, 14.201 MHz, belongs to no band
		assertEquals("07055000", hs.validateQrgAndSetBand(ud, 14201000));
		assertEquals(7, ud.getBand());
		// 6 m is not among the rights
		assertEquals("07055000", hs.validateQrgAndSetBand(ud, 50155000));
		assertEquals(7, ud.getBand());
		assertEquals("BAND_PICKED", nextAlert());
	}

	@Test
	public void tuningStopsAtTheBandEdgesAndSevenKeypadDigitsAreTheWholeFrequency() throws Exception {
		startWithLimitedRights();
		// 50000 minus 60000 would go below the band, and qrg stops at 1000.
		send("VFOKNOB", "-60000");
		pump(100);
		assertEquals(1000, ud.getReceiver().getQrg());
		// A jump far above the band stops at 99000, the upper limit.
		send("FFT_QRG_CHANGE", "120000");
		pump(100);
		assertEquals(99000, ud.getReceiver().getQrg());

		// Seven digits name the whole frequency: 0705500 gives band 7 with qrg 55000, the same as
		// 7.055 MHz.
		skin.setDirectInput("0705500");
		send("KEYPAD", "ENTER");
		pump(100);
		assertEquals(7, ud.getBand());
		assertEquals(55000, ud.getReceiver().getQrg());
	}

	@Test
	public void credentialsAreReadAsPairsAndRefusalsAlert() throws Exception {
		startWithLimitedRights();
		// A key with several pairs gives its first value, 5. A key with no pair gives -1.
		assertEquals(5, ud.getCredential(HamSphere.AUTH_RX_BAND));
		assertEquals(-1, ud.getCredential(HamSphere.AUTH_CHAT));
		// getAuthorized matches any pair, so band 7 passes and band 8 does not.
		assertTrue(ud.getAuthorized(HamSphere.AUTH_RX_BAND, 7));
		assertTrue(!ud.getAuthorized(HamSphere.AUTH_RX_BAND, 8));

		// 9 is above the limit of 6 and is refused with a text, while 5 is accepted.
		send("VOLUME_KNOB", "9");
		pump(100);
		assertEquals("Volume is above your limit", lcdText());
		send("VOLUME_KNOB", "5");
		pump(100);
		assertEquals("Volume: 5", lcdText());
		// No pair grants the step buttons, so CH_PLUS gets the subscribers text.
		send("CH_PLUS", "ON");
		pump(100);
		assertEquals("The step buttons is available to subscribers only", lcdText());

		ud.setLoggedIn(false);
		send("VFOKNOB", "1000");
		pump(100);
		assertEquals("Please log in first", lcdText());
	}

	@Test
	public void inputHandlerIsARingThatWrapsAround() throws Exception {
		InputHandler ring = new InputHandler();
		try {
			// An empty ring throws CommandException instead of returning a command.
			ring.getNextCommand();
			throw new AssertionError("empty ring gave a command");
		} catch (CommandException expected) {
			// empty
		}
		// Three rounds of seven additions and removals carry the positions past the end of the
		// ring, and each round still comes out in order.
		for (int round = 0; round < 3; round++) {
			for (int i = 0; i < 7; i++) ring.addCommand("C" + i, "V" + round);
			for (int i = 0; i < 7; i++) {
				Command c = ring.getNextCommand();
				assertEquals("C" + i, c.getCmd());
				assertEquals("V" + round, c.getValue());
			}
		}

		// A full ring keeps the nine commands that it holds, and a reused slot loses its old error
		InputHandler full = new InputHandler();
		// Twelve additions to an empty ring keep the first nine, so F9 to F11 never come out.
		for (int i = 0; i < 12; i++) full.addCommand("F" + i, "", "error " + i);
		for (int i = 0; i < 9; i++) assertEquals("F" + i, full.getNextCommand().getCmd());
		full.addCommand("E", "", "error");
		full.getNextCommand();
		full.addCommand("PLAIN", "");
		assertEquals("", full.getNextCommand().getError());
	}

	@Test
	public void anEmptyOrMissingLoginFieldIsReadAsEmptyAndTheTextsStillLoad() {
		UserData empty = new UserData();
		new XMLReadLoginData(empty, "<hamsphere><logondata><subtext></subtext><callsign>XX1AAA</callsign></logondata>"
				+ "<texts><text key=\"TEXT_SET\" value=\"set\"/></texts></hamsphere>").parse();
		assertEquals("", empty.getSubText());
		assertEquals("XX1AAA", empty.getCallsign());
		assertEquals("", empty.getQth());
		assertEquals("set", empty.getTexts().get("TEXT_SET"));
	}

	@Test
	public void anEmptyStoredSettingGivesTheDefault() {
		storeSettings(setting("VOLUME", ""));
		assertEquals("6", storedSettings().getSetting("VOLUME", 6));
	}

	@Test
	public void firFilterGivesItsCoefficientsForAnImpulseAcrossFrames() {
		// With 17 taps and frames of 10, the impulse's response runs on into the second frame. The
		// output equals coefficients 0.1 to 1.7 followed by three zeros only if the filter keeps
		// its history between calls.
		float[] coef = new float[17];
		for (int i = 0; i < 17; i++) coef[i] = (i + 1) / 10f;
		FIRFilter filter = new FIRFilter(17);
		float[] first = new float[10];
		float[] second = new float[10];
		first[0] = 1;
		filter.do_filter(first, 10, coef);
		filter.do_filter(second, 10, coef);
		float[] out = new float[20];
		System.arraycopy(first, 0, out, 0, 10);
		System.arraycopy(second, 0, out, 10, 10);
		float[] expected = new float[20];
		System.arraycopy(coef, 0, expected, 0, 17);
		assertArrayEquals(expected, out, 1e-6f);
	}

	@Test
	public void pingGivesAConnectTimeOrMinusOne() throws Exception {
		// The last non-loopback IPv4 address is used, and the test is skipped when there is none.
		InetAddress own = null;
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(nif.getInetAddresses())) {
				if (a instanceof Inet4Address && !a.isLoopbackAddress()) own = a;
			}
		}
		assumeTrue("a network address", own != null);
		try (ServerSocket open = new ServerSocket(0)) {
			assertTrue(Ping.testDBConn(own.getHostAddress(), open.getLocalPort(), 2000) >= 0);
			assertEquals(-1, Ping.testDBConn("localhost", open.getLocalPort(), 2000));
		}
		// The port of a socket that has just been closed has no listener, which gives -1.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertEquals(-1, Ping.testDBConn(own.getHostAddress(), closed.getLocalPort(), 2000));
	}

	@Test
	public void noteIsASineToneSampledAt8kHz() {
		// 0.1 s at 8000 samples per second is 800 samples, plus one gives 801. At 1 kHz a period
		// is 8 samples, so samples 2, 4 and 6 are the peak 2.0, zero and the trough -2.0.
		double[] tone = HamSphere.note(1000, 0.1, 2.0);
		assertEquals(801, tone.length);
		assertEquals(2.0, tone[2], 1e-9);
		assertEquals(0.0, tone[4], 1e-9);
		assertEquals(-2.0, tone[6], 1e-9);
	}
}
