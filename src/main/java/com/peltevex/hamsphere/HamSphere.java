/*
 * Wires a networked radio client together and then drives it from one loop. The constructor builds
 * the band table, settings, TCP connection, transmitter, receiver, input handler and two skins,
 * and registers them all in the shared UserData. run shows the front skin; every 10 ms it takes
 * one queued command from InputHandler, dispatches it in processCommand, applies the inactivity
 * limit and drives voice-operated transmit. Many branches queue further commands rather than
 * acting at once. Login takes two steps: REAL_LOGIN connects and starts the audio objects, and a
 * later CREDENTIALS command completes it through startRadio; logout tears this down and persists
 * state through saveSettings.
 */
package com.peltevex.hamsphere;

import com.peltevex.hamsphere.skins.kelly.FrontSkin;
import com.peltevex.hamsphere.skins.kelly.Skin;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * main calls run directly on its own thread, and run loops with no exit of its own, so the process
 * ends only through System.exit in the POWER and POWER_OFF branches.
 */
public class HamSphere implements Runnable {

	/**
	 * VERSION is handed to UserData by the constructor, while DISPLAYED_VERSION is what getVersion
	 * returns and what the welcome lines print.
	 */
	protected String VERSION = "3.0.2.6";
	protected String DISPLAYED_VERSION = "3.0.3.2";
	/**
	 * Length of the band table built in the constructor; validateQrgAndSetBand loops over exactly
	 * this many entries, so it must match the number of BandData rows.
	 */
	static final int BANDS = 12;
	static boolean DEBUG = false;
	/**
	 * Cleared after the first login call that sends a login, so login writes the settings file at
	 * most once per run.
	 */
	boolean firstLoggedIn = true;

	/**
	 * Set by the first DEBUG_MESSAGE handled. While it is true, later DEBUG_MESSAGE commands and
	 * REAL_LOGIN are ignored until /play, /record, /devices or SELECTOR_LOGIN clears it.
	 */
	boolean inhibitLogin = false;


    /**
     * Used both for the first connection object and when login points that connection at the
     * active server.
     */
    String TCP_PORT = "8010";
    /**
     * Indexes passed to UserData.checkCredentials as the right to check; the MAX_* ones are read
     * with getCredential as numeric limits, where a value of -1 makes the knob handlers refuse
     * every level.
     */
    static final int SPARE1 = 1;
    static final int PASSWORD = 2;
    static final int DSB = 0;
    static final int CW = 1;
    static final int MAX_MIC_LEVEL = 3;
    static final int MAX_POWER_LEVEL = 4;
    static final int AUTH_RX_BAND = 5;
    static final int AUTH_TX_BAND = 6;
    static final int AUTH_SIM = 7;
    static final int AUTH_AGC = 8;
    static final int AUTH_RAUDIO = 9;
    static final int AUTH_MODE_CW = 10;
    static final int AUTH_MODE_DSB = 11;
    static final int AUTH_VFO = 12;
    static final int AUTH_MEMORY = 13;
    static final int AUTH_FILTER = 14;
    static final int SPARE3 = 15;
    static final int AUTH_CH_PLUS = 16;
    static final int AUTH_CH_MINUS = 17;
    static final int AUTH_CHAT = 18;
    static final int AUTH_DIRECT_CLUSTER_SETTING = 19;
    static final int AUTH_S_METER = 20;
    static final int AUTH_LCD = 21;
    static final int AUTH_FFT = 22;
    static final int AUTH_FFT_QRG_CHANGE = 23;
    static final int MAX_VOLUME_LEVEL = 24;
    static final int AUTH_VOLUME = 25;
    static final int AUTH_MIC = 26;    
    static final int AUTH_POWER = 27;
    static final int AUTH_MONITOR = 28;

	/**
	 * Counts loop ticks of about 10 ms each. Tuning, the step buttons, PTT and REAL_LOGIN reset it
	 * to 0; run compares it against the inactivity limit and the credential wait.
	 */
	int timeOut = 0;
	/**
	 * When false, cluster, private, chat and info messages are dropped; alert and server messages
	 * still show.
	 */
	boolean chatMode = true;

	/**
	 * Shared registry through which every method here reaches the connection, audio objects,
	 * handler, skins and settings.
	 */
	protected UserData userData = new UserData();

	/**
	 * Assigned in run from UserData. processCommand and saveSettings read these fields directly,
	 * so they stay null until run has started.
	 */
	protected FrontSkin frontSkin;
	protected Skin mainSkin;

	// Main method
	public static void main(String[] args) {
			// Control stays inside run until a POWER or POWER_OFF command calls System.exit.
			HamSphere mainFrame =  new HamSphere();
			mainFrame.run();
	}
	
	/**
	 * Order matters: components are registered in UserData before the skins are built, and both
	 * restore methods run last because they write into the skins, transmitter and receiver.
	 */
	public HamSphere() {
	    userData.setVersion(VERSION);
		userData.setDisplayedVersion(DISPLAYED_VERSION);

		// Create handler
		InputHandler handler = new InputHandler();

		// Set up bands
		BandData[] bandData = new BandData[BANDS];
		// The fifth argument is the band offset string, in units of 100000 as
		// validateQrgAndSetBand uses it. It is prepended to the in-band qrg for display, e.g.
		// offset 142 with qrg 50000 reads 14250000, which equals 142*100000+50000.
		bandData[0] = new BandData(0,1000, 99000,25000,"501","6 meters");
		bandData[1] = new BandData(0,1000, 99000,25000,"284","10 meters");
		bandData[2] = new BandData(0,1000, 99000,50000,"275","11 meters");
		bandData[3] = new BandData(0,1000, 99000,50000,"213","15 meters");
		bandData[4] = new BandData(0,1000, 99000,30000,"181","17 meters");
		bandData[5] = new BandData(0,1000, 99000,50000,"142","20 meters");
		bandData[6] = new BandData(0,1000, 99000,10000,"101","30 meters");
		bandData[7] = new BandData(0,1000, 99000,55000,"070","40 meters");
		bandData[8] = new BandData(0,1000, 99000,48000,"053","60 meters");
		bandData[9] = new BandData(0,1000,99000 ,50000,"037","80 meters");
		bandData[10] = new BandData(0,1000,99000,25000,"018","160 meters");
		// Bands are addressed by index elsewhere (codec 1 pins band 6, SIM is forced off above
		// index 1, band 7 is the restore default), so rows must keep their positions.
		bandData[11] = new BandData(0,1000,99000,64000,"062","48 meters");
		userData.setBandData(bandData);

		// Create settings
		Settings settings = new Settings(userData);
		userData.setSettings(settings);


		// Create TCP connection
		TCPConnection tc = new TCPConnection(userData.getDefaultServer(2), TCP_PORT);
		// The network side feeds the same queue as the audio objects and skins, so every event is
		// handled on the run loop; run sets the handler again before looping.
		tc.setHandler(handler);

		// Create transmitter
		Transmitter tx = new Transmitter(tc, handler, userData);

		// Create receiver
		Receiver rx = new Receiver(tc, handler, userData);

		// Set up handler
		handler.setTx(tx);
		handler.setRx(rx);

		// Set up interdependence
		rx.setTransmitter(tx);
		// Each side keeps a reference to the other; both also share the one connection, handler
		// and UserData.
		tx.setReceiver(rx);

		// Add handlers etc to userData
		userData.addTCPConnection(tc);
		userData.addTransmitter(tx);
		userData.addReceiver(rx);
		userData.addInputHandler(handler);
	
		// Create skin
		Skin skin = new Skin(userData,0,0);
		// Both skins start at 0,0; restoreMainSettings moves them to the saved window position.
		FrontSkin frontSkin = new FrontSkin(userData,0,0);
		userData.addSkin(skin);
		userData.addFrontSkin(frontSkin);
 
		// Enable the skin's web page buttons
		skin.setClusterButtonEnable(true);
		skin.setHelpButtonEnable(true);
		skin.setSubscribeButtonEnable(true);
		skin.setSettingsButtonEnable(true);
		skin.setPowerButtonEnable(true);

		// Restore settings
		restoreMainSettings(userData);
		// Radio settings are applied only once the skins exist because they set controls on them;
		// startRadio repeats this after every login.
		restoreRadioSettings(userData);

		}
			
		/**
		 * Binds the skin fields, shows the front skin with the main skin hidden, then loops
		 * forever: each tick sleeps 10 ms, handles at most one command, checks the inactivity and
		 * credential-wait limits, and while logged in drives VOX.
		 */
		public void run() {

			// Hang time in loop ticks that keeps PTT keyed after the input level drops below the
			// VOX threshold.
			int voxTimer = 0;
			
			UserData ud = userData;
			mainSkin = ud.getSkin();
			frontSkin = ud.getFrontSkin();
			TCPConnection tc = ud.getTCPConnection();
			InputHandler handler = ud.getInputHandler();
			// Same handler object the constructor already set; reapplied before the loop starts
			// reading commands.
			tc.setHandler(handler);
			Transmitter tx = ud.getTransmitter();
			frontSkin.setVisible(true);
			mainSkin.setVisible(false);

		  // Only one command is taken per tick, so a burst of queued commands is drained over
		  // several ticks and a branch that queues another command sees it handled on a later
		  // tick.
		  while (true) {
			  try {
				Thread.sleep(10);
				processCommand(ud);
			  } catch (InterruptedException ie) {
				  // An interrupted sleep is queued as error code 9901, which the DEBUG_MESSAGE
				  // branch turns into a support page and a logout.
				  handler.addCommand("DEBUG_MESSAGE","9901",ie.getMessage());
			  }
		  	  // The limit is 6000 ticks per minute of timeout delay, about a minute at 10 ms per
		  	  // tick; e.g. delay 60 gives 360000 ticks. The equality test matches only on the tick
		  	  // the counter reaches that value, and the counter keeps growing afterwards until
		  	  // something resets it.
		  	  if (timeOut++ == (60*100*ud.getTimeoutDelay()) && ud.isLoggedIn()) {
		  		logout(ud);
		  		mainSkin.addClusterLine(ud.getText("TEXT_INACTIVITY"),ud.getText("TEXT_SERVER_STOPPED_COLOR"));
		  	  }
		  	  // A connection that stays open without a completed login for more than 1000 ticks,
		  	  // about 10 s after the last reset, is dropped; REAL_LOGIN resets the counter, so
		  	  // credentials must arrive within that window.
		  	  if (tc.isConnected() && ! ud.isLoggedIn() && timeOut > 1000) logout(ud);
		  	  if (ud.isLoggedIn()) {
		  		if (mainSkin.getVoxStatus()) {
		  			// The threshold falls as gain rises, e.g. gain 10 gives a threshold of 10. The
		  			// delay is given in milliseconds and becomes loop ticks by integer division,
		  			// e.g. 1000 gives 100 ticks, about one second.
		  			double vu = tx.getRealVU();
		  			double vg = 100/tx.getVoxGain();
		  			int vd =  tx.getVoxDelay()/10; 
		  			// While the level is above the threshold PTT is keyed and the hang timer is
		  			// re-armed each tick. Once the level drops, the timer counts down and PTT is
		  			// released only when it reaches 0, so short pauses do not unkey. The switching
		  			// goes through queued PTT_BUTTON commands and so passes the transmit-band
		  			// check.
		  			if (vu > vg &&  ! tx.getPtt()) handler.addCommand("PTT_BUTTON","ON");
		  			if (vu < vg && tx.getPtt() && voxTimer == 0) handler.addCommand("PTT_BUTTON","OFF");
		  			if (vu > vg) voxTimer = vd;
		  			if (vu < vg) if (--voxTimer < 0) voxTimer = 0;
		  		}
		  		if (! mainSkin.hasChatFocus()) mainSkin.isInsideCluster();
		  	  }
		  }
		}
		
