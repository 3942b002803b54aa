package com.peltevex.hamsphere;

import static org.junit.Assert.assertTrue;

import com.peltevex.hamsphere.skins.kelly.FrontSkin;
import com.peltevex.hamsphere.skins.kelly.Skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;

/**
 * Builds the client as main does, with the stand-ins of stubs/ running (web service on port 80,
 * radio server on 8010, PulseAudio), and drives its command loop the way run does.
 */
abstract class RadioTestCase {
	static final String WEB = "http://www.shortwave.example/";
	static final Utility http = new Utility();
	HamSphere hs;
	UserData ud;
	Skin skin;
	FrontSkin front;
	InputHandler handler;

	/** Stores these settings for this machine's id at the web stand-in, then starts the client. */
	void start(String settings) {
		storeSettings(settings);
		hs = new HamSphere();
		ud = hs.userData;
		skin = hs.mainSkin = ud.getSkin();
		front = hs.frontSkin = ud.getFrontSkin();
		handler = ud.getInputHandler();
		front.setVisible(true);
		skin.setVisible(false);
	}

	@After
	public void stop() {
		if (hs == null) return;
		if (ud.isLoggedIn() || ud.getTCPConnection().isConnected()) hs.logout(ud);
		skin.setVisible(false);
		front.setVisible(false);
	}

	static String setting(String key, Object value) {
		return "<setting key=\"" + key + "\" value=\"" + value + "\"/>";
	}

	static void storeSettings(String settings) {
		http.submitForm(WEB + "settings.php?id=" + new UserData().getUniqueID(), "POST",
				"callsign=XX1AAA&password=alpha&data=" + URLEncoder.encode("<hamsphere><settings>" + settings + "</settings></hamsphere>", StandardCharsets.UTF_8));
	}

	/** The settings that the web stand-in holds for this machine's id, read as the client reads them. */
	static Settings storedSettings() {
		return new Settings(new UserData());
	}

	void send(String cmd, String value) {
		handler.addCommand(cmd, value);
	}

	void pump(long ms) {
		pumpUntil(() -> false, ms);
	}

	/** Runs the command loop until done holds or ms have passed. */
	boolean pumpUntil(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			hs.processCommand(ud);
			if (done.getAsBoolean()) return true;
			sleep(5);
		}
		return done.getAsBoolean();
	}

	/** Fills in the front page's login form and submits it, as the user does. */
	void submitLogin(String callsign, String password) throws Exception {
		JEditorPane pane = ((WebReader) field(front, "lwr")).getPane();
		JPasswordField pw = find(pane, JPasswordField.class);
		JTextField call = find(pane, JTextField.class);
		JButton submit = find(pane, JButton.class);
		SwingUtilities.invokeAndWait(() -> {
			call.setText(callsign);
			pw.setText(password);
			submit.doClick();
		});
	}

	/** Starts with the account's settings on 20 m (band 5, qrg 50000) and these, then logs in. */
	void loginOn20m(String callsign, String password, String settings) throws Exception {
		start(setting("CALLSIGN", callsign) + setting("PASSWORD", password) + setting("BAND", 5) + setting("QRG", 50000) + settings);
		login(callsign, password);
	}

	/** A click on a control, and the commands it queues handled. */
	void click(Object control) {
		mouse((Component) control, MouseEvent.MOUSE_CLICKED, 10, 10);
		pump(200);
	}

	void login(String callsign, String password) throws Exception {
		submitLogin(callsign, password);
		assertTrue("logged in", pumpUntil(ud::isLoggedIn, 20000));
		pump(300);
	}

	/** A mouse event with button 1 on a control, as AWT delivers it. */
	static void mouse(Component c, int id, int x, int y) {
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** A key pressed in the chat line, where the main window's key listener sits. */
	void key(int keyCode, int modifiers) {
		JTextField chat = find((Container) field(skin, "chatInput"), JTextField.class);
		chat.dispatchEvent(new KeyEvent(chat, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
		chat.dispatchEvent(new KeyEvent(chat, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	/** Types a line in the chat line and presses Enter. */
	void chat(String line) {
		skin.setChatLine(line);
		key(KeyEvent.VK_ENTER, 0);
		pump(300);
	}

	/** The text line of the display: the last alert, information or technical text. */
	String lcdText() {
		return (String) field(field(skin, "lcd"), "text");
	}

	/** Whether the test browser (src/test/browser.sh) was handed this URL. */
	static boolean browserGot(String url) {
		try {
			return Files.readString(Path.of("target/browser.log")).contains(url);
		} catch (IOException e) {
			return false;
		}
	}

	/** The text pane of the main window's cluster. */
	JTextPane clusterPane() {
		return (JTextPane) field(field(skin, "cluster"), "cluster");
	}

	String cluster() {
		return clusterPane().getText();
	}

	/** Waits for the first component of that type, not counting a password field as a text field. */
	static <T> T find(Container root, Class<T> type) {
		for (int i = 0; i < 400; i++) {
			T found = search(root, type);
			if (found != null) return found;
			sleep(25);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	static <T> T search(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (type == JPasswordField.class || !(child instanceof JPasswordField))) return type.cast(child);
			if (child instanceof Container) {
				T found = search((Container) child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A field of the skins that no accessor reaches, such as a control or a pane. */
	static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
