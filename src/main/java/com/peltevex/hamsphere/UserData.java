/*
 * Holds the client's session state in one shared object: the user's profile, login flag and
 * credential bytes, version strings, audio device and band choices, CW memory slots, server lists
 * and UI texts. It also keeps references to the receiver, transmitter, input handler, TCP
 * connection and skins that other classes register through the add methods. XMLReadLoginData fills
 * the profile, server names and texts from the login answer. Credential checks read the byte array
 * and report refusals through the registered input handler. A server is chosen either by probing
 * fixed hosts or at random from the server-name map, and a persistent unique ID is kept in the
 * user preferences.
 */
package com.peltevex.hamsphere;

import com.peltevex.hamsphere.skins.kelly.FrontSkin;
import com.peltevex.hamsphere.skins.kelly.Skin;

import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.prefs.Preferences;

public class UserData {
	private String callsign;
	private String pin;
	private String md5password;
	private String subText;
	private String oldVersion;
	private String version;
	private String displayedVersion;
	private String serverVersion;
	/**
	 * Starting host; getDefaultServer(3) replaces it with the first probed host that answers, and
	 * other calls return it unchanged.
	 */
	private String defaultServer = "server2.shortwave.example";
	/**
	 * When this is 1, setBand only accepts band 6.
	 */
	private int codec = 0;
	private boolean loggedIn;
	/**
	 * Read as key/value pairs starting at index 1: a key at each odd index, its value at the next
	 * index. Index 0 is never read by the lookups here.
	 */
	private byte[] credentials;
	private String name;
	private String country;
	private String iso2;
	private String qth;
	private String substatus;
	private String actstatus;
	private String mixerCommand;
	private int timeOutDelay;
	private Preferences prefs;
	private String lastError;
	private Settings settings;
	private Receiver rx;
	private Transmitter tx;
	private InputHandler handler;
	private TCPConnection tc;
	private int band;
	private int playbackDeviceID = 0;
	private int captureDeviceID = 0;
	private String activeServer;
	private Skin skin;
	private Map<String, String> textMap;
	private FrontSkin frontSkin;
	/**
	 * Filled only through setServers and read by getServerNameByHostName, while the login parser
	 * fills serverNames instead.
	 */
	private Map<String, String> serverMap = new HashMap<String, String>();
	private Map<String, String> serverNames = new HashMap<String, String>();
	protected int oldQrg;
	protected int oldBand;
	private String uniqueID;

	public UserData() {
		callsign = "";
		pin = "";
		// An odd length keeps i + 1 in range during the pair scans: with 255 bytes the last pair
		// read is at indexes 253 and 254.
		credentials = new byte[255];
		/* Reuse the unique ID stored in the user preferences, or create and store a new one */
		UniqueID uid = new UniqueID();
		// Reads the key "HAMSPHERE"; when nothing is stored, the default "uuid" comes back.
		String u = getPreference("HAMSPHERE", "uuid");

		// A stored ID is an MD5 hex string, and hex digits cannot spell "uuid", so only the
		// returned default takes the else branch.
		if (u.indexOf("uuid") == -1) {
			uniqueID = u;
		} else {
			// Adding the current time in milliseconds makes each generated ID differ from an
			// earlier one on the same machine; the result is 32 hex characters.
			uniqueID = MD5(uid.getUniqueID() + System.currentTimeMillis());
			setPreference("HAMSPHERE", uniqueID);
		}
		utility = new Utility();
	}

	public void addReceiver(Receiver rx) {
		this.rx = rx;
	}

	public Receiver getReceiver() {
		return rx;
	}

	public void addTransmitter(Transmitter tx) {
		this.tx = tx;
	}

	public Transmitter getTransmitter() {
		return tx;
	}

	public void addInputHandler(InputHandler handler) {
		this.handler = handler;
	}

	public InputHandler getInputHandler() {
		return handler;
	}

	public void addSkin(Skin skin) {
		this.skin = skin;
	}

	public void addFrontSkin(FrontSkin frontSkin) {
		this.frontSkin = frontSkin;
	}

	private BandData[] bandData;

	public BandData[] getBandData() {
		return bandData;
	}

	public void setBandData(BandData[] bandData) {
		this.bandData = bandData;
	}

	public Skin getSkin() {
		return skin;
	}

	public FrontSkin getFrontSkin() {
		return frontSkin;
	}

	public void addTCPConnection(TCPConnection tc) {
		this.tc = tc;
	}

	public TCPConnection getTCPConnection() {
		return tc;
	}

	public void setBand(int band) {
		// Example: with codec 1, setBand(3) leaves the band unchanged and setBand(6) sets it; with
		// any other codec every value is stored.
		if(codec != 1 || band == 6)
			this.band = band;
	}