		/**
		 * Takes one command from the handler and runs every branch whose name test matches. Tests
		 * use contains on the name, so a name holding another branch's name also enters that
		 * branch; e.g. POWER_KNOB and POWER_OFF both pass the POWER test. A return inside a branch
		 * skips all later branches. In the nested if form, a trailing else pairs with the
		 * credential check, so it runs only for matching commands that were refused.
		 */
		public void processCommand(UserData ud) {
			
			Transmitter tx = ud.getTransmitter();
			Receiver rx =  ud.getReceiver();
			Skin skin = ud.getSkin();
			InputHandler handler = ud.getInputHandler();
			BandData[] bandData = ud.getBandData();
			
	 		Command cmd;
			
	 		try {		
	 	    	// An empty queue is signalled by CommandException, which just ends this tick.
	 	    	cmd = handler.getNextCommand();
	 		} catch (CommandException e) { // Handler is still empty 
	 			return;
	 		}
	 		if (cmd==null) return; // Null commands are OK	
			
	 		// TUNE command - turns the VFO knob!
			if (cmd.getCmd().contains("VFOKNOB")) if (ud.checkCredentials(AUTH_VFO,1,"VFOKNOB")) {
				
				// Tuning counts as activity for the inactivity limit.
				timeOut = 0;

				// Get current frequency
				int qrg = rx.getQrg();
				int band = ud.getBand();
			
				// The value is a signed step added to the current receiver qrg and then clamped
				// into the band, so a step that would pass a band edge lands exactly on that edge.
				qrg += Integer.parseInt(cmd.getValue());
				if (qrg < bandData[band].getLower())   qrg = bandData[band].getLower();
				if (qrg > bandData[band].getUpper())   qrg = bandData[band].getUpper();

				// Both sides get the same qrg, and the display is refreshed from UserData
				// afterwards.
				tx.setQrg(qrg);
				rx.setQrg(qrg);
				skin.setDisplayedFrequency(ud);
			}
			
			// Frequency picked in the band scope
			if (cmd.getCmd().contains("FFT_QRG_CHANGE")) if (ud.checkCredentials(AUTH_FFT_QRG_CHANGE,1,"FFT_QRG_CHANGE")) {
				
				timeOut = 0;

				// Get current frequency
				int qrg = rx.getQrg();
				int band = ud.getBand();
			
				// The band scope sends an absolute in-band qrg rather than a step; it replaces the
				// current value and is clamped the same way.
				qrg = Integer.parseInt(cmd.getValue());
				
				if (qrg < bandData[band].getLower())   qrg = bandData[band].getLower();
				if (qrg > bandData[band].getUpper())   qrg = bandData[band].getUpper();

				tx.setQrg(qrg);
				rx.setQrg(qrg);
				skin.setDisplayedFrequency(ud);
			}

			// Set frequency
			if (cmd.getCmd().contains("SET_QRG")) {
				
				// Unlike FFT_QRG_CHANGE, this branch has no credential check.
				timeOut = 0;

				// Get current frequency
				int qrg = rx.getQrg();
				int band = ud.getBand();
			
				qrg = Integer.parseInt(cmd.getValue());
				
				if (qrg < bandData[band].getLower())   qrg = bandData[band].getLower();
				if (qrg > bandData[band].getUpper())   qrg = bandData[band].getUpper();

				tx.setQrg(qrg);
				rx.setQrg(qrg);

				skin.setDisplayedFrequency(ud);
			}

			// Wrong version
			if (cmd.getCmd().contains("WRONG_VERSION")) {
				// Uses the frontSkin field, which run assigns.
				frontSkin.setUpgradePage();
			}

			// Wrong password
			if (cmd.getCmd().contains("WRONG_PASSWORD")) {
				frontSkin.setWrongPasswordPage();
			}

			// The XXX button opens the help web page
			if (cmd.getCmd().contains("XXX_BUTTON")) { 
				ud.getUtility().showInBrowser(ud.getText("TEXT_HELP_URL"));
			}
				
			if (cmd.getCmd().contains("VOX_BUTTON")) {
					// Toggling VOX returns to receive and clears override and the PTT-clicked
					// state, so a VOX-keyed transmission does not stay on after the mode changes.
					tx.setPttOff();
					rx.setReceiveOn();
					skin.setReceiveOn();
					rx.setOverride(false);
					skin.setPttClicked(false);					
				}
			
			// Stores the codec choice (1 when the value contains ON, otherwise 0), persists it,
			// then queues REAL_LOGIN, which drops the session and reconnects with the new codec.
			if (cmd.getCmd().contains("CODEC_BUTTON")) {
				
				// Get command value
				String value = cmd.getValue();

				// Set the desired codec
				if (value.contains("ON")) 
					ud.setCodec(1); 			else
					ud.setCodec(0);
				
				// Write user data to persistent storage
				saveSettings(ud);
				
				// Logon with the new codec
				handler.addCommand("REAL_LOGIN","ON");
			}

			// Open a web page, subscription pages in the skin
			if (cmd.getCmd().contains("WEB_PAGE_POPUP")) {
				// Links containing subscribe are routed to the skin's own SUBSCRIBE_BUTTON toggle
				// instead of the browser, and the return ends this command's dispatch.
				if (cmd.getValue().indexOf("subscribe") != -1) {
					mainSkin.sendCommand("SUBSCRIBE_BUTTON", "ON");
					return;
				}
				ud.getUtility().showInBrowser(cmd.getValue());
			}

			// Open a web page in a new window
			if (cmd.getCmd().contains("OPEN_URL")) {
				ud.getUtility().showInBrowser(cmd.getValue());
			}

			// CW button
			if (cmd.getCmd().contains("DSB_CW_BUTTON")) {

				// Get command value
				String value = cmd.getValue();

				// When the check is refused, the skin is set back to showing DSB and neither the
				// receiver nor the transmitter changes.
				if (ud.checkCredentials(AUTH_MODE_CW,1,"DSB_CW_BUTTON")) {
					
					// Begin DSB
					if (value.contains("OFF")) {

						// Set the desired mode
						rx.setMode(DSB);													
						tx.setMode(DSB);		
						skin.showInfo(ud.getText("TEXT_DSB_SET"));
						skin.setDSB();
						
					    // Set wide filters
						skin.setFilter(0);		
						// The receiver then gets the transmitter's qrg, so both sides share one
						// frequency again after leaving CW.
						rx.setFilter(0);
						// Adjust VFO so old CW setting does not interfere
						rx.setQrg(tx.getQrg());
					}

					// Tell server to open CW mode
					if (value.contains("ON")) {
						skin.showInfo(ud.getText("TEXT_CW_SET"));
						skin.setCW();

						// Set the desired mode
						rx.setMode(CW);													
						tx.setMode(CW);		
						
					    // Set narrow filters
						skin.setFilter(0);		
						// CW narrows the receiver to filter 2 while the skin shows filter 0.
						rx.setFilter(2);
						
						// Write a message to the cluster
						skin.addClusterLine(ud.getText("TEXT_START_TYPING_CW_MESSAGE") ,ud.getText("TEXT_START_TYPING_CW_MESSAGE_COLOR"));
					}
				}
				else
				skin.setDSB(); 
			} 
			
			// Chat mode on/off
			if (cmd.getCmd().contains("CHATMODE")) {
				
				// Get command value
				String value = cmd.getValue();
			
				// OFF
				if (value.contains("OFF"))
					chatMode = false;
			
				// ON
				if (value.contains("ON"))
					chatMode = true;
		    }

			// Compressor ON/OFF
			if (cmd.getCmd().contains("COMPR_BUTTON")) {
				String value = cmd.getValue();
				if (value.contains("OFF"))  {
					tx.setComp(0);
					skin.setComprButtonOnOff(false);
				}
				if (value.contains("ON"))  {
					tx.setComp(1);
					skin.setComprButtonOnOff(true);
				}
			}
			
			// AGC slow/fast
			if (cmd.getCmd().contains("AGC_BUTTON")) {
				if (ud.checkCredentials(AUTH_AGC,1,"AGC_BUTTON")) {
					String value = cmd.getValue();
					// The label shown comes from the skin's AGC status as read before this
					// command. OFF sends /agc1 and ON sends /agc3 to the server as chat text; a
					// refused check resets the skin through setAGC2.
					String agc = "Slow";
					if (skin.getAgcStatus()) agc = "Fast";
					if (value.contains("OFF"))  {
						tx.sendChatMessage("/agc1");	
						skin.showInfo("AGC: " + agc);
					}
					if (value.contains("ON"))  {
						tx.sendChatMessage("/agc3");	
						skin.showInfo("AGC: " + agc);		            	
					}
				} else skin.setAGC2();
			}
			
			// PTT control message
			if (cmd.getCmd().contains("CONTROL_MESSAGE")) {
				
				// Get command value
				String value = cmd.getValue();
			
				// OFF
				if (value.contains("PTT_OFF")) {
					// Same return to receive as the VOX button: PTT off, receiver on, override and
					// PTT-clicked cleared.
					tx.setPttOff();	
					rx.setReceiveOn();
					skin.setReceiveOn();
					rx.setOverride(false);
					skin.setPttClicked(false);
				}
			}

			// The four web buttons share one info page. If its current URL already names this
			// page, it is closed and chat gets focus; otherwise this page opens. setWebButtonTexts
			// first resets all four labels, then the opened page's button is relabelled to close.
			if (cmd.getCmd().contains("SETTINGS_BUTTON")) {
				// Button opens/closes web page
				if (skin.getInfoWebPage().indexOf("radiosettings") != -1) {
					setWebButtonTexts(skin, ud);
					skin.closeInfoWebPage();
					skin.setChatFocus();
				} else {
				    // The page is keyed by the user's unique ID from UserData; the subscribe page
				    // below uses the callsign instead.
				    skin.setInfoWebPage("http://" + ud.getDefaultServer(2) + "/radiosettings.php?id=" + ud.getUniqueID());
					setWebButtonTexts(skin, ud);
					skin.setButtonSettingsText(ud.getText("TEXT_LABEL_CLOSE"));
				}
			}

			if (cmd.getCmd().contains("CLUSTER_BUTTON")) {
				// Button opens/closes web page
				if (skin.getInfoWebPage().indexOf("rcluster") != -1) {
					setWebButtonTexts(skin, ud);
					skin.closeInfoWebPage();
					skin.setChatFocus();
				} else {
				    skin.setInfoWebPage("http://" + ud.getDefaultServer(2) + "/rcluster.php?id=" + ud.getUniqueID());
					setWebButtonTexts(skin, ud);
					skin.setButtonClusterText(ud.getText("TEXT_LABEL_CLOSE"));
				}
			}
			
			if (cmd.getCmd().contains("HELP_BUTTON")) {
				// Button opens/closes web page
				if (skin.getInfoWebPage().indexOf("radiohelp") != -1) {
					setWebButtonTexts(skin, ud);
					skin.closeInfoWebPage();
					skin.setChatFocus();
				} else {
				    skin.setInfoWebPage("http://" + ud.getDefaultServer(2) + "/radiohelp.php?id=" + ud.getUniqueID());
					setWebButtonTexts(skin, ud);
					skin.setButtonHelpText(ud.getText("TEXT_LABEL_CLOSE"));
				}
			}
			
			if (cmd.getCmd().contains("SUBSCRIBE_BUTTON")) {

				// Button opens/closes web page
				if (skin.getInfoWebPage().indexOf("radiosubscribe") != -1) {
					setWebButtonTexts(skin, ud);
					skin.closeInfoWebPage();
					skin.setChatFocus();
				} else {
				    skin.setInfoWebPage("http://" + ud.getDefaultServer(2) + "/radiosubscribe.php?callsign=" + ud.getCallsign());
					setWebButtonTexts(skin, ud);
					skin.setButtonSubscriptionText(ud.getText("TEXT_LABEL_CLOSE"));
				}
			}
			
			/** PTT command. Turns receiver off and sets override if ON.
			 * Turns receiver on and cancels override if OFF.
			 */
			if (cmd.getCmd().contains("PTT_BUTTON")) if (ud.checkCredentials(AUTH_TX_BAND,ud.getBand(),"TRANSMIT_BAND")) {
				// The check uses AUTH_TX_BAND against the current band index, so transmit rights
				// are per band; PTT also counts as activity.
				timeOut = 0;
				String value = cmd.getValue();
			
				// Turn PTT off and cancel override  - return to receive mode
				if (value.contains("OFF")) {
					tx.setPttOff();	
					rx.setReceiveOn();
					skin.setReceiveOn();
					rx.setOverride(false);
				}
			
				// Set override to ON and turn PTT on - turn off receiver
				if (value.contains("ON")) {
					// Keying sets override; the receiver is muted only in mode 0 (DSB), so in CW
					// it keeps running while transmitting.
					tx.setPttOn();	
					rx.setOverride(true);
					skin.setReceiveOff();
					if (rx.getMode() == DSB) rx.setReceiveOff();
				}
		    }

			// Get a beep to tell the state has changed
			if (cmd.getCmd().contains("CLUSTER_VISIBLE")) {
				// The beep confirms the change. A value containing ON sends /visible, and any
				// other value sends /invisible.
				rx.beep();
				if (cmd.getValue().contains("ON"))
					tx.sendChatMessage("/visible");
				else
					tx.sendChatMessage("/invisible");
			}
				
			// Memory command - puts stored frequency into VFO 
			if (cmd.getCmd().contains("DIRMEM")) if (ud.checkCredentials(AUTH_MEMORY,1,"MEMORY")) { 
				// The value is a memory slot index; the slot is selected on the skin and then
				// loaded the same way as a memory recall.
				int pos = Integer.parseInt(cmd.getValue());
				skin.setMemPos(pos);
				getActiveMemoryAndSetQrgAndBand(ud);
			}
			
			// Mixer GUI clicked
			if (cmd.getCmd().contains("MIXER"))
				showMixer();
			
			// Error printed
			if (cmd.getCmd().contains("DEBUG_MESSAGE") && !inhibitLogin) {

				// Only the first error is handled here, because inhibitLogin is set at the end.
				// The last error is stored as value:server:error, and logout saves settings, so
				// LAST_ERROR reaches the file before saveSettings clears it again.
				ud.setLastError(cmd.getValue() + ":" + ud.getActiveServer()+":"+cmd.getError()); // Save last error

				System.out.println("Error:" + cmd.getError());
				
				// Show the support page
				String err = URLEncoder.encode(cmd.getError());
				// The support page carries the unique ID, the numeric code and the URL-encoded
				// error text.
				skin.setInfoWebPage("http://" + ud.getDefaultServer(2) + "/radiosupport.php?id=" + ud.getUniqueID() + "&code=" + cmd.getValue() + "&err=" + err);
				setWebButtonTexts(skin, ud);
				skin.setButtonHelpText(ud.getText("TEXT_LABEL_CLOSE"));
				
				logout(ud);
				// Print the error message in the cluster
				skin.addClusterLine( "","plain_blue");

				skin.addClusterLine( ud.getText("TEXT_ERROR_SOMETHING_WENT_WRONG") + " Error code: " + cmd.getValue() ,"bold_red");
				skin.addClusterLine( "" ,"plain_blue");
				
				skin.addClusterLine( ud.getText("TEXT_RESTART"),"bold_blue");
				
				// From here on, REAL_LOGIN and further DEBUG_MESSAGE commands are ignored until a
				// device command or SELECTOR_LOGIN clears the lock.
				inhibitLogin = true;
			}
		
			// Simulated error
			if (cmd.getCmd().contains("SIMULATED_MESSAGE")) {

				// Shows the same support page and cluster lines as DEBUG_MESSAGE, but it does not
				// log out or lock login.
				ud.setLastError(cmd.getValue() + ":" + ud.getActiveServer()); // Save last error
				
				// Show the support page
				skin.setInfoWebPage("http://" + ud.getDefaultServer(2) + "/radiosupport.php?id=" + ud.getUniqueID() + "&code=" + cmd.getValue());
				setWebButtonTexts(skin, ud);
				skin.setButtonHelpText(ud.getText("TEXT_LABEL_CLOSE"));
				
				// Print the error message in the cluster
				skin.addClusterLine( "","plain_blue");

				skin.addClusterLine( ud.getText("TEXT_ERROR_SOMETHING_WENT_WRONG") + " Error code: " + cmd.getValue() ,"bold_red");
				skin.addClusterLine( "" ,"plain_blue");
				

				skin.addClusterLine( ud.getText("TEXT_RESTART"),"bold_blue");
			
				}
		
			// Commands entered in chat field 
			if (cmd.getCmd().contains("CHATENTER")) {
				
				// Simulate an error
				if (cmd.getValue().contains("/simerror")) {
					// substring(10) drops the nine-letter command and one space, e.g. /simerror 42
					// gives 42, which is queued as SIMULATED_MESSAGE; a bad or missing number is
					// queued as error 9902.
					try {
						int err = Integer.parseInt(cmd.getValue().substring(Math.min(10,cmd.getValue().length())));
	 	                handler.addCommand("SIMULATED_MESSAGE",""+err);
					} catch (NumberFormatException e) {handler.addCommand("DEBUG_MESSAGE","9902",e.getMessage());}
					return;
				}
				
				// Select a device for playback
				if (cmd.getValue().contains("/play")) {
					try {
						// substring(6) skips /play and one space, e.g. /play 2 selects device 2. A
						// bad or missing number is queued as error 9903, and the lock is still
						// cleared and settings saved afterwards.
						ud.setPlaybackDeviceID(Integer.parseInt(cmd.getValue().substring(Math.min(6,cmd.getValue().length()))));
						if (rx.setLine(ud.getPlaybackDeviceID())) {
							skin.addClusterLine(ud.getText("TEXT_PLAYBACK_DEVICE") + ud.getPlaybackDeviceID() + " " + ud.getText("TEXT_SET"), ud.getText("TEXT_PLAYBACK_DEVICE_COLOR"));
						}
					} catch (NumberFormatException e) {handler.addCommand("DEBUG_MESSAGE","9903",e.getMessage());}
					// Device commands clear the error lock, so after choosing working audio
					// devices a new REAL_LOGIN can proceed.
					inhibitLogin = false;
					skin.setChatLine("");
					saveSettings(ud); // Save the changed playback device
					return;
				}
								
				// Select a device for capture
				if (cmd.getValue().contains("/record")) {
					try {
						// substring(8) skips /record and one space; a bad or missing number is
						// queued as error 9904.
						ud.setCaptureDeviceID(Integer.parseInt(cmd.getValue().substring(Math.min(8,cmd.getValue().length()))));
						if (tx.setLine(ud.getCaptureDeviceID())) {
							skin.addClusterLine(ud.getText("TEXT_RECORDING_DEVICE") + ud.getCaptureDeviceID() + " " + ud.getText("TEXT_SET") , ud.getText("TEXT_RECORDING_DEVICE_COLOR"));
						}
					} catch (NumberFormatException e) {handler.addCommand("DEBUG_MESSAGE","9904",e.getMessage());}
					inhibitLogin = false;
					skin.setChatLine("");
					saveSettings(ud); // Save the changed capture device
					return;
				}
						
				// List available devices
				if (cmd.getValue().contains("/devices")) {
					inhibitLogin = false; // Always allow /devices
					// Lists both sides' devices plus the IDs now chosen, which are the values
					// /play and /record set and REAL_LOGIN opens.
					String rxlist = rx.listDevices();
					String txlist = tx.listDevices();
					skin.addClusterLine("",ud.getText("TEXT_PLAIN_BLUE") );
					skin.addClusterLine(rxlist,ud.getText("TEXT_PLAIN_BLUE") );
					skin.addClusterLine(txlist,ud.getText("TEXT_PLAIN_BLUE") );
					skin.addClusterLine(ud.getText("TEXT_CURRENT_PLAYBACK_DEVICE") + ud.getPlaybackDeviceID() ,ud.getText("TEXT_CURRENT_PLAYBACK_DEVICE_COLOR") );
					skin.addClusterLine(ud.getText("TEXT_CURRENT_RECORDING_DEVICE") + ud.getCaptureDeviceID() ,ud.getText("TEXT_CURRENT_RECORDING_DEVICE_COLOR"));
					skin.setChatLine("");
					return;
				}
							
				 // This should only be done if user is logged on
				 if (cmd.getValue().contains("ping")) if ( ! ud.isLoggedIn()) {
					// While logged out, text containing ping is dropped without being sent.
					skin.setChatLine("");	
					return;
				 }
								 
				 // Any other text is handed on as CHATBUTTON, which reads the message back from
				 // the skin's chat line rather than from this command.
				 handler.addCommand("CHATBUTTON","");
			}
				
			// Text over 200 characters is first cut to 200. Local slash commands are then tested
			// in order, and each one clears the chat line and returns; only text that matches none
			// of them is sent.
			if (cmd.getCmd().contains("CHATBUTTON")) if (ud.checkCredentials(AUTH_CHAT,1,"CHATBUTTON")) {
				// A chat or CW message has been entered
				String chatMessage = skin.getChatLine();
										
				// Add the message
				if (chatMessage.length()>0) {
					
					// Limit data to server
					if (chatMessage.length() > 200) chatMessage = chatMessage.substring(0,200);
					
					// AGC level
					if (chatMessage.startsWith("/agc1")) {
						// These AGC levels are applied to the receiver locally and are not sent
						// on; the AGC button sends its own /agc text to the server instead.
						rx.setAgc(1.2f);
						skin.setAGC2();
						skin.setChatLine("");
						return;
					}
					
					// AGC level
					if (chatMessage.startsWith("/agc2")) {
						rx.setAgc(1.4f);
						skin.setAGC2();
						skin.setChatLine("");
						return;
					}
					
					// AGC level
					if (chatMessage.startsWith("/agc3")) {
						rx.setAgc(1.8f);
						skin.setAGC1();
						skin.setChatLine("");
						return;
					}
					
					// AGC level
					if (chatMessage.startsWith("/agc4")) {
						rx.setAgc(2.0f);
				        skin.setChatLine("");	
						return;
					}
					
					// TX Offset
					if (chatMessage.startsWith("/offset")) {
						// Offset and speed commands are passed to the server unchanged.
						tx.sendChatMessage(chatMessage);
						skin.setChatLine("");
						return;
					}
					
					// CW speed
					if (chatMessage.startsWith("/speed")) {
						tx.sendChatMessage(chatMessage);
						skin.setChatLine("");
						return;
					}	
					
					if (chatMessage.startsWith("/cw")) {
						// /cw and /dsb change only the skin's display, not the receiver or
						// transmitter mode.
						skin.setCW();
						skin.setChatLine("");
						return;
					}
					if (chatMessage.startsWith("/dsb")) {
						skin.setDSB();
						skin.setChatLine("");
						return;
					}
					
					// Clear the cluster window
					if (chatMessage.startsWith("/clear")) {
						skin.clearCluster();						
						skin.setChatLine("");
						return;
					}					
					
					// Look up a callsign in the browser
					if (chatMessage.startsWith("/qrz")) {
						// substring(5) drops /qrz and one space, leaving the callsign to look up
						// in the browser; /qrz alone opens the lookup page without one.
						ud.getUtility().showInBrowser("http://www.qrz.com/db/" + chatMessage.substring(Math.min(5,chatMessage.length())));
						skin.setChatLine("");
						return;
					}
					
					// CW memory  F1
					if (chatMessage.toUpperCase().startsWith("/F1")) {
		                // The prefix test is case-insensitive and substring(4) drops /F1 and one
		                // space, so /F1 alone empties the slot; slots F1 to F8 map to CWMEMORY0 to
		                // CWMEMORY7.
		                ud.getSettings().setSetting("CWMEMORY0",chatMessage.substring(Math.min(4,chatMessage.length())));
	                    skin.showInfo(ud.getText("TEXT_CW_MEM_F1_STORED")); 
				        skin.setChatLine("");	
				        saveSettings(ud);
						return;
					}
					// CW memory  F2
					if (chatMessage.toUpperCase().startsWith("/F2")) {
		                ud.getSettings().setSetting("CWMEMORY1",chatMessage.substring(Math.min(4,chatMessage.length())));
	                    skin.showInfo(ud.getText("TEXT_CW_MEM_F2_STORED")); 
				        skin.setChatLine("");
				        saveSettings(ud);
						return;
					}
					// CW memory  F3
					if (chatMessage.toUpperCase().startsWith("/F3")) {
		                ud.getSettings().setSetting("CWMEMORY2",chatMessage.substring(Math.min(4,chatMessage.length())));
	                    skin.showInfo(ud.getText("TEXT_CW_MEM_F3_STORED")); 
				        skin.setChatLine("");
				        saveSettings(ud);
						return;
					}
					// CW memory  F4
					if (chatMessage.toUpperCase().startsWith("/F4")) {
		                ud.getSettings().setSetting("CWMEMORY3",chatMessage.substring(Math.min(4,chatMessage.length())));
	                    skin.showInfo(ud.getText("TEXT_CW_MEM_F4_STORED")); 
				        skin.setChatLine("");
				        saveSettings(ud);
						return;
					}
					// CW memory  F5
					if (chatMessage.toUpperCase().startsWith("/F5")) {
		                ud.getSettings().setSetting("CWMEMORY4",chatMessage.substring(Math.min(4,chatMessage.length())));
	                    skin.showInfo(ud.getText("TEXT_CW_MEM_F5_STORED")); 
				        skin.setChatLine("");
				        saveSettings(ud);
						return;
					}
					// CW memory  F6
					if (chatMessage.toUpperCase().startsWith("/F6")) {
		                ud.getSettings().setSetting("CWMEMORY5",chatMessage.substring(Math.min(4,chatMessage.length())));
	                    skin.showInfo(ud.getText("TEXT_CW_MEM_F6_STORED")); 
				        skin.setChatLine("");
				        saveSettings(ud);
						return;
					}
					// CW memory  F7
					if (chatMessage.toUpperCase().startsWith("/F7")) {
		                ud.getSettings().setSetting("CWMEMORY6",chatMessage.substring(Math.min(4,chatMessage.length())));
	                    skin.showInfo(ud.getText("TEXT_CW_MEM_F7_STORED")); 
				        skin.setChatLine("");
				        saveSettings(ud);
						return;
					}
					// CW memory  F8
					if (chatMessage.toUpperCase().startsWith("/F8")) {
		                ud.getSettings().setSetting("CWMEMORY7",chatMessage.substring(Math.min(4,chatMessage.length())));
	                    skin.showInfo(ud.getText("TEXT_CW_MEM_F8_STORED")); 
				        skin.setChatLine("");
				        saveSettings(ud);
						return;
					}				
					
					// In CW mode, text without a leading slash also marks PTT clicked and sets the
					// transmitter to CW; every message is echoed with a CW: prefix and then sent.
					if (rx.getMode()  == CW)  {
						
						  // Message is a normal message if command does not start with "/" 
						if ( ! chatMessage.startsWith("/")) { 
							skin.setPttClicked(true);
							tx.setMode(CW);							
						}
						
						skin.addClusterLine( "CW: " + chatMessage ,ud.getText("TEXT_CWMESSAGE_COLOR"));
						tx.sendChatMessage(chatMessage);
						skin.setChatLine("");
						return;
					}
					
					// Plain chat in DSB goes to the server, and focus returns to the chat field.
					tx.sendChatMessage(chatMessage); 
					skin.setChatLine("");
					skin.setChatFocus();
				}
		    }
		
			// Server is full command
			if (cmd.getCmd().contains("SERVER_FULL")) {
				// A full server ends the session before the busy notice is shown.
				logout(ud);
				// Print the error message in the cluster
				skin.addClusterLine(ud.getText("TEXT_SERVER_BUSY") ,ud.getText("TEXT_SERVER_BUSY_COLOR"));
			}
			
			// Turn off
			if (cmd.getCmd().contains("POWER")) {
				// POWER_KNOB and POWER_OFF also pass this test; only a value containing OFF exits,
				// after logout has already saved settings.
				if (cmd.getValue().contains("OFF")) {
					logout(ud);
					System.exit(0);
				}
			}			
			
			// Turn off
			if (cmd.getCmd().contains("POWER_OFF")) {
				// Saves and exits without logging out first.
				saveSettings(ud);
				System.exit(0);
			}			
			
			// Turns the volume knob! 
			if (cmd.getCmd().contains("VOLUME_KNOB"))  if (ud.checkCredentials(AUTH_VOLUME,1,"VOLUME_KNOB")) {
				
				// Get the volume desired volume level
				int vol = Integer.parseInt(cmd.getValue());
				// A level is accepted only when the limit is set (not -1) and not exceeded.
				// Otherwise the receiver is set to a fixed fallback level and the MAX_VOLUME_LEVEL
				// alert is shown.
				int maxVol = ud.getCredential(MAX_VOLUME_LEVEL);
				if (vol <= maxVol && maxVol != -1) {
		            skin.showInfo(ud.getText("TEXT_VOLUME") + vol);
		            rx.setVolume(vol);
				} else {
					rx.setVolume(24);
					showErrorMessageBasedOnAlert(ud,"MAX_VOLUME_LEVEL");
				}
			}

			// Turns the mic knob!
			if (cmd.getCmd().contains("MIC_KNOB"))  if (ud.checkCredentials(AUTH_MIC,1,"MIC_KNOB")) {
								
				// Get the desired  level
				int mod = Integer.parseInt(cmd.getValue());
				// Same limit rule as the volume knob, with a fixed fallback mic level and the
				// MAX_MIC_LEVEL alert.
				int maxMod = ud.getCredential(MAX_MIC_LEVEL);
				if (mod<=maxMod  && maxMod != -1) {
		            skin.showInfo(ud.getText("TEXT_MIC_LEVEL") + mod);
		        	tx.setMicLevel(mod);			
				} else {
					tx.setMicLevel(3);
					showErrorMessageBasedOnAlert(ud,"MAX_MIC_LEVEL");
				}
			}
			
			// Turns the power knob! (Transmitter power)
			if (cmd.getCmd().contains("POWER_KNOB")) if (ud.checkCredentials(AUTH_POWER,1,"POWER_KNOB"))  {
				
				// Get the desired level
				int pwr = Integer.parseInt(cmd.getValue());
				// Same limit rule for transmit power, with a fixed fallback level and the
				// MAX_POWER_LEVEL alert.
				int maxPwr = ud.getCredential(MAX_POWER_LEVEL);
				if (pwr <= maxPwr && maxPwr != -1) {
		            skin.showInfo(ud.getText("TEXT_POWER_LEVEL") + pwr);
		        	tx.setPower(pwr);			
				}
				else {
					tx.setPower(4);
					showErrorMessageBasedOnAlert(ud,"MAX_POWER_LEVEL");
				}	
			}

			// General information message from a class to skin
			if (cmd.getCmd().contains("INFO")) {
				skin.showInfo(cmd.getValue());
			}
			
			// Used to increase frequency step by step
			if (cmd.getCmd().contains("CH_PLUS"))  if (ud.checkCredentials(AUTH_CH_PLUS,1,"CH_PLUS")) {
				
				// Get current frequency
				int qrg = rx.getQrg();
				int band = ud.getBand();
				// Memory mode (1) steps channels with wrap-around, e.g. with 9 channels slot 8
				// goes to 0. VFO mode steps 1000 and clamps to the band.
				int mode = skin.getVfoMemMode(); // 1=mem mode
				
				if (mode == 1) {
					int pos = skin.getMemPos();
					pos++;
					if (pos > skin.getMaxChannels()-1) pos = 0;
					skin.setMemPos(pos);
					getActiveMemoryAndSetQrgAndBand(ud);
				} else {
					// Increase the frequency step
					qrg +=  1000; 
				
					// Limit to band
					if (qrg < bandData[band].getLower())   qrg = bandData[band].getLower();
					if (qrg > bandData[band].getUpper())   qrg = bandData[band].getUpper();

					tx.setQrg(qrg);
					rx.setQrg(qrg);
					skin.setDisplayedFrequency(ud);
				}
			}

			// Used to decrease frequency step by step
			if (cmd.getCmd().contains("CH_MINUS"))  if (ud.checkCredentials(AUTH_CH_MINUS,1,"CH_MINUS")) {
				
				// Get current frequency
				int qrg = rx.getQrg();
				int band = ud.getBand();
				int mode = skin.getVfoMemMode(); // 1=mem mode
				
				if (mode == 1) {
					int pos = skin.getMemPos();
					pos--;
					// Stepping below slot 0 wraps to the last channel.
					if (pos < 0) pos = skin.getMaxChannels()-1;
					skin.setMemPos(pos);
					getActiveMemoryAndSetQrgAndBand(ud);
				} else {
					// Decrease the frequency step
					qrg -= 1000;
				
					// Limit to band
					if (qrg < bandData[band].getLower())   qrg = bandData[band].getLower();
					if (qrg > bandData[band].getUpper())   qrg = bandData[band].getUpper();

					tx.setQrg(qrg);
					rx.setQrg(qrg); 
					skin.setDisplayedFrequency(ud);
				}
			}
			
			// Credentials from server----------------------------
			if (cmd.getCmd().contains("CREDENTIALS"))  if (!ud.isLoggedIn()) {
				// Handled only while logged out: the credential set is copied from the receiver,
				// and startRadio completes the login.
				ud.setCredentials(rx.getCredentials());
				startRadio(ud);
			}
			
			// Band selector command----------------------------
			if (cmd.getCmd().contains("BAND_SELECTOR")) {
				
				// The value is the band index into the band table.
				int band = Integer.parseInt(cmd.getValue());
		
				// Only if allowed
				if (ud.checkCredentials(AUTH_RX_BAND,band,"BAND_PICKED")) {
					
					// With codec 1 only band 6 may be chosen; any other pick is reverted on the
					// skin and ends dispatch.
					if (ud.getCodec() == 1) 
						if (band != 6) {
							skin.restoreActiveBand(ud.getBand());
							return;
						}
					
					// Play a beep
					rx.beep();
					
					tx.setBand(band);
					ud.setBand(band);
					
					// Default is no SIM on journals
					if (band > 1) {
						// Bands above index 1 force SIM off on the transmitter and the skin
						// button.
						tx.setSimOff(0);
						skin.setSimOffButtonOnOff(false);
					}
					
					skin.setDisplayedFrequency(ud);
				}
				else
					skin.restoreActiveBand(ud.getBand());
			}			
			
		if (cmd.getCmd().contains("RELOAD_BUTTON"))  {
	        ud.getDefaultServer(3);
	        frontSkin.reload();
		}
			
		if (cmd.getCmd().contains("INITIATE_LOGOUT"))  {
			frontSkin.reload();
		}
			
		if (cmd.getCmd().contains("SAVE_SETTINGS"))  {
			saveSettings(ud);
		}
			
		if (cmd.getCmd().contains("REAL_LOGOUT"))  {
			logout(ud);
			// The front skin takes the main skin's position before the swap. Settings are then
			// saved with the main skin hidden, so saveSettings stores the front skin's position.
			frontSkin.setXYpos(mainSkin.getXpos(),mainSkin.getYpos());
			mainSkin.setVisible(false);
			mainSkin.removeActionSelector();
			frontSkin.setVisible(true);
			frontSkin.requestFocus();
			frontSkin.toFront();
			ud.getDefaultServer(3);
			saveSettings(ud);
		}
			
		if (cmd.getCmd().contains("NEW_LOGON"))  {

			// Set a server
			userData.setActiveServer(userData.getRandomServer());
			
		    // Mirror of REAL_LOGOUT: the main skin takes the front skin's position and is shown.
		    // REAL_LOGIN is queued, so the connection happens on a later tick.
		    mainSkin.setXYpos(frontSkin.getXpos(),frontSkin.getYpos());
		    mainSkin.setServerSelector(ud.getListOfActiveServers());
			mainSkin.setInfoTextCallsign(ud.getCallsign());
			mainSkin.setInfoTextQth(ud.getQth() + ", " + ud.getCountry() + " [" + ud.getIso2() + "]");
			mainSkin.setInfoTextSubInfo(ud.getSubText());
			mainSkin.resetCallsignColor();
			mainSkin.setVisible(true);
			frontSkin.setVisible(false);
			mainSkin.setChatFocus();
			
			startMessage(ud);
			handler.addCommand("REAL_LOGIN","ON");
		}

		if (cmd.getCmd().contains("SELECTOR_LOGIN"))  {
			// Clears the error lock so the next REAL_LOGIN may proceed, and closes the info page;
			// the return skips later branches.
			inhibitLogin = false;
			skin.closeInfoWebPage();
			skin.setChatFocus();
			return;
		}
		
		// Runs only when the value contains ON and no error lock is set.
		if (cmd.getCmd().contains("REAL_LOGIN")) if (cmd.getValue().contains("ON")) 
			   if (! inhibitLogin) {
				// Disconnect from server
				TCPConnection tc = ud.getTCPConnection();
				// Any old session is dropped and the state forced to logged out first, so login
				// takes its fresh-login path.
				tc.disconnect("Bye");
				tc.flushAll();
				
				// Defensive programming
				setSkinState(skin,false);
				skin.setCallsignStatus(false);
				ud.setLoggedIn(false);
				
				// Select codecs and audio devices
				if (! rx.selectCodec(ud.getCodec(),ud.getPlaybackDeviceID())) return;
				// If either side cannot open its codec on the chosen device, login stops here and
				// the skin stays disabled.
				if (! tx.selectCodec(ud.getCodec(),ud.getCaptureDeviceID())) return;

				skin.addClusterLine(ud.getText("TEXT_USING_PLAYBACK_DEVICE") + ud.getPlaybackDeviceID() ,ud.getText("TEXT_USING_PLAYBACK_DEVICE_COLOR"));
				skin.addClusterLine(ud.getText("TEXT_USING_CAPTURE_DEVICE") + ud.getCaptureDeviceID() ,ud.getText("TEXT_USING_CAPTURE_DEVICE_COLOR"));
				skin.addClusterLine(ud.getText("TEXT_CONNECTING_TO_SERVER") ,ud.getText("TEXT_SKIN_VERSION_COLOR"));
									
				// The inactivity counter restarts, and the timeout delay is read from the text
				// table, replacing the 60 set by restoreMainSettings.
				timeOut = 0;
				ud.setTimeoutDelay(Integer.parseInt(ud.getText("TIMEOUT_DELAY")));

				ud.setOldVersion("2.0.19");
				
				// Make sure frequency is set
				if (rx.getQrg() == 0) {
					// A receiver qrg of 0 is replaced by 55000 on both sides, the same default
					// restoreRadioSettings uses.
					tx.setQrg(55000);
					rx.setQrg(55000);
				}
										
				// Logon to server
				login(ud);
		}

		// Memory command - turns on memory mode
		if (cmd.getCmd().contains("MEMORY")) if (ud.checkCredentials(AUTH_MEMORY,1,"MEMORY")) {
			
				// ON saves the VFO state and loads the selected slot; OFF restores the saved VFO
				// band and qrg. The trailing else pairs with the credential check, so a refused
				// request forces the skin back to VFO mode.
				if (cmd.getValue().contains("ON")) {
					getActiveMemoryAndSetQrgAndBand(ud);
					skin.setVfoMemMode(1);
				}
				else {
					restoreVfoState(ud);
					skin.setVfoMemMode(0);
				}
		} else skin.setVfoMemMode(0);
							
			// Sim ON
			if (cmd.getCmd().contains("SIM_OFF")) if (ud.checkCredentials(AUTH_SIM,1,"SIM_OFF")) {
				
				// No sim on jornals
				if (ud.getBand()>1) { 
					// SIM off is refused above band index 1; the skin button is reset, and the
					// return ends dispatch.
					skin.showAlert(ud.getText("TEXT_SIM_OFF"));
					skin.setSimOffButtonOnOff(false);
					return;
				}
		
				if (cmd.getValue().contains("ON")) {
					skin.showInfo(ud.getText("TEXT_SET_SIM_OFF"));
					tx.setSimOff(1);
				} else {
					skin.showInfo(ud.getText("TEXT_SET_SIM_ON"));
					tx.setSimOff(0);
				}
		}  else skin.setSimOffButtonOnOff(false);
	
			// Filters
			if (cmd.getCmd().contains("FILTER")) {
				// Filter 1 is applied when the value contains ON, otherwise 0; a refused check
				// resets only the skin.
				int filt = 0;
				if (ud.checkCredentials(AUTH_FILTER,1,"FILTER")) {
					if (cmd.getValue().contains("ON")) filt = 1;
					skin.setFilter(filt);
					rx.setFilter(filt);
				} else skin.setFilter(0);
			}
			
			// Alerts
			if (cmd.getCmd().contains("ALERT")) {
				// Beeps, then shows the message that showErrorMessageBasedOnAlert picks for the
				// alert text.
				rx.beepAlert();
				showErrorMessageBasedOnAlert(ud,cmd.getValue());
			}	
			
			// Some technical data from Transmitter
			if (cmd.getCmd().contains("RX_MESSAGE")) {
				skin.showTech(cmd.getValue());
			}

			
			if (cmd.getCmd().contains("CLUSTER_FREQUENCY_SELECT"))  if (ud.checkCredentials(AUTH_DIRECT_CLUSTER_SETTING,1,"CLUSTER_FREQUENCY_SELECT")) {
				String nr = cmd.getValue();
				// The value is read as kHz and scaled to the absolute frequency, truncated to int,
				// e.g. 14250.5 becomes 14250500. validateQrgAndSetBand then switches band and qrg
				// if a permitted band holds it.
				double dir = Double.parseDouble(nr)*1000;
				nr = validateQrgAndSetBand(ud,(int)dir);
			}

			// Numbers received from keypad. OK button turns the VFO knob!
			if (cmd.getCmd().contains("KEYPAD")) {
				
				// In memory mode, a dashed value stores the current frequency into memory and
				// leaves keypad mode. ENTER takes the skin's direct input, and any other value is
				// only echoed to the display.
				rx.beep();
				
				// Get the current VFO frequency
				int qrg = rx.getQrg();
				int band = ud.getBand();
				int mode = skin.getVfoMemMode(); // 1=memmode
		
				// Get data from keypad
				String nr = cmd.getValue();

				// If in mem mode, ===> save the frequency and switch to mem mode
				if (mode == 1) if (nr.contains("-------")) {
					// The stored form is the band offset followed by the qrg, the same form
					// validateQrgAndSetBand returns.
					nr = bandData[band].getBandOffset() + skin.qrgFormatter(qrg);
					skin.storeInMemory(nr);
					skin.setKeyPadMode(false);
					return;
				}
				
				// Did we get an ENTER command?
				if (nr.contains("ENTER")) {
					
					// Get data from the skin state machine
					String direct = skin.getDirectInput();		
					
					// If in VFO mode ===> switch to VFO mode
					if (direct.contains("-------")) {
						nr = bandData[band].getBandOffset() + skin.qrgFormatter(qrg);
					} else {
					
						// Is it a 7 digit number?
					    int dir;	
					    
						// Seven digits are scaled by 10 and anything else by 1000, e.g. 1425000
						// and 14250 both give 14250000.
						if (direct.length()==7) {
							dir = Integer.parseInt(direct)*10;
						} else {
							dir = Integer.parseInt(direct)*1000;
						}
						// Check qrg 
						nr = validateQrgAndSetBand(ud,dir);
					}
					
					// Re-read because validateQrgAndSetBand may have moved the receiver to a new
					// band and qrg.
					qrg = rx.getQrg();
				}
				
			    // Set the display
				skin.setDirectInput(nr);

				// Set the desired QRG
				tx.setQrg(qrg);
				rx.setQrg(qrg); 
			}

/**********************************************************************************************************************/
/***** THINGS THAT DO NOT NEED PERMISSIONS  ***************************************************************************/
/**********************************************************************************************************************/
			// Message to cluster
			if (cmd.getCmd().contains("CLUSTER_MESSAGE") && chatMode)
				skin.addClusterLine(cmd.getValue(),ud.getText("TEXT_CLUSTER_MSG_COLOR"));			

			// PIM to cluster
			if (cmd.getCmd().contains("PRIVATE_MESSAGE") && ud.isLoggedIn() && chatMode) {
				// Private messages also need a login, and they beep.
				rx.beepAlert();
				skin.addClusterLine(cmd.getValue(),ud.getText("TEXT_PRIVATE_MSG_COLOR"));
			}			
			
			// Chat message to cluster
			if (cmd.getCmd().contains("CHAT_MESSAGE") && chatMode)
				skin.addClusterLine(cmd.getValue(),ud.getText("TEXT_CHAT_MSG_COLOR"));			
			
			// Info message to cluster
			if (cmd.getCmd().contains("INFO_MESSAGE") && chatMode)
				skin.addClusterLine(cmd.getValue(),"bold_blue");
			
			// Alert messages beep and show even with chat mode off.
			if (cmd.getCmd().contains("ALERT_MESSAGE")) {
				rx.beepAlert();

				// This message is shown regardless of chat mode
					skin.addClusterLine(cmd.getValue(),ud.getText("TEXT_ALERT_MSG_COLOR"));
			}
			// Server messages go through addClusterMessage instead of addClusterLine.
			if (cmd.getCmd().contains("SERVER_MESSAGE"))
					skin.addClusterMessage(cmd.getValue(),ud.getText("TEXT_SERVER_MSG_COLOR"));
			
			if (cmd.getCmd().contains("COMMAND_MESSAGE")) {
				// Only reload_settings is acted on; it reapplies the saved radio settings to the
				// running session.
				if (cmd.getValue().contains("reload_settings")) {
					restoreRadioSettings(ud);
					skin.addClusterMessage("SERVER: Settings restored\n",ud.getText("TEXT_ALERT_MSG_COLOR"));
				}
			}

			// User has been kicked
			if (cmd.getCmd().contains("KICKED")) {
				// A kicked user is logged out before the reason is shown.
				logout(ud);
				skin.addClusterLine(cmd.getValue(),ud.getText("TEXT_KICK_MSG_COLOR"));
				if (cmd.getValue().startsWith("WRONG PIN")) {
					
				}
			}
		}

