package com.peltevex.hamsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltevex.hamsphere.skins.kelly.FFTMonitor;
import com.peltevex.hamsphere.skins.kelly.SMeter;

import java.awt.Component;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Test;

/** J6 and J7: transmitting and receiving audio through the radio stand-in. */
public class TransmitReceiveTest extends RadioTestCase {
	RadioPeer other;

	@After
	public void closeOther() {
		if (other != null) other.close();
	}

	void loginWithOther(String callsign, String password) throws Exception {
		loginOn20m(callsign, password, setting("MIC", 12) + setting("POWER", 12) + setting("VOLUME", 6));
		other = RadioPeer.station("XX2BBB", "bravo");
		other.send("D5");
		other.send("A50000");
	}

	@Test
	public void pttSendsTheMicrophoneToAStationOnTheSameFrequency() throws Exception {
		loginWithOther("XX1AAA", "alpha");
		Component ptt = (Component) field(skin, "pttButton");
		pump(500);
		assertEquals(0, other.loudFrames);

		mouse(ptt, MouseEvent.MOUSE_PRESSED, 10, 10);
		assertTrue("tone heard", pumpUntil(() -> other.loudFrames > 20, 5000));
		// A peak at 50 kHz into the band: (50000 - 300) / 99900 * 255 = 127
		assertTrue("spectrum peak", pumpUntil(() -> other.received("\0C\u007f"), 3000));

		mouse(ptt, MouseEvent.MOUSE_RELEASED, 10, 10);
		pump(500);
		int heard = other.loudFrames;
		pump(1000);
		assertEquals("silent after release", heard, other.loudFrames);
		assertFalse(ud.getTransmitter().getPtt());
	}

	@Test
	public void transmittingWithoutTheRightShowsItsAlert() throws Exception {
		loginWithOther("XX3CCC", "charlie");
		skin.setPttClicked(true);
		pump(500);
		assertFalse(ud.getTransmitter().getPtt());
		assertEquals("Transmitting on 20 meters is available to subscribers only", lcdText());
	}

	@Test
	public void audioFromAnotherStationMovesTheSMeterAndTheBandScope() throws Exception {
		loginWithOther("XX1AAA", "alpha");
		SMeter smeter = (SMeter) field(skin, "smeter");
		FFTMonitor fft = (FFTMonitor) field(skin, "fft");
		other.sendTone();
		other.send("B\u0001");
		assertTrue("S-meter up", pumpUntil(() -> smeter.getLevel() > 10, 8000));
		assertTrue("peak in the band scope", pumpUntil(() -> ud.getReceiver().getFFTData().length > 2, 3000));
		assertEquals(50000, fft.getRedLine());

		other.send("B\0");
		assertTrue("S-meter down", pumpUntil(() -> smeter.getLevel() < 5, 10000));
	}
}