	public void setPlaybackDeviceID(int id) {
		this.playbackDeviceID = id;
	}

	public void setCaptureDeviceID(int id) {
		this.captureDeviceID = id;
	}

	public int getBand() {
		return band;
	}

	public String getVersion() {
		return version;
	}

	public String getDisplayedVersion() {
		return displayedVersion;
	}

	public String getOldVersion() {
		return oldVersion;
	}

	public String getCallsign() {
		return callsign;
	}

	public String getPin() {
		return pin;
	}

	public void setTexts(Map<String, String> map) {
		this.textMap = map;
	}

	public Map<String, String> getTexts() {
		return textMap;
	}

	public String getServerNameByHostName(String hostname) {
		return serverMap.get(hostname);
	}

	public Map<String, String> getServers() {
		return serverMap;
	}

	public void setServers(Map<String, String> map) {
		serverMap = map;
	}

	public void setServerNames(Map<String, String> map) {
		serverNames = map;
	}

	public Map<String, String> getServerNames() {
		return serverNames;
	}

	public String getServerName(String server) {
		return serverNames.get(server);
	}

	/**
	 * Without a text map this returns "", but with a map an unknown key returns null, so callers
	 * can receive either.
	 */
	public String getText(String key) {
		if (textMap != null) {
			return textMap.get(key);
		} else {
			return "";
		}
	}

	public int getCaptureDeviceID() {
		return captureDeviceID;
	}