		/**
		 * Undoes a memory recall by reapplying the band and qrg that
		 * getActiveMemoryAndSetQrgAndBand saved. SIM is forced off above band index 1, as on any
		 * band change.
		 */
		public void restoreVfoState(UserData ud) {

			Skin skin = ud.getSkin();
			Receiver rx =  ud.getReceiver();
			Transmitter tx = ud.getTransmitter();
						
			tx.setBand(ud.getOldBand());
			ud.setBand(ud.getOldBand());
			
			// Default is no SIM on journals
			if (ud.getOldBand() > 1) {
				tx.setSimOff(0);
				skin.setSimOffButtonOnOff(false);
			}
			
			// Adjust frequency on band change
			tx.setQrg(ud.getOldQrg());
			rx.setQrg(ud.getOldQrg());
			skin.setDisplayedFrequency(ud);

		}
		
		/**
		 * Saves the current VFO state for restoreVfoState, then loads the skin's selected memory
		 * slot. The stored string is parsed as a number and passed to validateQrgAndSetBand, which
		 * may switch band; its result string goes to the display, and the receiver's qrg is then
		 * copied to both sides.
		 */
		public void getActiveMemoryAndSetQrgAndBand(UserData ud) {

			Skin skin = ud.getSkin();
			Receiver rx =  ud.getReceiver();
			Transmitter tx = ud.getTransmitter();
						
			ud.setOldQrg(rx.getQrg());
			ud.setOldBand(ud.getBand());
			
			// Get mem position 
			int pos = skin.getMemPos();
			skin.setMemPos(pos);
			
			// Get data
			String nr = skin.getMemory(pos);
			// An empty or zero slot leaves the frequency unchanged, although the old VFO state has
			// already been saved.
			if (nr.length()==0) return;
			
			// Did we get the right data
			double q = Double.parseDouble(nr);
			if (q == 0) return;
			
			// Did we get a valid frequency
			nr = validateQrgAndSetBand(ud,(int)q);
			
			// Set the desired QRG
			int qrg = rx.getQrg();

			skin.setDirectInput(nr);
			
			tx.setQrg(qrg);
			rx.setQrg(qrg);

		}

