/*
 * Checks the chat line end to end against a running radio. Plain text reaches the cluster under
 * the sender's callsign, and slash commands change the radio or the stored settings locally.
 * Function keys either insert or send stored texts, depending on the mode. Each test logs in first
 * and uses pumpUntil for results that show up later.
 */
package com.peltevex.hamsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltevex.hamsphere.skins.kelly.OnOffButton;

import java.awt.event.KeyEvent;

import org.junit.Test;

/** The chat line, its slash commands and the F-keys. */
public class ChatTest extends RadioTestCase {

	@Test
	public void chatLineGoesToEveryStation() throws Exception {
		loginOn20m("XX1AAA", "alpha", "");
		chat("hello all");
		assertTrue(pumpUntil(() -> cluster().contains("XX1AAA: hello all"), 3000));
		assertEquals("", skin.getChatLine());
	}

	@Test
	public void slashCommandsActLocally() throws Exception {
		loginOn20m("XX1AAA", "alpha", "");
		chat("/agc3");
		// /agcN sets the receiver's AGC: 3 gives 1.8 with the AGC status on, and 1 gives 1.2 with
		// it off.
		assertEquals(1.8f, ud.getReceiver().getAgc(), 0);
		assertTrue(skin.getAgcStatus());
		chat("/agc1");
		assertEquals(1.2f, ud.getReceiver().getAgc(), 0);
		assertFalse(skin.getAgcStatus());

		chat("/cw");
		assertTrue(((OnOffButton) field(skin, "dsbCwButton")).getState());
		chat("/clear");
		assertEquals("", cluster().trim());

		chat("/qrz XX9ZZZ");
		assertTrue(pumpUntil(() -> browserGot("http://www.qrz.com/db/XX9ZZZ"), 5000));
		// Without a callsign nothing is opened, but the chat line is still cleared.
		chat("/qrz");
		assertEquals("", skin.getChatLine());

		chat("/F1 CQ CQ DE XX1AAA");
		assertEquals("CQ CQ DE XX1AAA", storedSettings().getSetting("CWMEMORY0"));
		// A bare /F1 empties the stored CW memory.
		chat("/F1");
		assertEquals("", storedSettings().getSetting("CWMEMORY0"));

		chat("/devices");
		assertTrue(cluster().contains("Available playback devices"));
		chat("/play 0");
		assertTrue(cluster().contains("Playback device 0 set"));

		chat("/simerror 42");
		assertTrue(pumpUntil(() -> skin.getInfoWebPage().contains("code=42"), 2000));
		assertTrue(ud.isLoggedIn());

		// A device command without its number is a bad number
		chat("/play");
		assertTrue(pumpUntil(() -> skin.getInfoWebPage().contains("code=9903"), 2000));
	}

	@Test
	public void functionKeysInsertTheirTexts() throws Exception {
		loginOn20m("XX1AAA", "alpha", setting("CWMEMORY0", "TEST DE XX1AAA") + setting("C_F2", "hi from F2 #r"));
		send("DSB_CW_BUTTON", "ON");
		pump(200);
		// In CW mode, F1 puts CWMEMORY0 into the chat line without sending it, while Ctrl+F2 below
		// sends the C_F2 text to the cluster.
		key(KeyEvent.VK_F1, 0);
		assertEquals("TEST DE XX1AAA", skin.getChatLine().trim());

		key(KeyEvent.VK_F2, KeyEvent.CTRL_DOWN_MASK);
		assertTrue(pumpUntil(() -> cluster().contains("XX1AAA: hi from F2"), 3000));

		send("DSB_CW_BUTTON", "OFF");
		pump(200);
		// Back in DSB mode, F11 lists the stations on air.
		key(KeyEvent.VK_F11, 0);
		assertTrue(pumpUntil(() -> cluster().contains("Stations on air:") && cluster().contains("XX1AAA band 5 qrg 50000"), 3000));
	}
}