	public int getPlaybackDeviceID() {
		return playbackDeviceID;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public byte[] getCredentials() {
		return credentials;
	}

	/**
	 * Returns the value of the first pair whose key equals cred, or -1 if no key matches. Example:
	 * bytes 5 and 2 at indexes 1 and 2 make getCredential(5) return 2. Bytes are compared as
	 * signed values, so a cred above 127 never matches.
	 */
	public byte getCredential(int cred) {
		byte ret = -1;

		for (int i = 1; i < credentials.length; i += 2) {
			if (credentials[i] == cred) {
				ret = credentials[i + 1];
				break;
			}
		}
		return ret;
	}

	public void setSubText(String subText) {
		this.subText = subText;
	}

	public String getSubText() {
		return subText;
	}

	public void setMd5Password(String pwd) {
		md5password = pwd;
	}

	public String getMd5Password() {
		return md5password;
	}

	public void setCallsign(String callsign) {
		this.callsign = callsign;
	}

	public void setCredentials(byte[] cred) {
		this.credentials = cred;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setDisplayedVersion(String version) {
		this.displayedVersion = version;
	}

	public void setOldVersion(String version) {
		this.oldVersion = version;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setLoggedIn(boolean status) {
		this.loggedIn = status;
	}

	/**
	 * Unlike getCredential, this keeps scanning after a key match with the wrong value, so a later
	 * pair with the same key and the wanted value still grants access.
	 */
	public boolean getAuthorized(int cred, int val) {
		boolean ret = false;

		for (int i = 1; i < credentials.length; i += 2) {
			if (credentials[i] == cred) {
				if (credentials[i + 1] == val) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * A refusal, whether the user is logged out or lacks the credential, queues an "ALERT" command
	 * carrying the module name on the input handler, so addInputHandler must have been called
	 * first.
	 */
	public boolean checkCredentials(int credential, int value, String module) {
		boolean ret = false;

		if (isLoggedIn()) {
			if (getAuthorized(credential, value)) {
				ret = true;
			} else {
				handler.addCommand("ALERT", module);
			}
		} else {
			handler.addCommand("ALERT", module);
		}
		return ret;
	}

	/**
	 * MAX_MEMORY is a compile-time constant, so it can be used here before its declaration. Valid
	 * positions are 0 to 7, and any other position throws ArrayIndexOutOfBoundsException.
	 */
	protected String[] cwMemory = new String[MAX_MEMORY];
	static final int MAX_MEMORY = 8;

	public String getCwMemory(int pos) {
		return cwMemory[pos];
	}

	public void storeInCwMemory(String qrg, int pos) {
		cwMemory[pos] = qrg;
	}

	public String getActiveServer() {
		return activeServer;
	}

	public void setActiveServer(String activeServer) {
		this.activeServer = activeServer;
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * characters, or null if the MD5 algorithm is unavailable.
	 */
	public String MD5(String md5) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			byte[] array = md.digest(md5.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing 0x100 forces three hex digits and the substring keeps the last two, which
				// keeps leading zeros: byte 0x0A gives "10a", and "0a" is kept.
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
		}
		return null;
	}

	/**
	 * Only where == 3 probes hosts, in a fixed order, and keeps the first that accepts a
	 * connection on port 80. Each probe blocks until the connection succeeds or fails. If none
	 * answers, the previous default remains.
	 */
	public String getDefaultServer(int where) {
		boolean found = false;

		if (where == 3) {
			/* Use the first of these servers that accepts a connection on port 80 */
			if (!found && isPortOpen("www.shortwave.example", 80)) {
				defaultServer = "www.shortwave.example";
				found = true;
			}
			if (!found && isPortOpen("server3.shortwave.example", 80)) {
				if (!found) {
					defaultServer = "server3.shortwave.example";
					found = true;
				}
			}
			if (!found && isPortOpen("server1.shortwave.example", 80)) {
				if (!found) {
					defaultServer = "server1.shortwave.example";
					found = true;
				}
			}
		}
		// The active server follows the result on every call, whether or not a probe ran.
		activeServer = defaultServer;
		return defaultServer;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public Settings getSettings() {
		return settings;
	}

	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	public String getName() {
		return name;
	}

	public Utility getUtility() {
		return utility;
	}

	private Utility utility;

	public String getQth() {
		return qth;
	}

	public String getCountry() {
		return country;
	}

	public String getIso2() {
		return iso2;
	}

	public String getSubStatus() {
		return substatus;
	}

	public String getActStatus() {
		return actstatus;
	}

	public void setServerVersion(String version) {
		this.serverVersion = version;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setTimeoutDelay(int delay) {
		this.timeOutDelay = delay;
	}

	public int getTimeoutDelay() {
		return timeOutDelay;
	}

	public String getLastError() {
		return lastError;
	}

	public void setIso2(String iso2) {
		this.iso2 = iso2;
	}

	public void setOldQrg(int qrg) {
		this.oldQrg = qrg;
	}

	public void setLastError(String error) {
		this.lastError = error;
	}

	public void setOldBand(int band) {
		this.oldBand = band;
	}

	public int getOldQrg() {
		return oldQrg;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public int getOldBand() {
		return oldBand;
	}

	public void setQth(String qth) {
		this.qth = qth;
	}

	public String getMixerCommand() {
		return mixerCommand;
	}

	public void setMixerCommand(String mixerCommand) {
		this.mixerCommand = mixerCommand;
	}

	public void setSubStatus(String substatus) {
		this.substatus = substatus;
	}

	public void setActStatus(String actstatus) {
		this.actstatus = actstatus;
	}

	/**
	 * Picks a hostname key from the server-name map at random, counting through the entries in the
	 * map's iteration order. The random generator is seeded with the current time.
	 */
	public String getRandomServer() {
		int i = 1;
		Map<String, String> serverMap = getServerNames();
		Iterator<Map.Entry<String, String>> it = serverMap.entrySet().iterator();

		Random rnd = new Random(System.currentTimeMillis());
		int size = serverMap.size();
		// random lies in 1..size, and i counts entries from 1, so exactly one entry matches. An
		// empty map makes nextInt(0) throw IllegalArgumentException instead of returning "".
		int random = rnd.nextInt(size) + 1;

		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			String as = pairs.getKey();
			if (random == i++)
				return as;
		}
		return "";
	}

	/**
	 * The first row is a three-element header holding the select-server text and two empty
	 * strings. Each following row has two elements, display name then hostname, taken from the
	 * server-name map in its iteration order.
	 */
	public ArrayList<String[]> getListOfActiveServers() {
		ArrayList<String[]> servers = new ArrayList<String[]>();
		String[] as;

		as = new String[3];
		as[0] = getText("TEXT_SELECT_SERVER");
		as[1] = "";
		as[2] = "";

		servers.add(as);

		Map<String, String> serverMap = getServerNames();
		Iterator<Map.Entry<String, String>> it = serverMap.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			String[] as2 = new String[2];

			as2[0] = pairs.getValue();
			as2[1] = pairs.getKey();

			servers.add(as2);
		}
		return servers;
	}

	/**
	 * The second argument is the default returned when the key is absent from this package's user
	 * preference node.
	 */
	public String getPreference(String key, String value) {
		prefs = Preferences.userNodeForPackage(getClass());
		return prefs.get(key, value);
	}

	public void setPreference(String key, String value) {
		prefs = Preferences.userNodeForPackage(getClass());
		prefs.put(key, value);
	}

	public void setCodec(int state) {
		codec = state;
	}

	public int getCodec() {
		return codec;
	}

	/**
	 * Connects and closes at once. Any exception, such as an unknown host or a refused connection,
	 * yields false.
	 */
	public boolean isPortOpen(String ip, int port) {
		boolean ret = false;

		try {
			Socket ServerSok = new Socket(ip, port);
			ServerSok.close();
			ret = true;
		} catch (Exception e) {
			ret = false;
		}

		return ret;
	}
}
