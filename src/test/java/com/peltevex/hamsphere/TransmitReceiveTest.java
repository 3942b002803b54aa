package com.peltevex.hamsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltevex.hamsphere.skins.kelly.FFTMonitor;
import com.peltevex.hamsphere.skins.kelly.SMeter;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

/** Transmitting and receiving audio through the radio stand-in. */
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

	@Test
	public void captureThreadsSendEverySampleAndReportTheirErrors() throws Exception {
		List<byte[]> packets = new CopyOnWriteArrayList<>();
		TCPConnection link = new TCPConnection("", "") {
			@Override
			public boolean isConnected() {
				return true;
			}

			@Override
			public void sendBuf(byte[] buf, int len) {
				packets.add(Arrays.copyOf(buf, len));
			}
		};
		// Raw audio: the microphone's tone starts at the packet's first byte
		TxNoCodec raw = new TxNoCodec(link, new InputHandler());
		raw.init();
		assertTrue(raw.setLine(0));
		raw.start();
		for (int i = 0; i < 50 && packets.size() < 5; i++) sleep(100);
		raw.stop();
		assertTrue(packets.stream().filter(p -> p.length == 1602).anyMatch(p -> p[0] != 0 || p[1] != 0));

		// Speex without a receiver to ask for the filter fails in every frame
		InputHandler errors = new InputHandler();
		TxSpeexCodec speex = new TxSpeexCodec(link, errors);
		speex.init();
		assertTrue(speex.setLine(0));
		speex.start();
		sleep(300);
		speex.stop();
		assertEquals("3211", errors.getNextCommand().getValue());
	}
}
