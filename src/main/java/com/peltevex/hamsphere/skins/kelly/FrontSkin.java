/*
 * Builds the undecorated front-page window: a background image with three embedded web panes
 * (login on the left, cluster in the centre, news on the right), plus reload and power buttons and
 * version and info labels. Nothing is added to this panel itself; everything goes onto a
 * TransparentBackground inside its own JFrame, and setVisible and isVisible act on that frame.
 * Hyperlink listeners route clicks between the panes or out to the system browser. A login form
 * submitted in the left pane is posted from here, and its XML reply is judged by checkResponse,
 * which reports the outcome as commands to the shared input handler.
 */
package com.peltevex.hamsphere.skins.kelly;

import com.peltevex.hamsphere.InputHandler;
import com.peltevex.hamsphere.MoveMouseListener;
import com.peltevex.hamsphere.PageChangeListener;
import com.peltevex.hamsphere.TransparentBackground;
import com.peltevex.hamsphere.UserData;
import com.peltevex.hamsphere.WebReader;
import com.peltevex.hamsphere.XMLReadLoginData;
import com.peltevex.hamsphere.skins.ClickButton;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.FormSubmitEvent;

public class FrontSkin extends JPanel {
	static final long serialVersionUID = 0L;

	protected String VERSION = "Standard 3.0.1";

	protected ImageIcon background;
	protected JLabel backgroundLabel;

	protected JLabel infoLable;
	protected TransparentBackground bg;
	protected JFrame frame;
	

	protected InputHandler handler;
	
	UserData ud;
	FrontSkin ss;
	
	protected ClickButton reloadButton;
	protected JLabel bLabel61;
	protected JLabel bLabel62;
	
	protected JLabel verLabel;
	protected JLabel infoLabel;
	protected JLabel uuidLabel;
	
	protected ClickButton powerButton;

	protected Color buttonColor = new Color(190, 190, 190);

	protected Font buttonFont = new Font("SansSerif", Font.BOLD, 11);
	private Map<String, String> map;
	
	protected Font verFont = new Font("SansSerif", Font.PLAIN, 11);
		
	WebReader lwr;
	WebReader cwr;
	WebReader rwr;