		/**
		 * Maps an absolute frequency f to a band and an in-band qrg. Returns the band offset
		 * followed by the qrg for the band in effect; when no band matches or the band is refused,
		 * that is the unchanged current frequency.
		 */
		public String validateQrgAndSetBand(UserData ud,int f) {
		
			Receiver rx =  ud.getReceiver();
			Transmitter tx = ud.getTransmitter();
			BandData[] bandData = ud.getBandData();
			Skin skin = ud.getSkin();

			// Check if we have a band shift and set VFO accordingly
			// If no bandshift - check if valid freq and set VFO
			
			int band = ud.getBand();
			int qrg = rx.getQrg();
			String ret = "";

			// Check if inside band lower and upper limit
			int theBand = -1;
			// Each band spans lower+offset*100000 to upper+offset*100000, with both ends excluded,
			// and when ranges overlap the last matching band wins.
			for (int i = 0; i < BANDS; i++) {
				int theLow = bandData[i].getLower() + Integer.parseInt(bandData[i].getBandOffset()) * 100000;
				int theHigh = bandData[i].getUpper() + Integer.parseInt(bandData[i].getBandOffset()) * 100000;
			
				if (f > theLow && f < theHigh) {
					theBand = i;
				}
			}
			
			// If troubles return current QRG
			if (theBand != -1) {

				// Band allowed by user?
				if  (ud.checkCredentials(AUTH_RX_BAND,theBand,"BAND_PICKED")) {
					band = theBand;
					skin.setActiveBand(theBand);
					ud.setBand(theBand);
					// Default is no SIM on journals
					if (theBand > 1) {
						tx.setSimOff(0);
						skin.setSimOffButtonOnOff(false);
					}
					
					// Adjust frequency on band change
					// Removes the band base, e.g. offset 142 and f 14250000 give qrg 50000.
					qrg = f - Integer.parseInt(bandData[band].getBandOffset()) * 100000;

					rx.setQrg(qrg); 
					tx.setQrg(qrg);
				} 

			// Build string	
			ret = bandData[band].getBandOffset() + skin.qrgFormatter(qrg);

			} else {

				// Build string	
				ret = bandData[band].getBandOffset() + skin.qrgFormatter(qrg);
			}
			
			return ret;
		}
		
