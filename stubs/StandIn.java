/*
 * STAND-IN, not part of the product: a small replacement for the web service (HTTP, port 80) and
 * the radio server (TCP, port 8010) that the client talks to, which cannot be had here. Plain Java
 * with the JDK alone; run it with `java stubs/StandIn.java` from the project root (as root, for
 * port 80). Accounts and their rights come from stubs/accounts.txt, the client's texts from
 * stubs/texts.txt; settings are kept per id in memory while it runs. The radio side speaks the
 * packet layout of the client's Tx/Rx codecs: it checks logins, keeps each station's band, qrg,
 * mode, PTT and visibility, relays chat, relays audio between stations on the same band and qrg,
 * sends silence otherwise, and sends each station every second the spectrum peaks of the
 * stations transmitting on its band (none, when no station does).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandIn {

	static final String HOST = "www.shortwave.example";
	static final String ACCEPTED_VERSIONS = "3.0.2.5 3.0.2.6";
	static final String[] SERVERS = { "server1.shortwave.example", "server2.shortwave.example", "server3.shortwave.example" };
	/* Band offsets of the client's band table, in units of 100 kHz */
	static final int[] BAND_OFFSET = { 501, 284, 275, 213, 181, 142, 101, 70, 53, 37, 18, 62 };
	/* The client's credential keys (the AUTH_* and MAX_* constants of its main class) */
	static final String[] RIGHT_NAMES = { "", "SPARE1", "PASSWORD", "MAX_MIC_LEVEL", "MAX_POWER_LEVEL", "AUTH_RX_BAND",
			"AUTH_TX_BAND", "AUTH_SIM", "AUTH_AGC", "AUTH_RAUDIO", "AUTH_MODE_CW", "AUTH_MODE_DSB", "AUTH_VFO", "AUTH_MEMORY",
			"AUTH_FILTER", "SPARE3", "AUTH_CH_PLUS", "AUTH_CH_MINUS", "AUTH_CHAT", "AUTH_DIRECT_CLUSTER_SETTING", "AUTH_S_METER",
			"AUTH_LCD", "AUTH_FFT", "AUTH_FFT_QRG_CHANGE", "MAX_VOLUME_LEVEL", "AUTH_VOLUME", "AUTH_MIC", "AUTH_POWER", "AUTH_MONITOR" };

	/* A Speex narrowband frame (mode 4, 28 bytes) that decodes to silence. 28 zero bytes decode to
	   silence only before any sound: after it, the decoder turns them into noise at the last level. */
	static final byte[] SPEEX_SILENCE = new java.math.BigInteger("269d6600001b366cd9b0001b366cd9b0001b366cd9b0001b366cd9b0", 16).toByteArray();
	static final Map<String, Account> accounts = new LinkedHashMap<>();
	static final Properties texts = new Properties();
	static final Map<String, String> settingsById = new ConcurrentHashMap<>();
	static final List<Station> stations = new CopyOnWriteArrayList<>();

	static class Account {
		String callsign, password, name, qth, country, iso2, subtext, substatus, actstatus;
		List<Integer> rights = new ArrayList<>();
	}

	public static void main(String[] args) throws Exception {
		Path dir = Path.of(args.length > 0 ? args[0] : "stubs");
		int httpPort = Integer.parseInt(System.getProperty("http.port", "80"));
		int radioPort = Integer.parseInt(System.getProperty("radio.port", "8010"));
		loadAccounts(dir.resolve("accounts.txt"));
		try (var r = Files.newBufferedReader(dir.resolve("texts.txt"), StandardCharsets.UTF_8)) {
			texts.load(r);
		}

		HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 50);
		http.createContext("/", StandIn::web);
		http.start();

		ServerSocket radio = new ServerSocket(radioPort);
		Thread spectrum = new Thread(StandIn::spectrumLoop);
		spectrum.setDaemon(true);
		spectrum.start();
		System.out.println("Stand-in web service on port " + httpPort + ", radio server on port " + radioPort);
		while (true) {
			Socket s = radio.accept();
			new Thread(() -> new Station(s).serve()).start();
		}
	}

	static void loadAccounts(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|");
			Account a = new Account();
			a.callsign = f[0].trim();
			a.password = f[1].trim();
			a.name = f[2].trim();
			a.qth = f[3].trim();
			a.country = f[4].trim();
			a.iso2 = f[5].trim();
			a.subtext = f[6].trim();
			a.substatus = f[7].trim();
			a.actstatus = f[8].trim();
			// Rights: NAME (=1), NAME=level, or NAME=from..to for one pair per band index
			for (String right : f[9].trim().split("\\s+")) {
				String[] kv = right.split("=");
				int key = List.of(RIGHT_NAMES).indexOf(kv[0]);
				if (key < 1) throw new IllegalArgumentException("Unknown right " + kv[0]);
				if (kv.length == 1) {
					a.rights.add(key);
					a.rights.add(1);
				} else if (kv[1].contains("..")) {
					String[] range = kv[1].split("\\.\\.");
					for (int b = Integer.parseInt(range[0]); b <= Integer.parseInt(range[1]); b++) {
						a.rights.add(key);
						a.rights.add(b);
					}
				} else {
					a.rights.add(key);
					a.rights.add(Integer.parseInt(kv[1]));
				}
			}
			accounts.put(a.callsign.toUpperCase(), a);
		}
	}

	static Account account(String callsign) {
		return callsign == null ? null : accounts.get(callsign.toUpperCase());
	}

	/* ------------------------------------------------------------------ web service */

	static void web(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String page;
			String type = "text/html";
			switch (path) {
			case "/":
				page = html("Stand-in web service", "<p>Pages of the stand-in web service.</p>");
				break;
			case "/settings.php":
				type = "text/xml";
				page = settings(ex.getRequestMethod(), q.get("id"), body);
				break;
			case "/radiologin.php":
				if (q.containsKey("callsign")) {
					type = "text/xml";
					page = loginXml(q.get("callsign"), q.get("password"));
				} else {
					page = html("Log in", loginForm());
				}
				break;
			case "/rcluster.php":
				page = html("Cluster", cluster());
				break;
			case "/qrginfo.php": {
				type = "text/plain";
				Station st = station(q.get("callsign"));
				page = st == null ? "0" : String.valueOf(st.kHz());
				break;
			}
			case "/radiouserview.php": {
				Account a = account(q.get("callsign"));
				String info = a == null ? "Unknown callsign" : a.callsign + ": " + a.name + ", " + a.qth + ", " + a.country;
				if ("0".equals(q.get("html"))) {
					type = "text/plain";
					page = info;
				} else {
					page = html("Station", "<p>" + esc(info) + "</p>");
				}
				break;
			}
			case "/radionews.php":
				page = html("News", "<p><b>" + stations.size() + "</b> stations connected to the stand-in radio server.</p>");
				break;
			case "/radiosettings.php":
				page = html("Settings", settingsForm(q.get("id")));
				break;
			case "/radiohelp.php":
				page = html("Help", "<p>Tune with the VFO knob, CH+/CH-, the band selector or the band scope. "
						+ "Hold PTT to transmit. Type in the chat line and press Enter; /users lists the stations on air.</p>"
						+ "<p><a href=\"http://" + HOST + "/external/manual.html\">The manual</a> opens in the browser.</p>");
				break;
			case "/radiosubscribe.php": {
				Account a = account(q.get("callsign"));
				page = html("Subscription", "<p>Subscription of " + esc(q.getOrDefault("callsign", "")) + ": "
						+ esc(a == null ? "none" : a.subtext) + "</p>");
				break;
			}
			case "/radiosupport.php":
				page = html("Support", "<p>Error code " + esc(q.getOrDefault("code", "")) + "</p><p>" + esc(q.getOrDefault("err", "")) + "</p>");
				break;
			case "/upgrade.php":
				page = html("Upgrade", "<p>This client version is not accepted. Accepted versions: " + ACCEPTED_VERSIONS + "</p>");
				break;
			case "/radiopassworderror.php":
				page = html("Wrong password", "<p><font color=\"red\">Wrong callsign or password.</font></p>" + loginForm());
				break;
			default:
				byte[] nf = "Not found".getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(404, nf.length);
				ex.getResponseBody().write(nf);
				ex.close();
				return;
			}
			byte[] out = page.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		}
		ex.close();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw == null) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String html(String title, String body) {
		return "<html><body bgcolor=\"#fafafa\"><font face=\"SansSerif\" size=\"3\"><b>" + esc(title) + "</b>" + body
				+ "</font></body></html>";
	}

	static String loginForm() {
		return "<form action=\"http://" + HOST + "/radiologin.php\" method=\"post\">"
				+ "<p>Callsign<br><input type=\"text\" name=\"callsign\" size=\"16\"></p>"
				+ "<p>Password<br><input type=\"password\" name=\"password\" size=\"16\"></p>"
				+ "<p><input type=\"submit\" value=\"Log in\"></p></form>";
	}

	/* The login answer that the client's XMLReadLoginData parses */
	static String loginXml(String callsign, String md5) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><hamsphere><servers>");
		for (int i = 0; i < SERVERS.length; i++) {
			x.append("<server hostname=\"").append(SERVERS[i]).append("\" name=\"Server ").append(i + 1).append("\"/>");
		}
		x.append("</servers>");
		Account a = account(callsign);
		if (a != null && md5(a.password).equalsIgnoreCase(md5)) {
			x.append("<logondata>");
			String[][] fields = { { "subtext", a.subtext }, { "callsign", a.callsign }, { "qth", a.qth }, { "name", a.name },
					{ "country", a.country }, { "iso2", a.iso2 }, { "substatus", a.substatus }, { "actstatus", a.actstatus },
					{ "version", ACCEPTED_VERSIONS } };
			for (String[] f : fields) x.append('<').append(f[0]).append('>').append(esc(f[1])).append("</").append(f[0]).append('>');
			x.append("</logondata>");
		}
		x.append("<texts>");
		for (String key : texts.stringPropertyNames()) {
			x.append("<text key=\"").append(key).append("\" value=\"").append(esc(texts.getProperty(key))).append("\"/>");
		}
		return x.append("</texts></hamsphere>").toString();
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String settings(String method, String id, String body) {
		if ("POST".equals(method)) {
			// callsign=C&password=P&data=XML, each URL-encoded
			Map<String, String> form = query(body);
			if (form.containsKey("data") && id != null) {
				Account a = account(form.get("callsign"));
				if (a != null && a.password.equals(form.get("password"))) {
					settingsById.put(id, form.get("data"));
					return "<ok/>";
				}
			}
			return "<refused/>";
		}
		return settingsById.getOrDefault(id == null ? "" : id, "<hamsphere><settings/></hamsphere>");
	}

	static Map<String, String> storedSettings(String id) {
		Map<String, String> map = new HashMap<>();
		Matcher m = Pattern.compile("<setting key=\"([^\"]*)\" value=\"([^\"]*)\"/>").matcher(settings("GET", id, ""));
		while (m.find()) map.put(m.group(1), m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
		return map;
	}

	/* The settings form of the main window, filled from the id's stored settings and the client's defaults */
	static String settingsForm(String id) {
		Map<String, String> s = storedSettings(id);
		String[][] fields = { { "VOX_GAIN", s.getOrDefault("VOX_GAIN", "12") }, { "VOX_DELAY", s.getOrDefault("VOX_DELAY", "1000") },
				{ "COMP_ATTACK", s.getOrDefault("COMP_ATTACK", "0.001") }, { "COMP_RELEASE", s.getOrDefault("COMP_RELEASE", "0.001") },
				{ "COMP_THRESH", s.getOrDefault("COMP_THRESH", "1500") }, { "MIXER_COMMAND", s.getOrDefault("MIXER_COMMAND", "sndvol") },
				{ "TX_BOOST", s.getOrDefault("TX_BOOST", "1") }, { "PLAY", s.getOrDefault("PLAY", "0") }, { "RECORD", s.getOrDefault("RECORD", "0") } };
		StringBuilder f = new StringBuilder("<form action=\"radiosettings.php?id=" + esc(id == null ? "" : id) + "\" method=\"post\"><table>");
		for (String[] field : fields) row(f, field[0], field[1]);
		for (int i = 1; i <= 12; i++) row(f, "C_F" + i, s.getOrDefault("C_F" + i, ""));
		for (int i = 1; i <= 8; i++) row(f, "CW_F" + i, s.getOrDefault("CWMEMORY" + (i - 1), ""));
		return f.append("</table><input type=\"submit\" value=\"Save\"></form>").toString();
	}

	static void row(StringBuilder f, String name, String value) {
		f.append("<tr><td>").append(name).append("</td><td><input type=\"text\" name=\"").append(name).append("\" value=\"")
				.append(esc(value)).append("\" size=\"30\"></td></tr>");
	}

	static String cluster() {
		StringBuilder c = new StringBuilder("<table>");
		for (Station st : stations) {
			if (st.account == null || !st.visible) continue;
			c.append("<tr><td><a href=\"radiouserview.php?callsign=").append(st.account.callsign).append("\">").append(st.account.callsign)
					.append("</a></td><td><a href=\"qrginfo.php?callsign=").append(st.account.callsign).append("\">").append(st.kHz())
					.append("</a></td></tr>");
		}
		return c.append("</table>").toString();
	}

	static Station station(String callsign) {
		for (Station st : stations) {
			if (st.account != null && st.account.callsign.equalsIgnoreCase(callsign)) return st;
		}
		return null;
	}

	/* ------------------------------------------------------------------ radio server */

	/* About once a second every station gets a peak for each other station transmitting on its band,
	   and an empty spectrum when there is none, which clears the last one from its band scope. */
	static void spectrumLoop() {
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			for (Station st : stations) {
				if (st.account == null) continue;
				List<Integer> peaks = new ArrayList<>();
				for (Station other : stations) {
					if (other == st || other.account == null || !other.ptt || other.band != st.band || peaks.size() >= 78) continue;
					peaks.add((int) Math.round(Math.max(0, other.qrg - 300) / 99900.0 * 255));
					peaks.add(Math.min(24, other.power * 2));
				}
				byte[] m = new byte[2 + peaks.size()];
				m[1] = 'C';
				for (int i = 0; i < peaks.size(); i++) m[2 + i] = (byte) (int) peaks.get(i);
				st.send(m);
			}
		}
	}

	static class Station {
		final Socket socket;
		Account account;
		int audioSize; /* 28 Speex bytes, or 1600 raw PCM bytes */
		volatile int band = 7, qrg = 55000, mode, power = 6;
		volatile boolean ptt, visible = true;
		final LinkedBlockingQueue<byte[]> messages = new LinkedBlockingQueue<>();
		final LinkedBlockingQueue<byte[]> audio = new LinkedBlockingQueue<>(25);

		Station(Socket socket) {
			this.socket = socket;
		}

		double kHz() {
			return (BAND_OFFSET[band] * 1000 + qrg / 100) / 10.0;
		}

		void send(byte[] message) {
			messages.offer(message);
		}

		void send(char type, String text) {
			byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
			byte[] m = new byte[2 + Math.min(t.length, 253)];
			m[1] = (byte) type;
			System.arraycopy(t, 0, m, 2, m.length - 2);
			send(m);
		}

		void serve() {
			try (socket) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] first = new byte[30];
				in.readFully(first);
				String login = new String(readBytes(in, first[29] & 0xFF), StandardCharsets.ISO_8859_1);
				// L:call:pin:version: (Speex) or N:call:pin:version: (raw PCM)
				String[] f = login.split(":");
				audioSize = f[0].equals("N") ? 1600 : 28;
				Account a = f.length > 2 ? account(f[1]) : null;
				if (a != null && a.password.equals(f[2])) {
					byte[] m = new byte[3 + a.rights.size()];
					m[1] = 'M';
					for (int i = 0; i < a.rights.size(); i++) m[3 + i] = (byte) (int) a.rights.get(i);
					send(m);
					account = a;
					send('W', "Welcome " + a.callsign + " to the stand-in radio server\n");
				} else {
					send('O', "WRONG PIN");
				}
				stations.add(this);
				Thread writer = new Thread(this::writeLoop);
				writer.setDaemon(true);
				writer.start();
				while (true) {
					byte[] frame = new byte[audioSize];
					in.readFully(frame);
					in.readUnsignedByte(); // sequence
					int len = in.readUnsignedByte();
					if (len > 0) handle(new String(readBytes(in, len), StandardCharsets.ISO_8859_1));
					if (ptt && account != null) relay(frame);
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				stations.remove(this);
			}
		}

		static byte[] readBytes(DataInputStream in, int n) throws IOException {
			byte[] b = new byte[n];
			in.readFully(b);
			return b;
		}

		/* The audio of a transmitting station goes to the stations of the same codec on its band and qrg. */
		void relay(byte[] frame) {
			for (Station st : stations) {
				if (st != this && st.account != null && st.audioSize == audioSize && st.band == band && st.qrg == qrg) {
					st.audio.offer(frame);
				}
			}
		}

		void handle(String msg) {
			if (msg.isEmpty()) return;
			String v = msg.substring(1);
			try {
				switch (msg.charAt(0)) {
				case 'A': qrg = Integer.parseInt(v.trim()); break;
				case 'D': band = Integer.parseInt(v.trim()); break;
				case 'B': ptt = v.length() > 0 && v.charAt(0) == 1; break;
				case 'F': power = Integer.parseInt(v.trim()); break;
				case 'J': mode = Integer.parseInt(v.trim()); break;
				case 'E': break;
				case 'P': chat(v); break;
				default: break;
				}
			} catch (NumberFormatException e) {
				// a malformed value changes nothing
			}
		}

		void chat(String text) {
			if (account == null) return;
			if (text.startsWith("/users")) {
				StringBuilder sb = new StringBuilder("Stations on air:\n");
				for (Station st : stations) {
					if (st.account != null && st.visible) {
						sb.append(st.account.callsign).append(" band ").append(st.band).append(" qrg ").append(st.qrg).append('\n');
					}
				}
				send('W', sb.toString());
			} else if (text.startsWith("/visible")) {
				visible = true;
			} else if (text.startsWith("/invisible")) {
				visible = false;
			} else if (!text.startsWith("/")) {
				String line = (mode == 1 ? "CW " : "") + account.callsign + ": " + text;
				for (Station st : stations) {
					if (st.account != null) st.send('I', line);
				}
				if (mode == 1) send('X', "PTT_OFF");
			}
		}

		/* One packet per audio frame, in real time: 20 ms for Speex, 100 ms for raw PCM. */
		void writeLoop() {
			long period = audioSize == 28 ? 20_000_000L : 100_000_000L;
			long next = System.nanoTime();
			int seq = 0;
			try {
				OutputStream out = socket.getOutputStream();
				while (!socket.isClosed()) {
					byte[] frame = audio.poll();
					if (frame == null) frame = audioSize == 28 ? SPEEX_SILENCE : new byte[audioSize];
					byte[] msg = messages.poll();
					int len = msg == null ? 0 : msg.length;
					byte[] packet = new byte[audioSize + 2 + len];
					System.arraycopy(frame, 0, packet, 0, audioSize);
					packet[audioSize] = (byte) seq++;
					packet[audioSize + 1] = (byte) len;
					if (msg != null) System.arraycopy(msg, 0, packet, audioSize + 2, len);
					out.write(packet);
					out.flush();
					next += period;
					long wait = next - System.nanoTime();
					if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
				}
			} catch (Exception e) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
