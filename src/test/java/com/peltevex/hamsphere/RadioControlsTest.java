package com.peltevex.hamsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltevex.hamsphere.skins.kelly.BandSelector;
import com.peltevex.hamsphere.skins.kelly.LCDDisplay;
import com.peltevex.hamsphere.skins.kelly.OnOffButton;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JTextPane;

import org.junit.Test;

/** Tuning, memory channels, mode and filter buttons, codec. */
public class RadioControlsTest extends RadioTestCase {

	/**
	 * The LCD's frequency text, in the form "14.250.50" for band 5 at qrg 50500.
	 */
	String display() {
		return ((LCDDisplay) field(skin, "lcd")).getDisplayText();
	}

	boolean serverHas(String kHz) {
		// The whole qrginfo answer must equal the kHz string, so "14250.5" matches but a longer or
		// shorter form does not.
		return http.simpleHTMLGet(WEB + "qrginfo.php", "callsign=XX1AAA").equals(kHz);
	}

	/**
	 * The digits are set between two Enter clicks. With an empty string only the two Enters are
	 * sent, which the memory test uses to store the current frequency.
	 */
	void keypad(BandSelector bs, String digits) {
		bs.clickEnter();
		for (char c : digits.toCharArray()) bs.setKeypadInput(String.valueOf(c));
		bs.clickEnter();
		pump(300);
	}

	@Test
	public void tuningMovesTheFrequencyWithinTheBand() throws Exception {
		loginOn20m("XX1AAA", "alpha", "");
		Component vfo = (Component) field(skin, "vfo");
		// A wheel rotation of -5 moves qrg from 50000 to 50500, so each notch here is 100. On band
		// 5 that shows as 14.200 MHz plus 50.5 kHz, that is 14.250.50.
		vfo.dispatchEvent(new MouseWheelEvent(vfo, MouseEvent.MOUSE_WHEEL, 0, 0, 75, 75, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -5));
		pump(200);
		assertEquals(50500, ud.getReceiver().getQrg());
		assertEquals("14.250.50", display());
		assertTrue(pumpUntil(() -> serverHas("14250.5"), 3000));

		// The up arrow in the chat line adds 1000: 50500 becomes 51500.
		key(KeyEvent.VK_UP, 0);
		pump(200);
		assertEquals(51500, ud.getReceiver().getQrg());
		// 51500 plus 100000 would leave the band, and qrg stops at 99000 instead.
		send("VFOKNOB", "100000");
		pump(200);
		assertEquals(99000, ud.getReceiver().getQrg());

		// A click on the band scope at x = 72 tunes to qrg 19000.
		mouse((Component) field(skin, "fft"), MouseEvent.MOUSE_CLICKED, 72, 40);
		pump(200);
		assertEquals(19000, ud.getReceiver().getQrg());

		BandSelector bs = (BandSelector) field(skin, "bs");
		// Switching to band 7 keeps qrg 19000, so the display reads 07.019.00 and the server
		// reports 7019.0.
		mouse(bs, MouseEvent.MOUSE_CLICKED, 60, 75);
		pump(300);
		assertEquals(7, ud.getBand());
		assertEquals("07.019.00", display());
		assertTrue(pumpUntil(() -> serverHas("7019.0"), 3000));

		// 14250 kHz falls on band 5, 50 kHz above 14.200 MHz, which gives qrg 50000.
		keypad(bs, "14250");
		assertEquals(5, ud.getBand());
		assertEquals(50000, ud.getReceiver().getQrg());

		// A click on a frequency in a cluster line
		chat("QSY 7055.0");
		assertTrue(pumpUntil(() -> cluster().contains("QSY 7055.0"), 3000));
		JTextPane pane = clusterPane();
		// Offset 2 places the point inside "7055.0" rather than on its first character.
		Rectangle at = pane.modelToView2D(cluster().indexOf("7055.0") + 2).getBounds();
		mouse(pane, MouseEvent.MOUSE_PRESSED, at.x, at.y + at.height / 2);
		mouse(pane, MouseEvent.MOUSE_CLICKED, at.x, at.y + at.height / 2);
		pump(300);
		assertEquals(7, ud.getBand());
		// 7055.0 kHz maps to band 7 with qrg 55000.
		assertEquals(55000, ud.getReceiver().getQrg());
	}