		// Messages from HamSphere
		public void startMessage(UserData ud) {
			
			// Prints the welcome, client version and skin version lines; used on a new logon and
			// when login finds a session already up.
			Skin skin = ud.getSkin();
			
			skin.addClusterLine( ud.getText("TEXT_WELCOME") ,ud.getText("TEXT_WELCOME_COLOR") );
			skin.addClusterLine( ud.getText("TEXT_CLIENT_VERSION") + getVersion() ,ud.getText("TEXT_CLIENT_VERSION_COLOR") );
			skin.addClusterLine( ud.getText("TEXT_SKIN_VERSION") + skin.getVersion() ,ud.getText("TEXT_SKIN_VERSION_COLOR") );
		}
		
		/**
		 * Disconnects with the text Off and waits one second; an interrupted wait is queued as
		 * error 9905.
		 */
		public void shutDown() {
			InputHandler handler = userData.getInputHandler();

			userData.getTCPConnection().disconnect("Off");

			try {
				Thread.sleep(1000);
			} catch (Exception e) {handler.addCommand("DEBUG_MESSAGE","9905",e.getMessage());}
		}

	/**
	 * Connects first if needed, using the active server, port and codec, and a failed connect ends
	 * the call. Then, when logged out, it sends the login through the transmitter and starts both
	 * audio objects; the session counts as logged in only once CREDENTIALS arrives and startRadio
	 * runs. If already logged in, it logs out instead and prints the welcome again.
	 */
	public void login(UserData ud) {

		
		TCPConnection tc = ud.getTCPConnection();
		Transmitter tx = ud.getTransmitter();
		Receiver rx = ud.getReceiver();
		Skin skin = ud.getSkin();


		// If not connected to server
		if (! tc.isConnected()) {

            // Set ID and port
		    tc.setIpPort(userData.getActiveServer(),TCP_PORT);

			// Receive damping and transmit boost are read from the text table as floats before
			// each new connection.
			rx.setDamper(Float.parseFloat(userData.getText("RX_DAMPER")));
			tx.setBoost(Float.parseFloat(userData.getText("TX_BOOST")));

			// Connect using the selected codec
			boolean status = tc.connect(ud.getCodec());
			
			if (! status) return;

		}
		
		// If not logged in to server
		if (! ud.isLoggedIn()) {

			skin.addClusterLine(ud.getText("TEXT_LOGGING_IN") + ud.getCallsign() + "..." ,ud.getText("TEXT_LOGGING_IN_COLOR"));

			// Login
			tx.login(ud);

			// Start receiver and transmitter
			rx.start();
			tx.start();
			
			// On first login - save settings
			if (firstLoggedIn) {
				// The first login of the run writes settings once.
				saveSettings(ud);
				firstLoggedIn = false;
			}
					
		} else {
		
				// Logout if already logged in
				logout(ud);
				startMessage(ud);
		}

	}