	String leftPage;
	String centerPage;
	String rightPage;

	
	public FrontSkin(UserData userData, int xpos, int ypos) {

		
		
		ss = this;

		// The window has no decorations and starts hidden; setVisible is what shows it.
		frame = new JFrame();
		frame.setUndecorated(true);
		frame.setVisible(false);
		frame.toFront();
		frame.setState(Frame.NORMAL);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {

				// Closing the window ends the whole JVM.
				System.gc();
				System.exit(0);
			}
		});

		ud = userData;
		bg = new TransparentBackground(frame);
		bg.setVisible(false);

		
		this.handler = userData.getInputHandler();
		
		Rectangle avoidArea = new Rectangle(0,0,0,0);
		// One listener instance is registered for both mouse and motion events on the background
		// panel, with a zero-size rectangle as its third argument.
		MoveMouseListener mml = new MoveMouseListener(bg, frame, avoidArea);
		bg.addMouseListener(mml);
		bg.addMouseMotionListener(mml);



		ClassLoader loader = this.getClass().getClassLoader(); 
		// The background image comes from the classpath, and its dimensions later fix the window
		// size.
		URL url = loader.getResource("com/peltevex/hamsphere/skins/kelly/graphics/skin_30_front_page.png");
		background = new ImageIcon(url);

		backgroundLabel = new JLabel();
		backgroundLabel.setIcon(background);
		backgroundLabel.setSize(background.getIconWidth(),
				background.getIconHeight());

		
		// Start URLs for the three panes, all on the user's active server; only the login page
		// carries the unique ID.
		leftPage = "http://"+ud.getActiveServer()+"/radiologin.php?id="+ud.getUniqueID();
		centerPage = "http://"+ud.getActiveServer()+"/rcluster.php";
		rightPage ="http://"+ud.getActiveServer()+"/radionews.php";
		

		
		
		setBackground(new Color(0, 0, 0));

		HyperlinkListener leftLinkListener = new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent evt) {
				// Events without a URL are dropped before the string is built.
				if (evt.getURL() == null)
					return;
				String uri = evt.getURL().toString();
				
				// Every link on the login page stays in the left pane: form submissions are posted
				// from here whatever their event type, and other activated links just load their
				// URL.
				if (uri.indexOf("radiologin") != -1) {
					/* Check if it is an submit event */
					if (evt instanceof FormSubmitEvent) {
						FormSubmitEvent f = (FormSubmitEvent) evt;
						// Form fields are decoded into a map; a missing callsign or password
						// becomes an empty string, so the request is still built.
						Map<String, String> map = ud.getUtility()
								.getQueryMap(f.getData());
						String callsign = map.get("callsign");
						String password = map.get("password");
						if (callsign == null)
							callsign = "";
						if (password == null)
							password = "";

						// The plain password is kept as the PIN, and only its MD5 hash is posted,
						// together with the client version.
						ud.setPin(password);
						String passwordmd5 = ud.MD5(password);
						ud.setMd5Password(passwordmd5);

						String data = "callsign=" + callsign + "&password="
						+ passwordmd5 + "&version=" + ud.getVersion();
						
						String url = evt.getURL().toString();

						// The data is sent to the form's own URL, and the left pane reloads that
						// URL only when checkResponse accepts the reply.
						String xmlResponse = ud.getUtility().simpleHTMLGet(url,
								data);
						if (checkResponse(xmlResponse, f, ud)) {
							lwr.setPage(url);
						}
					} else {
						if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
							String u = evt.getURL() + "";
							lwr.setPage(u);
						}
					}
					return;

				}

				// Outside the login page only activated links matter: register and password links
				// get the unique ID appended and open in the left pane, and every other link opens
				// in the external browser.
				if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					if (uri.indexOf("radioregister") != -1) {
						String u = evt.getURL() + "?id=" + ud.getUniqueID();
						lwr.setPage(u);

					} else if (uri.indexOf("radiopassword") != -1) {
						String u = evt.getURL() + "?id=" + ud.getUniqueID();
						lwr.setPage(u);

					} else if (uri.indexOf("forum") != -1) {
						String u = evt.getURL() + "";
						ud.getUtility().showInBrowser(u);
					} else if (uri.indexOf("download") != -1) {
						String u = evt.getURL() + "";
						ud.getUtility().showInBrowser(u);
					} else {
						String u = evt.getURL() + "";
						ud.getUtility().showInBrowser(u);
					}
				}
			}
		};

		HyperlinkListener rightLinkListener = new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent evt) {
				// Every activated link in the news pane opens in the external browser.
				if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					String u = evt.getURL() + "";
					ud.getUtility().showInBrowser(u);
				}
			}
		};

		HyperlinkListener centerLinkListener = new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent evt) {
				if (evt.getURL() == null)
					return;
				String uri = evt.getURL().toString();
				
				if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					/* Ignore clicks at qrg links in cluster */
					if (uri.indexOf("qrginfo") != -1)
						return;
					// User-view links get "&html=1" appended and open in the right pane; any other
					// activated link replaces the centre pane's page.
					if (uri.indexOf("radiouserview") != -1) {
						uri += "&html=1";
						rwr.setPage(uri);
					} else {
						cwr.setPage(uri);
					}
				}
			}
		};

		// Only the left pane gets a page-change listener.
		PageChangeListener lwrPcl = new PageChangeListener();

		lwr = new WebReader(leftPage, leftLinkListener, false, lwrPcl);
		cwr = new WebReader(centerPage, centerLinkListener, true, null);
		rwr = new WebReader(rightPage, rightLinkListener, false, null);

		lwr.setBackground(new Color(0, 0, 0));
		lwr.setBounds(11, 26, 221, 377);
		
		// Each button takes the input handler and a command name and is placed at its own reported
		// size; the RELOAD and POWER captions are separate labels laid over the same spots.
		reloadButton = new ClickButton(handler, "RELOAD_BUTTON", 55, 28);
		reloadButton.setBounds(869, 365, reloadButton.getWidth(), reloadButton
				.getHeight());

		reloadButton.setEnable(true);
		bg.add(reloadButton);
		
		powerButton = new ClickButton(handler, "POWER_OFF", 55, 28);
		powerButton.setBounds(946, 365, powerButton.getWidth(), powerButton
				.getHeight());
		powerButton.setEnable(true);
		
		verLabel = new JLabel("v. " + ud.getVersion(), null, JLabel.LEFT);
		verLabel.setFont(verFont);
		verLabel.setForeground(new Color(200, 200, 200));
		verLabel.setBounds(799, 367, 60, 22);
		bg.add(verLabel);
		
		
		infoLabel = new JLabel("", null, JLabel.LEFT);
		infoLabel.setFont(verFont);
		infoLabel.setForeground(new Color(0, 255, 0));
		infoLabel.setBounds(20, 7, 220, 22);
		bg.add(verLabel);
		bg.add(infoLabel);
		
		bg.add(powerButton);

		bg.add(lwr);

		cwr.setBackground(new Color(0, 0, 0));

		cwr.setBounds(250, 42, 522, 360);
		bg.add(cwr);

		rwr.setBackground(new Color(0, 0, 0));
		rwr.setBounds(790, 22, 222, 330);
		bg.add(rwr);
		
		bLabel61 = new JLabel("RELOAD", null, JLabel.CENTER);
		bLabel61.setFont(buttonFont);
		bLabel61.setForeground(buttonColor);
		bLabel61.setBounds(865, 371, 58, 32);
		bLabel61.setSize(58, 32);
		bLabel61.setVerticalTextPosition(JLabel.TOP);
		bLabel61.setVerticalAlignment(JLabel.TOP);
		
		bLabel62 = new JLabel("POWER", null, JLabel.CENTER);
		bLabel62.setFont(buttonFont);
		bLabel62.setForeground(buttonColor);
		bLabel62.setBounds(942, 371, 58, 32);
		bLabel62.setSize(58, 32);
		bLabel62.setVerticalTextPosition(JLabel.TOP);
		bLabel62.setVerticalAlignment(JLabel.TOP);
		
		bg.add(bLabel61);
		bg.add(bLabel62);

		// Added last, because a container paints later-added children beneath earlier ones, so the
		// image stays behind the panes, buttons and labels.
		bg.add(backgroundLabel);

		frame.add(bg);
		frame.pack();
		// The explicit size after pack makes the window match the background image exactly.
		frame.setSize(background.getIconWidth(), background.getIconHeight());
		frame.setVisible(false);
		bg.setVisible(false);

		rwr.setPage(rightPage);

		
		
				
		
	}

	/**
	 * Only replies to a radiologin form are examined; any other URL returns false without a
	 * command. The callsign is cleared before parsing, so only a callsign from this reply can
	 * count. A null server version after parsing sends WRONG_PASSWORD. A server version that does
	 * not contain the client version (server "3.0.2" against client "3.0.1") sends WRONG_VERSION.
	 * A non-empty callsign sends NEW_LOGON and returns true, while a reply passing both checks but
	 * lacking a callsign returns false silently.
	 */
	boolean checkResponse(String xmlData, FormSubmitEvent ev, UserData ud) {

		URL url = ev.getURL();
		if (url.toString().indexOf("radiologin") != -1) {
			XMLReadLoginData xr = new XMLReadLoginData(ud, xmlData);
			ud.setCallsign("");
			xr.parse();

			/* Wrong version or login */
			if (ud.getServerVersion() == null) {
				sendCommand("WRONG_PASSWORD", "ON");
				return false;
			}

			if (ud.getServerVersion().indexOf(ud.getVersion()) == -1) {
				sendCommand("WRONG_VERSION", "ON");
				return false;
			}
			if (ud.getCallsign().length() != 0) {
				sendCommand("NEW_LOGON", "ON");
				return true;

			}

		}
		return false;

	}

	/**
	 * Loads the given URL into the left pane.
	 */
	void setPage(URL u) {
		lwr.setPage(u.toString());
	}

	/**
	 * Shows or hides the separate frame and its background panel, not this panel.
	 */
	public void setVisible(boolean mode) {
		frame.setVisible(mode);
		bg.setVisible(mode);
	}
	
	/**
	 * Restores all three panes to their start pages.
	 */
	public void reload() {
		lwr.setPage(leftPage);
		cwr.setPage(centerPage);
		rwr.setPage(rightPage);
	}

	public void sendCommand(String cmd, String value) {
		handler.addCommand(cmd, value);

	}

	/**
	 * The window position is held by the background panel, and these methods only delegate to it.
	 */
	public void setXYpos(int xpos, int ypos) {

		bg.setXYpos(xpos, ypos);

	}

	public int getXpos() {

		return bg.getXpos();

	}

	public int getYpos() {

		return bg.getYpos();

	}

	/**
	 * Brings the window forward and restores it if minimised.
	 */
	public void toFront() {
		frame.toFront();
		frame.setState(Frame.NORMAL);
	}

	public void setInfoText(String text) {
		infoLabel.setText(text);
	}
	
	public void addInfoText(String text) {
		// Appends the text plus a colon: starting empty, adding "A" then "B" shows "A:B:".
		infoLabel.setText(infoLabel.getText() + text + ":");
	}
	
	public void setUpgradePage() {
		// Replaces the login pane with the server's upgrade page for this ID.
		lwr.setPage("http://"+ud.getActiveServer()+"/upgrade.php?id="+ud.getUniqueID());
	}

	public void setWrongPasswordPage() {
		// Replaces the login pane with the server's password-error page for this ID.
		lwr.setPage("http://"+ud.getActiveServer()+"/radiopassworderror.php?id="+ud.getUniqueID());
	}

	public boolean isVisible() {
		// Reports the frame's visibility, matching what setVisible changes.
		return frame.isVisible();
	}
}