	@Test
	public void memoryChannelsRecallStepStoreAndClear() throws Exception {
		// Memories are stored as eight-digit Hz strings: 07055000 is 7.055 MHz and 18125000 is
		// 18.125 MHz.
		loginOn20m("XX1AAA", "alpha", setting("MEMORY0", "07055000") + setting("MEMORY8", "18125000"));
		// Memory mode (1) recalls channel 0, so band 7 with qrg 55000.
		click(field(skin, "vfoMemButton"));
		assertEquals(1, skin.getVfoMemMode());
		assertEquals(7, ud.getBand());
		assertEquals(55000, ud.getReceiver().getQrg());

		// Down from channel 0 lands on channel 8, the only other stored one, which tunes band 4.
		key(KeyEvent.VK_DOWN, 0);
		pump(200);
		assertEquals(8, skin.getMemPos());
		assertEquals(4, ud.getBand());
		key(KeyEvent.VK_UP, 0);
		pump(200);
		assertEquals(0, skin.getMemPos());
		assertEquals(7, ud.getBand());

		// x is written as slot 3 times 40 plus 10, and the click selects channel 3.
		mouse((Component) field(skin, "lcd"), MouseEvent.MOUSE_CLICKED, 3 * 40 + 10, 105);
		pump(200);
		assertEquals(3, skin.getMemPos());
		// 55000 minus 50000 gives 5000, which is 7.005 MHz, and the empty keypad entry stores that
		// as "07005000" in channel 3.
		send("VFOKNOB", "-50000");
		pump(200);
		keypad((BandSelector) field(skin, "bs"), "");
		assertEquals("07005000", skin.getMemory(3));

		click(field(skin, "vfoMemButton"));
		key(KeyEvent.VK_DELETE, 0);
		assertEquals("in VFO mode no channel is active", "07005000", skin.getMemory(3));
		// Back in memory mode channel 3 is active, so Delete clears it to "".
		click(field(skin, "vfoMemButton"));
		key(KeyEvent.VK_DELETE, 0);
		assertEquals("", skin.getMemory(3));
		hs.logout(ud);
		assertEquals("07055000", storedSettings().getSetting("MEMORY0"));
		assertEquals("", storedSettings().getSetting("MEMORY3"));
	}

	@Test
	public void modeFilterAgcAndCompressorButtons() throws Exception {
		loginOn20m("XX1AAA", "alpha", "");
		// CW is mode 1 with filter 2, and the cluster shows the CW typing hint.
		click(field(skin, "dsbCwButton"));
		assertEquals(1, ud.getReceiver().getMode());
		assertEquals(2, ud.getReceiver().getFilter());
		assertTrue(cluster().contains("CW mode: type a message"));
		// The server's PTT_OFF may follow within one frame, so the check starts at Enter
		skin.setChatLine("CQ TEST");
		key(KeyEvent.VK_ENTER, 0);
		assertTrue(pumpUntil(() -> ud.getTransmitter().getPtt(), 2000));
		assertTrue(cluster().contains("CW: CQ TEST"));
		assertTrue("PTT_OFF from the server", pumpUntil(() -> !ud.getTransmitter().getPtt(), 5000));
		// A second click returns to mode 0 with filter 0.
		click(field(skin, "dsbCwButton"));
		assertEquals(0, ud.getReceiver().getMode());
		assertEquals(0, ud.getReceiver().getFilter());

		// Each click steps its setting: filter 0 to 1, AGC to fast, compressor to 1.
		click(field(skin, "filterButton"));
		assertEquals(1, ud.getReceiver().getFilter());
		click(field(skin, "agcButton"));
		assertTrue(skin.getAgcStatus());
		assertEquals("AGC: Fast", lcdText());
		click(field(skin, "comprButton"));
		assertEquals(1, ud.getTransmitter().getComp());
	}

	@Test
	public void codecButtonReconnectsWithRawAudio() throws Exception {
		loginOn20m("XX1AAA", "alpha", "");
		click(field(skin, "codecButton"));
		// The codec switch logs out and in again, so this allows up to 20 s and waits for band 6
		// as well as the logged-in flag.
		assertTrue(pumpUntil(() -> ud.isLoggedIn() && ud.getBand() == 6, 20000));
		assertEquals(1, ud.getCodec());
		// Two "PIN OK" lines, each with text after it, split the cluster into 3 pieces.
		assertEquals("logged in twice", 3, cluster().split("PIN OK").length);
		assertEquals("1", storedSettings().getSetting("CODEC"));
		assertTrue(((OnOffButton) field(skin, "codecButton")).getState());
	}
}