	// Initiate radio after logon credentials received
	public void startRadio(UserData ud) {

		// Marks the session logged in, switches the receiver on and enables the skin, then
		// reapplies the saved radio settings so the controls match them.
		Skin skin = ud.getSkin();
		Receiver rx =  ud.getReceiver();
		Transmitter tx =  ud.getTransmitter();
		
		skin.addClusterLine(ud.getText("TEXT_CREDENTIALS_RECEIVED") ,ud.getText("TEXT_CREDENTIALS_RECEIVED_COLOR"));

		// Reset client side callsign status
		skin.resetCallsignColor();
		
		// Status is set here
		ud.setLoggedIn(true);
		rx.setReceiveOn();
		setSkinState(skin, true);
		setSkinTexts(skin, ud);
		
		// Restore some settings
		restoreRadioSettings(ud);

		// Set correct band on skin
		if (Integer.parseInt(ud.getActStatus()) != 22 || Integer.parseInt(ud.getSubStatus()) != 0) {
			skin.setActiveBand(ud.getBand());
		}
		
		skin.setChatFocus();
		
		skin.setClusterVisible(true);
		
		skin.addClusterLine(ud.getText("TEXT_PIN_OK") + ud.getCallsign() + ud.getText("TEXT_LOGGED_IN") ,ud.getText("TEXT_PIN_OK_COLOR"));

		// Warns when the restored volume is 0.
		if (skin.getVolumeLevel() == 0) skin.showAlert(ud.getText("TEXT_VOLUME_OFF"));
				

}

	// Restore client  to a good logoff state after successful login. Call this to logout from server.
public void logout(UserData ud) {

	// Called from many branches whatever the session state: it marks the session logged out, mutes
	// the receiver, disables the skin, disconnects, clears the server version, destroys both audio
	// objects and saves settings. login starts the audio objects again.
	Skin skin = ud.getSkin();
	Receiver rx =  ud.getReceiver();
	Transmitter tx =  ud.getTransmitter();
	TCPConnection tc = ud.getTCPConnection();

	// Defensive programming
	ud.setLoggedIn(false);
	rx.setReceiveOff();
	setSkinState(skin,false);
	skin.setCallsignStatus(false);
	
	// Disconnect from server
	tc.disconnect("Bye");

	ud.setServerVersion(null);

	// Shut down class for this server
	rx.destroy();
	tx.destroy();
	
	// Save user data
	saveSettings(ud);

	return;
}

public String getVersion() {
	return DISPLAYED_VERSION;
}

/**
 * Sets every control label from the text table after credentials arrive, including the four
 * web-button labels.
 */
public void setSkinTexts(Skin skin, UserData ud) {
	skin.setLabelBandScopeText(ud.getText("TEXT_LABEL_BAND_SCOPE"));
	setWebButtonTexts(skin, ud);
	skin.setLabelVolumeText(ud.getText("TEXT_LABEL_VOLUME"));
	skin.setLabelPowerText(ud.getText("TEXT_LABEL_POWER"));
	skin.setLabelMicText(ud.getText("TEXT_LABEL_MIC_LEVEL"));
	skin.setButton11Text(ud.getText("TEXT_LABEL_CH_MINUS"));
	skin.setButton12Text(ud.getText("TEXT_LABEL_CH_PLUS"));
	skin.setButton21Text(ud.getText("TEXT_LABEL_VFO_MR"));
	skin.setButton22Text(ud.getText("TEXT_LABEL_FILTER"));
	skin.setButton31Text(ud.getText("TEXT_LABEL_VOX"));
	skin.setButton32Text(ud.getText("TEXT_LABEL_DSB_CW"));
	skin.setButton41Text(ud.getText("TEXT_LABEL_SIM"));
	skin.setButton42Text(ud.getText("TEXT_LABEL_AGC"));
	skin.setButton51Text(ud.getText("TEXT_LABEL_COMPR"));
	skin.setButton52Text(ud.getText("TEXT_LABEL_CODEC"));
	skin.setButton61Text(ud.getText("TEXT_LABEL_PTT"));
	skin.setButton62Text(ud.getText("TEXT_LABEL_LOGOUT"));
}

/**
 * Resets the four web-page button labels; processCommand then relabels the opened page's button to
 * close.
 */
public void setWebButtonTexts(Skin skin, UserData ud) {
	skin.setButtonClusterText(ud.getText("TEXT_LABEL_CLUSTER"));
	skin.setButtonHelpText(ud.getText("TEXT_LABEL_HELP"));
	skin.setButtonSubscriptionText(ud.getText("TEXT_LABEL_SUBSCRIPTION"));
	skin.setButtonSettingsText(ud.getText("TEXT_LABEL_SETTINGS"));
}

/**
 * Enables or disables every radio control at once: true after credentials arrive, false on logout
 * and before reconnecting.
 */
public void setSkinState(Skin skin, boolean state) {
	
	skin.setVolumeEnable(state);
	skin.setVfoEnable(state);
	skin.setSmeterEnable(state);
	skin.setFFTEnable(state);
	skin.setLCDEnable(state);
	skin.setPowerLevelEnable(state);
	skin.setMicLevelEnable(state);
	skin.setPTTEnable(state);
	skin.setSimOffButtonEnable(state);
	skin.setFilterOnOffButtonEnable(state);
	skin.setVoxButtonEnable(state);
	skin.setCodecButtonEnable(state);
	skin.setComprButtonEnable(state);
	skin.setChPlusButtonEnable(state);
	skin.setChMinusButtonEnable(state);
	skin.setAgcButtonEnable(state);
	skin.setVfoMemModeButtonEnable(state);
	skin.setDsbCwButtonEnable(state);
	skin.setBandEnable(state);
	
}

// Things to be reset on logon
public void restoreRadioSettings(UserData ud) {
	
	// Reapplies saved radio state to UserData, the transmitter, the receiver and the skin; it runs
	// in the constructor, in startRadio and on reload_settings. Nothing happens without saved
	// settings or a saved callsign. Missing keys take the defaults passed to getSetting, e.g. band
	// 7 and qrg 55000.
	Settings settings = ud.getSettings();
	Skin skin = ud.getSkin();
	FrontSkin frontSkin = ud.getFrontSkin();

	if (settings == null) return;
	if (settings.getSetting("CALLSIGN") == null) return;
	
	ud.setCodec(Integer.parseInt(settings.getSetting("CODEC",0))); // Always restore
	
	// Restore band and QRG 
	int band = Integer.parseInt(settings.getSetting("BAND",7));
	
	// Codec 1 pins the active band to 6, while the old band and the transmitter keep the saved
	// band.
	if (ud.getCodec() == 1) band = 6;
				
	ud.setBand(band);
	ud.setOldBand(Integer.parseInt(settings.getSetting("BAND", 7)));
	
	
	ud.getTransmitter().setQrg(Integer.parseInt(settings.getSetting("QRG",55000)));
	ud.getTransmitter().setBand(Integer.parseInt(settings.getSetting("BAND", 7)));
	ud.setOldQrg(Integer.parseInt(settings.getSetting("QRG",55000)));
	ud.getReceiver().setQrg(Integer.parseInt(settings.getSetting("QRG",55000)));
	if (ud.getReceiver().getQrg() == 0) ud.getReceiver().setQrg(55000); // For defensive programming - avoids nogo

	skin.setMemPos(Integer.parseInt(settings.getSetting("MEMCH",0)));
	skin.setVfoMemMode(Integer.parseInt(settings.getSetting("VFOMEM",0)));
	
    ud.getTransmitter().setAttack(Double.parseDouble(settings.getSetting("COMP_ATTACK",0.001)));
    ud.getTransmitter().setRelease(Double.parseDouble(settings.getSetting("COMP_RELEASE",0.001)));
    ud.getTransmitter().setThresh(Double.parseDouble(settings.getSetting("COMP_THRESH",1500)));
    ud.getTransmitter().setVoxGain(Double.parseDouble(settings.getSetting("VOX_GAIN",12)));
    ud.getTransmitter().setVoxDelay(Integer.parseInt(settings.getSetting("VOX_DELAY",1000)));

    // Mode: 1 = CW, otherwise DSB
    if (Integer.parseInt(settings.getSetting("MODE",0)) == CW) {
        // A saved mode of 1 restores CW with receiver filter 2; any other mode restores DSB with
        // the saved filter.
        skin.setCW();
        skin.setFilter(0);
        ud.getTransmitter().setMode(CW);
        ud.getReceiver().setMode(CW);
	    ud.getReceiver().setFilter(2);
    }
    else {
        skin.setDSB();
        skin.setFilter(Integer.parseInt(settings.getSetting("FILTER",0)));
        ud.getTransmitter().setMode(DSB);
        ud.getReceiver().setMode(DSB);
        ud.getReceiver().setFilter(Integer.parseInt(settings.getSetting("FILTER",0)));
    }

    ud.getTransmitter().setSimOff(Integer.parseInt(settings.getSetting("SIM",0)));

    // AGC is read as a float; a stored 0 is raised to 1.0 further down.
    ud.getReceiver().setAgc(Float.parseFloat(settings.getSetting("AGC",1)));
    
    ud.getTransmitter().setComp(Integer.parseInt(settings.getSetting("COMP",0)));
    
    if (Integer.parseInt(settings.getSetting("COMP",0))==1) skin.setComprButtonOnOff(true); 
    else skin.setComprButtonOnOff(false); 

    if (Integer.parseInt(settings.getSetting("CODEC",0)) == 1) skin.setCodecButtonOnOff(true); 
    else skin.setCodecButtonOnOff(false); 

    skin.setVolumeLevel(Integer.parseInt(settings.getSetting("VOLUME",6)));
    ud.getReceiver().setVolume(Integer.parseInt(settings.getSetting("VOLUME",6)));

    skin.setPowerLevel(Integer.parseInt(settings.getSetting("POWER",6)));
    ud.getTransmitter().setPower(Integer.parseInt(settings.getSetting("POWER",6)));
    
    skin.setMicLevel(Integer.parseInt(settings.getSetting("MIC",6))); 
    ud.getTransmitter().setMicLevel(Integer.parseInt(settings.getSetting("MIC",6)));
    
    ud.setPlaybackDeviceID(Integer.parseInt(settings.getSetting("PLAY",0)));
    ud.setCaptureDeviceID(Integer.parseInt(settings.getSetting("RECORD",0)));
    
    skin.setSmeterNeedleColor(Integer.parseInt(settings.getSetting("SMETER",0)));
    
    ud.setMixerCommand(settings.getSetting("MIXER_COMMAND"));
    
    if (ud.getReceiver().getAgc() == 0) {
    	ud.getReceiver().setAgc(1.0f); // To prevent volume shutoff at first install or if settings file destroyed
     }
    
    // Nine slots, MEMORY0 to MEMORY8, matching what saveSettings writes.
    skin.storeInMemory(settings.getSetting("MEMORY0"),0);
    skin.storeInMemory(settings.getSetting("MEMORY1"),1);
    skin.storeInMemory(settings.getSetting("MEMORY2"),2);
    skin.storeInMemory(settings.getSetting("MEMORY3"),3);
    skin.storeInMemory(settings.getSetting("MEMORY4"),4);
    skin.storeInMemory(settings.getSetting("MEMORY5"),5);
    skin.storeInMemory(settings.getSetting("MEMORY6"),6);
    skin.storeInMemory(settings.getSetting("MEMORY7"),7);
    skin.storeInMemory(settings.getSetting("MEMORY8"),8);
    
    skin.setDisplayedFrequency(ud);

    skin.restoreActiveBand(ud.getBand());
    
	}

/**
 * Loads the callsign, PIN and window position, and does nothing without saved settings or a saved
 * callsign. The timeout delay is set to 60 here and replaced from the text table at REAL_LOGIN.
 */
public void restoreMainSettings(UserData ud) {

    
	Settings settings = ud.getSettings();
	Skin skin = ud.getSkin();
	FrontSkin frontSkin = ud.getFrontSkin();

	if (settings == null) return;
	if (settings.getSetting("CALLSIGN") == null) return;
	
    ud.setCallsign(settings.getSetting("CALLSIGN",""));
    ud.setPin(settings.getSetting("PASSWORD",""));
    ud.setTimeoutDelay(60);
    
	float x = Float.parseFloat(settings.getSetting("XPOS",300)); 
	float y = Float.parseFloat(settings.getSetting("YPOS",300));

	//Safety - restore to startup position if screen coords out of range 
    
    int xx = 200;
    int yy = 200;
    
    // Coordinates outside the open range 0 to 2000 fall back to 200, e.g. x 2500 becomes 200 while
    // 300 stays 300.
    if (x > 0 && x < 2000) xx = (int)x;
    if (y > 0 && y < 2000) yy = (int)y;
    
	skin.setXYpos(xx,yy);
    frontSkin.setXYpos(xx,yy);

	}
	
/**
 * Writes the full session state back and commits. It is skipped when there are no settings or the
 * callsign is empty, so nothing is written before a callsign exists. Callers include logout, first
 * login, device and codec changes, CW memory edits, REAL_LOGOUT and power off.
 */
public void saveSettings(UserData ud) {

	Settings settings = ud.getSettings();
	Skin skin = ud.getSkin();
	if (settings == null) return;
	if (ud.getCallsign().length()==0) return;
	
	settings.setSetting("CALLSIGN",ud.getCallsign());
    settings.setSetting("PASSWORD",ud.getPin());

    settings.setSetting("BAND",String.valueOf(ud.getBand()));
    
    settings.setSetting("QRG",String.valueOf(ud.getReceiver().getQrg()));
    
    settings.setSetting("VFOMEM",String.valueOf(skin.getVfoMemMode()));
	settings.setSetting("MEMCH",String.valueOf(ud.getSkin().getMemPos()));
	
	settings.setSetting("FILTER",String.valueOf(ud.getReceiver().getFilter()));
	
    settings.setSetting("COMP_ATTACK",String.valueOf(ud.getTransmitter().getAttack()));
    settings.setSetting("COMP_RELEASE",String.valueOf(ud.getTransmitter().getRelease()));
    settings.setSetting("COMP_THRESH",String.valueOf(ud.getTransmitter().getThresh()));
    settings.setSetting("VOX_GAIN",String.valueOf(ud.getTransmitter().getVoxGain()));
    settings.setSetting("VOX_DELAY",String.valueOf(ud.getTransmitter().getVoxDelay()));
    
    settings.setSetting("MODE",String.valueOf(ud.getReceiver().getMode()));
    
    settings.setSetting("SIM",String.valueOf(ud.getTransmitter().getSimOff()));
    settings.setSetting("AGC",String.valueOf(ud.getReceiver().getAgc()));
    
    settings.setSetting("COMP",String.valueOf(ud.getTransmitter().getComp()));
    
    settings.setSetting("CODEC",String.valueOf(ud.getCodec()));
    
    settings.setSetting("VOLUME",String.valueOf(skin.getVolumeLevel()));
    
    settings.setSetting("POWER",String.valueOf(skin.getPowerLevel()));
    
    settings.setSetting("MIC",String.valueOf(skin.getMicLevel())); 
    
    settings.setSetting("PLAY",String.valueOf(ud.getPlaybackDeviceID()));
    settings.setSetting("RECORD",String.valueOf(ud.getCaptureDeviceID()));
    
    settings.setSetting("SMETER",String.valueOf(skin.getSmeterNeedleColor()));
    
    // LAST_ERROR holds whatever was set since the previous save; it is cleared after the commit.
    settings.setSetting("LAST_ERROR",String.valueOf(userData.getLastError()));

    // With the main skin shown, its own position is stored. Otherwise the front skin's position is
    // stored, provided the main skin's coordinates lie inside the open range 0 to 2000.
    if (skin.isVisible()) {
		int x = skin.getXpos();
		int y = skin.getYpos();
		if (x > 0 && x < 2000 && y > 0 && y < 2000) {
			settings.setSetting("XPOS",String.valueOf(skin.getXpos()));
	    	settings.setSetting("YPOS",String.valueOf(skin.getYpos()));
			}
    	} else {
    		int x = skin.getXpos();
    		int y = skin.getYpos();
    		if (x > 0 && x < 2000 && y > 0 && y < 2000) {
    			settings.setSetting("XPOS",String.valueOf(frontSkin.getXpos()));
    	    	settings.setSetting("YPOS",String.valueOf(frontSkin.getYpos()));
    	}
    }
	
    settings.setSetting("MEMORY0",String.valueOf(skin.getMemory(0)));
    settings.setSetting("MEMORY1",String.valueOf(skin.getMemory(1)));
    settings.setSetting("MEMORY2",String.valueOf(skin.getMemory(2)));
    settings.setSetting("MEMORY3",String.valueOf(skin.getMemory(3)));
    settings.setSetting("MEMORY4",String.valueOf(skin.getMemory(4)));
    settings.setSetting("MEMORY5",String.valueOf(skin.getMemory(5)));
    settings.setSetting("MEMORY6",String.valueOf(skin.getMemory(6)));
    settings.setSetting("MEMORY7",String.valueOf(skin.getMemory(7)));
    settings.setSetting("MEMORY8",String.valueOf(skin.getMemory(8)));
    
    // Server list
    settings.setSetting("SERVER1",String.valueOf(ud.getServers().get("SERVER1")));
    settings.setSetting("SERVER2",String.valueOf(ud.getServers().get("SERVER2")));
    settings.setSetting("SERVER3",String.valueOf(ud.getServers().get("SERVER3")));
    settings.setSetting("SERVER4",String.valueOf(ud.getServers().get("SERVER4")));
    settings.setSetting("SERVER5",String.valueOf(ud.getServers().get("SERVER5")));
    settings.setSetting("SERVER6",String.valueOf(ud.getServers().get("SERVER6")));
    settings.setSetting("SERVER7",String.valueOf(ud.getServers().get("SERVER7")));
    settings.setSetting("SERVER8",String.valueOf(ud.getServers().get("SERVER8")));
    settings.setSetting("SERVER9",String.valueOf(ud.getServers().get("SERVER9")));
    settings.setSetting("SERVER10",String.valueOf(ud.getServers().get("SERVER10")));
    
    // Mixer command
    settings.setSetting("MIXER_COMMAND",String.valueOf(ud.getMixerCommand()));
       
     //Transmitter boost
    if (ud.getTransmitter().getBoostStatus()) settings.setSetting("TX_BOOST","1");
    else settings.setSetting("TX_BOOST","0"); 
    
    // All values above are collected with setSetting first, and written in one commit here.
    settings.commit();
    
    ud.setLastError(""); // Clear last error
    
    }

	// Take the credential check alert from server and display a message to user based on that
public void showErrorMessageBasedOnAlert(UserData ud, String alert) {

	// Logged-out users see only a login prompt. Otherwise the first alert name found in the text
	// picks the message, so earlier tests take priority. Many branches also queue a
	// PRIVATE_MESSAGE with an upgrade note, which shows in the cluster while chat mode is on. An
	// alert that matches no name is shown as it is.
	Skin skin = ud.getSkin();
	InputHandler handler = ud.getInputHandler();
	BandData[] bandData = ud.getBandData();
	
	if (! ud.isLoggedIn()) {
		skin.showAlert(ud.getText("TEXT_PLEASE_LOGIN"));
		return;
	}

	// In case of no match - just write the alert
	if (alert.contains("CLUSTER_FREQUENCY_SELECT")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_CLUSTER_JUMP"),ud));
	}  else if (alert.contains("DSB_CW_BUTTON")) {
		skin.showAlert(directMessage(ud.getText("TEXT_CW_AVAILABLE"))); 
		handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_CW"),ud));
	} else if (alert.contains("MAX_POWER_LEVEL")) {
		skin.showAlert(directMessage(ud.getText("TEXT_MAX_POWER")));
	}else if (alert.contains("MAX_MIC_LEVEL")) {
		skin.showAlert(directMessage(ud.getText("TEXT_MAX_MIC_LEVEL")));
	} else if (alert.contains("AGC_BUTTON")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_AGC"),ud));
		handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_AGC"),ud));
	} else if (alert.contains("MAX_VOLUME_LEVEL")) {
		skin.showAlert(directMessage(ud.getText("TEXT_MAX_VOLUME")));
	} else if (alert.contains("FFT_QRG_CHANGE")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_BANDSCOPE_JUMP"),ud));
		handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_FREQUENCY_JUMP"),ud));
	} else if (alert.contains("TRANSMIT_BAND")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_TX_ON") + bandData[ud.getBand()].getName(),ud));
		handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_TX_ON") + bandData[ud.getBand()].getName(),ud));
	} else if (alert.contains("BAND_PICKED")) {
		skin.showAlert(directMessage(ud.getText("TEXT_BAND_FOR_SUBSCRIBERS")));
		handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_BAND_SELECTOR"),ud));
	} else if (alert.contains("BAND_SELECTOR")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_BAND_SELECTOR"),ud));
		handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_BAND_SELECTOR"),ud));
	} else if (alert.contains("VOLUME_KNOB")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_VOLUME_LEVEL_INFO"),ud));
	} else if (alert.contains("MIC_KNOB")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_MIC_LEVEL_INFO"),ud));
	} else if (alert.contains("POWER_KNOB")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_POWER_LEVEL_INFO"),ud));
	} else if (alert.contains("SIM_OFF")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_NO_SIM_MODE"),ud));
		handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_NO_SIM_MODE"),ud));
	} else if (alert.contains("PTT_BUTTON")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_TRANSMITTER"),ud));
		handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_TRANSMITTER"),ud));
	} else if (alert.contains("RELIABLE")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_RELIABLE_AUDIO"),ud));
		handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_RELIABLE_AUDIO"),ud));
	} else if (alert.contains("MONITOR")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_MONITOR"),ud));
		handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_MONITOR"),ud));
	} else if (alert.contains("FILTER")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_FILTERS"),ud));
		handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_FILTERS"),ud));
	} else if (alert.contains("CH_PLUS")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_STEP_BUTTONS"),ud));
		handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_STEP_BUTTONS"),ud));
	} else if (alert.contains("CH_MINUS")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_STEP_BUTTONS"),ud));
		handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_STEP_BUTTONS"),ud));
	} else if (alert.contains("CHATBUTTON")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_CHAT"),ud));
		handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_CHAT"),ud));
	} else if (alert.contains("MONITOR")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_MONITOR"),ud));
		handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_MONITOR"),ud));
	} else if (alert.contains("MEMORY")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_MEMORY_MODE"),ud));
		handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_MEMORY_MODE"),ud));
	} else if (alert.contains("VFOKNOB")) {
		skin.showAlert(accountMessage(ud.getText("TEXT_VFO"),ud));
		
			
	} else skin.showAlert(alert);
	
}	
	
/**
 * Queues the more-features text as a private message for the cluster.
 */
public void moreFeatures(InputHandler handler, UserData ud) {
	handler.addCommand("PRIVATE_MESSAGE",ud.getText("TEXT_MORE_FEATURES"));
}

/**
 * Builds a newline, then the module text, then the upgrade text.
 */
public String upgradeMessage(String module, UserData ud) {
	return "\n" + module + ud.getText("TEXT_UPGRADE_MSG");
}

/**
 * Appends the subscribers-only text to the module text.
 */
public String accountMessage(String module, UserData ud) {
	return module + ud.getText("TEXT_AVAILABLE_TO_SUBSCRIBERS_ONLY");
}

/**
 * Returns the text unchanged, for alerts that need no suffix.
 */
public String directMessage(String module) {
	return module;
}

/**
 * Runs the saved mixer command through cmd.exe start only when the OS name contains win. On other
 * systems it does nothing and still returns true; only an IOException from exec gives false.
 */
public boolean showMixer() {
	String os = System.getProperty("os.name").toLowerCase();
	Runtime rt = Runtime.getRuntime();
	try {
	
		// Only supported on Windows
		if (os.indexOf("win") >= 0) {
			rt.exec(new String[]{"cmd.exe","/C","start",userData.getMixerCommand()});
			}
	         
	    } catch (IOException e) {
	            return false;
	        }

	return true;
}

/* Generates a sine tone sampled at 8 kHz */
public static double[] note(double hz, double duration, double amplitude) {
    // One sample per 1/8000 s, plus one so both ends are included; e.g. 1000 Hz for 0.1 s gives
    // 801 samples, 8 per cycle, each scaled by amplitude.
    int N = (int) (8000.0 * duration);
    double[] a = new double[N+1];
    for (int i = 0; i <= N; i++) {
        a[i] = amplitude * Math.sin(2 * Math.PI * i * hz / 8000.0);
    }
    return a;
}

/**
 * Delegates to UserData, which holds the server that NEW_LOGON picked.
 */
public String getActiveServer() {
	// Get active server
	return userData.getActiveServer();

		
}


}
