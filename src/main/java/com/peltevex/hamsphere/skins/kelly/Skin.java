/*
 * Builds an undecorated, hidden JFrame laid out as a radio control panel over a background image,
 * and offers many small methods that other code calls to update its displays, buttons, knobs and
 * labels. Keys, mouse clicks, links in the embedded web view and the server combo box are turned
 * into string command/value pairs and handed to the InputHandler taken from UserData. The
 * constructor reads the receiver, transmitter and handler once into fields, and every listener
 * reads those fields when its event fires. The frame, not this panel, is what appears on screen:
 * setVisible, isVisible, toFront and the position getters all act on it. setServerSelector must
 * fill the server list before its action listener can run, because the listener indexes that list.
 */
package com.peltevex.hamsphere.skins.kelly;

import com.peltevex.hamsphere.BandData;
import com.peltevex.hamsphere.InputHandler;
import com.peltevex.hamsphere.MoveMouseListener;
import com.peltevex.hamsphere.PageChangeListener;
import com.peltevex.hamsphere.Receiver;
import com.peltevex.hamsphere.Transmitter;
import com.peltevex.hamsphere.UserData;
import com.peltevex.hamsphere.WebReader;
import com.peltevex.hamsphere.XMLReadLoginData;
import com.peltevex.hamsphere.skins.ClickButton;
import com.peltevex.hamsphere.skins.TextInput;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.FormSubmitEvent;

/**
 *
 * The Kelly Skin 
 *
 */
public class Skin extends JPanel
{
    static final long serialVersionUID = 0L;
    /**
     * Source of settings, utilities, login state and the active server; the settings form and the
     * server selector write back into it.
     */
    UserData userData;
    /**
     * Returned unchanged by getVersion.
     */
    protected String VERSION = "Standard 3.0.0";
    protected ImageIcon background;
    protected JLabel backgroundLabel;
    protected JFrame frame;
    protected InputHandler handler;
    /**
     * Last function key handled by handleFKeysDSB. keyReleased resets it to 0, so holding F1 down
     * with key auto-repeat acts only once per press.
     */
    protected int lastKey=0;
    protected BufferedImage bdial;
    protected LCDDisplay lcd;
    protected Receiver rx;
    protected Transmitter tx;
    /**
     * Set only by setDirectInput and returned by getDirectInput; null until the first
     * setDirectInput call.
     */
    protected String directInput;
    /**
     * URL last opened through setInfoWebPage; closeInfoWebPage empties it again.
     */
    protected String activePage="";
    protected BandSelector bs;
    /**
     * Compared with rx.getMode(): mode 1 picks the CW function-key mapping, and any other mode
     * picks the DSB mapping.
     */
    protected int CW=1;
    protected int width,height;
    /**
     * Alternates F12 between two user queries; it starts true, so the first press sends "/users
     * qrg" and the second sends "/users band".
     */
    protected boolean f12Toggle=true;
    /**
     * Flipped by clicking the callsign label while logged in; setClusterVisible changes it without
     * sending a command.
     */
    protected boolean clusterVisible=true;
    /**
     * Rows of {display name, server address}. Row i matches combo box item i, because
     * setServerSelector adds one item for each row in order.
     */
    protected ArrayList<String[]> activeServerList;
    protected JComboBox serverSelector;
    protected ClickButton chMinusButton,chPlusButton;
    protected OnOffButton vfoMemButton,filterButton;
    protected OnOffButton voxButton,dsbCwButton,simButton,agcButton;
    protected OnOffButton comprButton,codecButton;
    protected PTTButton pttButton;
    protected PowerButton powerButton;
    protected ClickButton clusterButton,helpButton,subscribeButton,settingsButton;
    protected SmallKnob volumeKnob;
    protected VFO vfo;
    protected FFTMonitor fft;
    protected SMeter smeter;
    protected SmallKnob modKnob;
    protected SmallKnob powerKnob;
    protected boolean spacePressed=false;
    protected Cluster cluster;
    protected TextInput chatInput,callInput,pinInput;
    protected KeyListener kl;
    protected WebReader wr;
    /**
     * Embedded web view over the middle display area. It stays hidden until setInfoWebPage shows
     * it, and its link listener handles forms and clicked links.
     */
    protected WebReader wrMiddle;
    
    /**
     * Normal callsign color. When the cluster is hidden, callsignHiddenColor greys the label
     * instead, and resetCallsignColor restores this value.
     */
    protected Color callsignColor= new Color(66,66,66);
    protected Color callsignHiddenColor= new Color(160,160,160);
    protected Color qthColor= new Color(66,66,66);
    protected Color subInfoColor= new Color(0,128,0);
    protected Color buttonColor= new Color(190,190,190);
    /**
     * Used only by the PTT caption, so it stands out from the grey captions in buttonColor.
     */
    protected Color pttColor= new Color(229,180,8);
    protected Font buttonFont = new Font("SansSerif", Font.BOLD, 11);
    protected Font smallFont = new Font("SansSerif", Font.BOLD, 11);
    protected Font callsignFont = new Font("SansSerif", Font.BOLD, 24);
    protected Font qthFont = new Font("SansSerif", Font.BOLD, 11);
    protected Font subInfoFont = new Font("SansSerif", Font.BOLD, 11);
    protected Font chatFont = new Font("SansSerif", Font.PLAIN, 12);
    /**
     * Captions drawn over the controls. In bLabelRC, R is the button row from the top (y 171, 211
     * and so on in steps of 40, up to 371) and C is the column (1 at x 865, 2 at x 942).
     */
    protected JLabel tLabelBandScope;
    protected JLabel tLabelVolume;
    protected JLabel tLabelPower;
    protected JLabel tLabelMic;
    protected JLabel bLabelCluster;    
    protected JLabel bLabelHelp;
    protected JLabel bLabelSubscription;
    protected JLabel bLabelSettings;    
    protected JLabel bLabel11;
    protected JLabel bLabel12;
    protected JLabel bLabel21;
    protected JLabel bLabel22;
    protected JLabel bLabel31;
    protected JLabel bLabel32;    
    protected JLabel bLabel41;
    protected JLabel bLabel42;    
    protected JLabel bLabel51;
    protected JLabel bLabel52;    
    protected JLabel bLabel61;
    protected JLabel bLabel62;    
    /**
     * Three stacked info lines: callsign (clickable to toggle the cluster), QTH, and subscription
     * info (clickable to subscribe).
     */
    protected JLabel tLabelInfo1;
    protected JLabel tLabelInfo2;
    protected JLabel tLabelInfo3;
    
    
    // Create JPanel based derived object
    public Skin(UserData ud,int xpos,int ypos)
    {
        // These are fetched once; the key and mouse listeners below read the fields when their
        // events fire, not when they are created.
        rx = ud.getReceiver();
        tx = ud.getTransmitter();
        handler = ud.getInputHandler();
        userData=ud;
        width = 54;
        height = 27;
        
        // The frame has no title bar and stays hidden here; callers show it later through
        // setVisible.
        frame = new JFrame();
        frame.setUndecorated(true);
        frame.setVisible(false);
        
        // Closing the window ends the whole JVM with status 0.
        frame.addWindowListener(new WindowAdapter(){
                @Override
		public void windowClosing(WindowEvent e){
                    System.gc();
                    System.exit(0);
		}
            });
        
        // One key listener, shared by the chat input and the server selector, so arrows, Enter and
        // function keys work while either has focus.
        kl = new KeyListener()
             {
                 
                 @Override
                 public void keyReleased(KeyEvent evt)
                 {
                     // Releasing a key ends a momentary transmit only when PTT is clicked but not
                     // locked (F8 toggles the lock) and the receiver mode is 0. In CW mode, or
                     // with the lock set, PTT stays on.
                     if(!pttButton.isLocked()&&pttButton.isClicked()&&rx.getMode()==0)
                     {
                         pttButton.setClicked(false);
                         sendCommand("PTT_BUTTON","OFF");
                     }
                     // Clearing lastKey lets the next F1 press act again; handleFKeysDSB ignores
                     // F1 while lastKey still holds it.
                     lastKey=0;
                     spacePressed=false;
                 }
                 
                 @Override
                 public void keyPressed(KeyEvent evt)
                 {
                     int keyCode = evt.getKeyCode();
                     int modifier=evt.getModifiers();
                     
                     // In normal mode, Enter sends the chat text as CHATENTER. In keypad mode the
                     // chat box is only cleared, because keyTyped already passes the Enter to the
                     // band selector.
                     if(keyCode==KeyEvent.VK_ENTER)
                     {
                         if(!getKeyPadMode()) handler.addCommand("CHATENTER",chatInput.getText());
                         else
                         {
                             chatInput.setText("");
                         }
                     }
                     
                     // Up and down arrows step the channel by clicking the same button objects as
                     // the on-screen CH+ and CH- buttons.
                     if (keyCode==KeyEvent.VK_DOWN)
                     {
                         chMinusButton.click();
                     }
                     
                     if (keyCode==KeyEvent.VK_UP)
                     {
                         chPlusButton.click();
                     }
                     
                     if (keyCode==KeyEvent.VK_DELETE)
                     {
                         lcd.deleteActiveChannel();
                     }
		
                    // VK_F1 to VK_F12 are consecutive codes, so one range test catches all twelve
                    // keys. Any non-zero modifier mask sends the key to the programmable macros;
                    // with no modifier, the mapping depends on the mode.
                    if((keyCode>=KeyEvent.VK_F1) && 
                       (keyCode<=KeyEvent.VK_F12) )
		    {						
                        if(modifier>0)
                        {
                             handleProgrammableKeys(keyCode,modifier);
                        }
                        else
                        {
                            if (rx.getMode()==CW) handleFKeysCW(keyCode);
                            else                  handleFKeysDSB(keyCode);
                        }
                    }
		}
		
                @Override
		public void keyTyped(KeyEvent evt)
		{
                    // The typed char is widened to int. The Enter test works because VK_ENTER has
                    // the value 10, the same as the '\n' character produced by the Enter key.
                    int keyChar=evt.getKeyChar();
                    
                    
                    if(bs.getKeyPadMode())
                    {
                        if(keyChar==KeyEvent.VK_ENTER)
                        {
                           bs.setKeypadInput("ENTER");
                        }
                        else
                        {
                            // The char becomes a one-character string so contains() can test it
                            // against the digit set; for example '7' reaches the keypad and 'a' is
                            // dropped.
                            String testChar = evt.getKeyChar() + "";
                            
                            // Protect against programmable keys
                            if("0123456789".contains(testChar))
                            {
                                bs.setKeypadInput(testChar);
                            }
                        }
                    }
		}
            };
         
         // Tracks whether the pointer is outside the band selector: exit sets notWithinSelector
         // true, and enter or click sets it false.
         MouseListener bsMl= new MouseListener() 
                             {
                                 
                                 @Override
                                 public void mousePressed(MouseEvent arg0) 
                                 {
                                 }
                                 
                                 @Override
                                 public void mouseReleased(MouseEvent arg0) {
                                 }
                                 
                                 @Override
                                 public void mouseClicked(MouseEvent ev) {
                                     notWithinSelector=false;
                                 }
                                 
                                 @Override
                                 public void mouseEntered(MouseEvent arg0) {
                                     notWithinSelector=false;
                                 }
                                 
                                 @Override
                                 public void mouseExited(MouseEvent arg0) {
                                     notWithinSelector=true;
                                 }
                                 
                             };
                                 
        
	// Attached to the callsign label. A click does nothing unless the user is logged in; otherwise
	// it flips clusterVisible, sends CLUSTER_VISIBLE ON or OFF, and switches the label between its
	// normal and greyed color.
	MouseListener callsignMl= new MouseListener() 
                                {
                                    
                                    @Override
                                    public void mousePressed(MouseEvent arg0) 
                                    {
                                    }
                                    
                                    @Override
                                    public void mouseReleased(MouseEvent arg0) {
                                    }
                                    
                                    @Override
                                    public void mouseClicked(MouseEvent ev) {
                                        
                                        if(isLoggedIn())
                                        {
                                            if(clusterVisible)
                                            {
                                                clusterVisible=false;
                                                handler.addCommand("CLUSTER_VISIBLE","OFF");
                                                setCallsignStatus(false);
                                                setCallsignColor(callsignHiddenColor);
                                            }
                                            else
                                            {
                                                clusterVisible=true;
                                                handler.addCommand("CLUSTER_VISIBLE","ON");
                                                setCallsignStatus(true);
                                                setCallsignColor(callsignColor);
                                            }
                                        
                                        }
                                        
                                    }
                                    
                                    @Override
                                    public void mouseEntered(MouseEvent arg0) {
                                    }
                                    
                                    @Override
                                    public void mouseExited(MouseEvent arg0) {
                                    }
                                    
                                };
                                
        
	// Attached to the subscription info line; a click sends SUBSCRIBE_BUTTON with an empty value.
	MouseListener subscribeMl= new MouseListener() 
                                {
                                    
                                    @Override
                                    public void mousePressed(MouseEvent arg0) 
                                    {
                                    }
                                    
                                    @Override
                                    public void mouseReleased(MouseEvent arg0) {
                                    }
                                    
                                    @Override
                                    public void mouseClicked(MouseEvent ev) {
                                        
                                        handler.addCommand("SUBSCRIBE_BUTTON","");
                                    }
                                    
                                    @Override
                                    public void mouseEntered(MouseEvent arg0) {
                                    }
                                    
                                    @Override
                                    public void mouseExited(MouseEvent arg0) {
                                    }
                                    
                                };
                                
            
           
         frame.setVisible(false);
        
        // The image is looked up on the classpath through this class's own loader, so the path is
        // taken from the classpath root.
        ClassLoader loader = this.getClass().getClassLoader();   
        URL url=loader.getResource("com/peltevex/hamsphere/skins/kelly/graphics/skin_30.png");
        // MoveMouseListener gets the frame and a zero-size rectangle, and is registered for both
        // click and motion events on the frame.
        Rectangle avoidArea = new Rectangle(0,0,0,0);
        MoveMouseListener mml = new MoveMouseListener(frame,avoidArea);
        frame.addMouseListener(mml);
        frame.addMouseMotionListener(mml);
        
        background =new ImageIcon(url);
                
        // The label is sized to the image. Opaque white shows through any transparent pixels in
        // the picture.
        backgroundLabel = new JLabel();
        backgroundLabel.setIcon(background);
        backgroundLabel.setSize(background.getIconWidth(), background.getIconHeight());
        backgroundLabel.setOpaque(true);
        backgroundLabel.setBackground(new Color(255, 255, 255));
        
        // Each widget keeps the width and height it set in its own constructor; only the x, y
        // position is chosen here, in pixels on the background image.
        smeter=new SMeter(handler);
        smeter.setBounds(258, 47, smeter.getWidth(), smeter.getHeight());
        
        
         vfo=new VFO(handler);
         vfo.setBounds(288, 210, vfo.getWidth(), vfo.getHeight());
        
         lcd=new LCDDisplay(handler);
         lcd.setBounds(463, 47, lcd.getWidth(), lcd.getHeight());
         
         fft=new FFTMonitor(handler);
         fft.setBounds(463, 180, fft.getWidth(), fft.getHeight());
        
        bs=new BandSelector(handler);
        bs.setBounds(861, 30, bs.getWidth(), bs.getHeight());
        
        // ClickButton takes the handler, the command name it reports, and a width and height. The
        // four bottom buttons share row y 372, and their captions at y 370 sit over them.
        clusterButton=new ClickButton(handler,"CLUSTER_BUTTON",94,20);
        clusterButton.setBounds(305, 372, clusterButton.getWidth(), clusterButton.getHeight());
        
        helpButton=new ClickButton(handler,"HELP_BUTTON",94,20);
        helpButton.setBounds(460, 372, helpButton.getWidth(), helpButton.getHeight());
        
        subscribeButton=new ClickButton(handler,"SUBSCRIBE_BUTTON",94,20);
        subscribeButton.setBounds(594, 372, subscribeButton.getWidth(), subscribeButton.getHeight());
        
        settingsButton=new ClickButton(handler,"SETTINGS_BUTTON",94,20);
        settingsButton.setBounds(729, 372, settingsButton.getWidth(), settingsButton.getHeight());
         
        // The channel step buttons, also clicked from code by the up and down arrow keys.
        chMinusButton=new ClickButton(handler,"CH_MINUS",55,28);
        chMinusButton.setBounds(869, 165, chMinusButton.getWidth(), chMinusButton.getHeight());
        
        chPlusButton=new ClickButton(handler,"CH_PLUS",55,28);
        chPlusButton.setBounds(946, 165, chPlusButton.getWidth(), chPlusButton.getHeight());
         
        // OnOffButtons form a two-column grid, x 869 on the left and 946 on the right, in rows 40
        // pixels apart from y 205 to 325. PTT and power follow at y 365.
        vfoMemButton=new OnOffButton(handler,"MEMORY");
        vfoMemButton.setBounds(869, 205, vfoMemButton.getWidth(), vfoMemButton.getHeight());
        
        filterButton=new OnOffButton(handler,"FILTER");
        filterButton.setBounds(946, 205, filterButton.getWidth(), filterButton.getHeight());
                    
        voxButton=new OnOffButton(handler,"VOX_BUTTON");
        voxButton.setBounds(869, 245, voxButton.getWidth(), voxButton.getHeight());
        
        dsbCwButton=new OnOffButton(handler,"DSB_CW_BUTTON");
        dsbCwButton.setBounds(946, 245, dsbCwButton.getWidth(), dsbCwButton.getHeight());
                    
        simButton=new OnOffButton(handler,"SIM_OFF");
        simButton.setBounds(869, 285, simButton.getWidth(), simButton.getHeight());
        
        agcButton=new OnOffButton(handler,"AGC_BUTTON");
        agcButton.setBounds(946, 285, agcButton.getWidth(), agcButton.getHeight());
                    
        comprButton=new OnOffButton(handler,"COMPR_BUTTON");
        comprButton.setBounds(869, 325, comprButton.getWidth(), comprButton.getHeight());
        
        codecButton=new OnOffButton(handler,"CODEC_BUTTON");
        codecButton.setBounds(946, 325, codecButton.getWidth(), codecButton.getHeight());
                    
        pttButton=new PTTButton(handler);
        pttButton.setBounds(869, 365, pttButton.getWidth(), pttButton.getHeight());
        
        powerButton=new PowerButton(handler,userData);
        powerButton.setBounds(946, 365, powerButton.getWidth(), powerButton.getHeight());
        
        // The three knobs sit 135 pixels apart on row y 294 (x 477, 612, 747), each under its
        // caption at y 268.
        volumeKnob=new SmallKnob(handler,"VOLUME_KNOB",0);
        volumeKnob.setBounds(477, 294,volumeKnob.getWidth(),volumeKnob.getHeight());
        
        powerKnob=new SmallKnob(handler,"POWER_KNOB",1);
        powerKnob.setBounds(612, 294,powerKnob.getWidth(),powerKnob.getHeight());
        
        modKnob=new SmallKnob(handler,"MIC_KNOB",0);
        modKnob.setBounds(747, 294,modKnob.getWidth(),modKnob.getHeight());
        
        cluster = new Cluster(handler);
        cluster.setBounds(10, 105,cluster.getWidth(),cluster.getHeight());
                
        // The chat box gets the empty border and the shared key listener, so Enter, arrows and
        // function keys work while typing. border is an instance field initializer, so it is
        // already set before this constructor body runs.
        chatInput = new TextInput(handler,219,22,false);
        chatInput.setSize(219,22);
        chatInput.setBounds(13,381,219,22);
        chatInput.setBorder(border);
        chatInput.addKeyListener(kl);
        
        PageChangeListener pageListener = new PageChangeListener();
        
         // Handles the embedded web view. Form submissions are either applied locally as settings
         // or handed back to the view, and clicked links are routed by substrings of their URL.
         HyperlinkListener linkListener = new HyperlinkListener()
	 {
             @Override
             public void hyperlinkUpdate(HyperlinkEvent evt) 
             {
                 // Concatenating with "" gives the text "null" when getURL() returns null, so the
                 // indexOf tests below do not throw.
                 String link=evt.getURL()+"";
                 
                 // Form submissions are handled first and always return, so they never reach the
                 // link routing below.
                 if (evt instanceof FormSubmitEvent) 
                 {
                     // Catch settings form here
                    if(link.indexOf("setting")!=-1)
                    { 
                        // The posted body is first decoded from HTML entities, then split into a
                        // key/value map.
                        String data=userData.getUtility().decodeHtmlEntities(((FormSubmitEvent)evt).getData());
                        Map<String,String> udata=userData.getUtility().getQueryMap(data);
                        
                        // Only missing keys get a default. For example, a form without VOX_GAIN
                        // ends up with "12", parsed as 12.0. A key that is present but empty stays
                        // empty, and the parse below then throws NumberFormatException.
                        defaultSetter(udata,"VOX_GAIN","12");
                        defaultSetter(udata,"VOX_DELAY","12");
                        defaultSetter(udata,"COMP_ATTACK","12");
                        defaultSetter(udata,"COMP_RELEASE","12");
                        defaultSetter(udata,"COMP_THRESH","12");
                        defaultSetter(udata,"MIXER_COMMAND","sndvol");
    
                        // VOX_DELAY is parsed as an integer and the other three as doubles; all
                        // five have defaults, so none are null here.
                        userData.getTransmitter().setVoxGain(Double.parseDouble(udata.get("VOX_GAIN")));
                        userData.getTransmitter().setVoxDelay(Integer.parseInt(udata.get("VOX_DELAY")));
                        userData.getTransmitter().setAttack(Double.parseDouble(udata.get("COMP_ATTACK")));
                        userData.getTransmitter().setRelease(Double.parseDouble(udata.get("COMP_RELEASE")));
                        userData.getTransmitter().setThresh(Double.parseDouble(udata.get("COMP_THRESH")));
                        userData.setMixerCommand(userData.getUtility().decodeHtmlEntities(udata.get("MIXER_COMMAND")));
                        // Ctrl+F macros are stored under the same C_F1 to C_F12 names that
                        // handleProgrammableKeys builds when Ctrl is held. Keys absent from the
                        // form are stored as null.
                        userData.getSettings().setSetting("C_F1",udata.get("C_F1"));
                        userData.getSettings().setSetting("C_F2",udata.get("C_F2"));
                        userData.getSettings().setSetting("C_F3",udata.get("C_F3"));
                        userData.getSettings().setSetting("C_F4",udata.get("C_F4"));
                        userData.getSettings().setSetting("C_F5",udata.get("C_F5"));
                        userData.getSettings().setSetting("C_F6",udata.get("C_F6"));
                        userData.getSettings().setSetting("C_F7",udata.get("C_F7"));
                        userData.getSettings().setSetting("C_F8",udata.get("C_F8"));
                        userData.getSettings().setSetting("C_F9",udata.get("C_F9"));
                        userData.getSettings().setSetting("C_F10",udata.get("C_F10"));
                        userData.getSettings().setSetting("C_F11",udata.get("C_F11"));
                        userData.getSettings().setSetting("C_F12",udata.get("C_F12"));
                        // Form fields CW_F1 to CW_F8 go to CWMEMORY0 to CWMEMORY7, one lower. This
                        // matches handleFKeysCW, where F1 gives index 0.
                        userData.getSettings().setSetting("CWMEMORY0",udata.get("CW_F1"));
                        userData.getSettings().setSetting("CWMEMORY1",udata.get("CW_F2"));
                        userData.getSettings().setSetting("CWMEMORY2",udata.get("CW_F3"));
                        userData.getSettings().setSetting("CWMEMORY3",udata.get("CW_F4"));
                        userData.getSettings().setSetting("CWMEMORY4",udata.get("CW_F5"));
                        userData.getSettings().setSetting("CWMEMORY5",udata.get("CW_F6"));
                        userData.getSettings().setSetting("CWMEMORY6",udata.get("CW_F7"));
                        userData.getSettings().setSetting("CWMEMORY7",udata.get("CW_F8"));
                        userData.getSettings().setSetting("TX_BOOST",udata.get("TX_BOOST"));
                        // PLAY and RECORD have no default; if either is missing,
                        // Integer.parseInt(null) throws NumberFormatException before the settings
                        // are saved.
                        userData.setPlaybackDeviceID(Integer.parseInt(udata.get("PLAY")));
                        userData.setCaptureDeviceID(Integer.parseInt(udata.get("RECORD")));    
                        
                        
                        
                        // Boost is on when the value contains a "1" anywhere, such as "1" or "10",
                        // and off otherwise. A missing TX_BOOST leaves the boost as it was.
                        if(udata.get("TX_BOOST")!=null)
                        {
                        if(udata.get("TX_BOOST").indexOf("1")!=-1)
                        {
                            tx.setBoostOn();
                        }
                        else
                        {
                            tx.setBoostOff();
                        }
                        }
                        // Saving is requested only after every value above has been applied.
                        sendCommand("SAVE_SETTINGS","");
                    }
                    else
                    {
                        // Any other form goes back to the web view with the method name "POST".
                        wrMiddle.setPage(link,"POST");
                    }
                    return;
                 }
                 
                 // Only activated (clicked) links are acted on; hover enter and exit events fall
                 // through.
                 if(evt.getEventType()==HyperlinkEvent.EventType.ACTIVATED)
                 {
                     // trig records whether any branch below matched. The tests are not exclusive,
                     // so one URL can trigger several of them.
                     boolean trig=false;

                     // Links containing either of these two host substrings open in a popup
                     // instead of inside the view.
                     if(link.indexOf("xe.com")!=-1)
                     {
                         sendCommand("WEB_PAGE_POPUP",link);
                         trig=true;
                     }

                     if(link.indexOf("paypal")!=-1)
                     {
                         sendCommand("WEB_PAGE_POPUP",link);
                         trig=true;
                     }

                     // The user view URL gets "&html=0" appended. Its response is fetched as text
                     // and shown as an info message.
                     if(link.indexOf("radiouserview")!=-1)
                     {
                         link+="&html=0";
                         String data=userData.getUtility().simpleHTMLGet(link,"");
                         sendCommand("INFO_MESSAGE",data);
                         trig=true;
                     }

                     // The response to a frequency-info link is sent on as a frequency selection;
                     // a null response becomes the text "null".
                     if(link.indexOf("qrginfo")!=-1)
                     {

                        String data=userData.getUtility().simpleHTMLGet(link,"");
                        sendCommand("CLUSTER_FREQUENCY_SELECT",data+"");
                        trig=true;		    

                     }

                     // Links no branch claimed: any URL containing "external" opens in a popup and
                     // stops here; all others load inside the view.
                     if(!trig)
                     {
                         if(link.indexOf("external")!=-1)
                         {
                             sendCommand("WEB_PAGE_POPUP",link);
                             return;
                         }

                         wrMiddle.setPage(link);
                     }

                 } // End EventType active
                 
             } // End hyperlinkupdate
             
        
        };  // End hyperlinkListener
        
             // The view is built with the link listener above, starts hidden, and covers the
             // middle area from x 252, y 43, 583 by 319 pixels.
             wrMiddle=new WebReader("",linkListener,true,null);
             wrMiddle.setVisible(false);
             wrMiddle.setBounds(252, 43, 583, 319);
             
             
        // Section captions share buttonFont and buttonColor. The setLabel*Text methods can change
        // their text later.
        tLabelBandScope = new JLabel("BAND SCOPE", null, JLabel.CENTER);
        tLabelBandScope.setFont(buttonFont);
        tLabelBandScope.setForeground(buttonColor);
        tLabelBandScope.setBounds( 463, 168, 360, 10);
        
        
        tLabelVolume = new JLabel("VOLUME", null, JLabel.CENTER);
        tLabelVolume.setFont(buttonFont);
        tLabelVolume.setForeground(buttonColor);
        tLabelVolume.setBounds( 443, 268, 125, 18);
        
        tLabelPower = new JLabel("TX POWER", null, JLabel.CENTER);
        tLabelPower.setFont(buttonFont);
        tLabelPower.setForeground(buttonColor);
        tLabelPower.setBounds( 577, 268, 125, 18);        
        
        tLabelMic = new JLabel("MIC GAIN", null, JLabel.CENTER);
        tLabelMic.setFont(buttonFont);
        tLabelMic.setForeground(buttonColor);
        tLabelMic.setBounds( 713, 268, 125, 18);
        
        // Bottom captions are 100 pixels wide and centered, so they sit over the 94-pixel-wide
        // buttons placed two pixels further right.
        bLabelCluster = new JLabel("CLUSTER", null, JLabel.CENTER);
        bLabelCluster.setFont(buttonFont);
        bLabelCluster.setForeground(buttonColor);
        bLabelCluster.setBounds( 306, 370, 100, 24);
        
        bLabelHelp = new JLabel("HELP", null, JLabel.CENTER);
        bLabelHelp.setFont(buttonFont);
        bLabelHelp.setForeground(buttonColor);
        bLabelHelp.setBounds( 458, 370, 100, 24);
        
        bLabelSubscription = new JLabel("SUBSCRIPTION", null, JLabel.CENTER);
        bLabelSubscription.setFont(buttonFont);
        bLabelSubscription.setForeground(buttonColor);
        bLabelSubscription.setBounds( 592, 370, 100, 24);
        
        bLabelSettings = new JLabel("SETTINGS", null, JLabel.CENTER);
        bLabelSettings.setFont(buttonFont);
        bLabelSettings.setForeground(buttonColor);
        bLabelSettings.setBounds( 726, 370, 100, 24);
        
        
        
        // The size repeats the one given to setBounds. Top alignment puts each caption at the top
        // of its 32-pixel box, which starts 6 pixels below its button (171 against 165).
        bLabel11 = new JLabel("CH-", null, JLabel.CENTER);
        bLabel11.setFont(buttonFont);
        bLabel11.setForeground(buttonColor);
        bLabel11.setBounds( 865, 171, 58, 32);
        bLabel11.setSize(58,32);
        bLabel11.setVerticalTextPosition(JLabel.TOP);
        bLabel11.setVerticalAlignment(JLabel.TOP);
        
        bLabel12 = new JLabel("CH+", null, JLabel.CENTER);
        bLabel12.setFont(buttonFont);
        bLabel12.setForeground(buttonColor);
        bLabel12.setBounds( 942, 171, 58, 32);
        bLabel12.setSize(58,32);
        bLabel12.setVerticalTextPosition(JLabel.TOP);
        bLabel12.setVerticalAlignment(JLabel.TOP);
        
        bLabel21 = new JLabel("VFO/MR", null, JLabel.CENTER);
        bLabel21.setFont(buttonFont);
        bLabel21.setForeground(buttonColor);
        bLabel21.setBounds( 865, 211, 58, 32);
        bLabel21.setSize(58,32);
        bLabel21.setVerticalTextPosition(JLabel.TOP);
        bLabel21.setVerticalAlignment(JLabel.TOP);

        bLabel22 = new JLabel("FILT 1/2", null, JLabel.CENTER);
        bLabel22.setFont(buttonFont);
        bLabel22.setForeground(buttonColor);
        bLabel22.setBounds( 942, 211, 58, 32);
        bLabel22.setSize(58,32);
        bLabel22.setVerticalTextPosition(JLabel.TOP);
        bLabel22.setVerticalAlignment(JLabel.TOP);
        
        bLabel31 = new JLabel("VOX", null, JLabel.CENTER);
        bLabel31.setFont(buttonFont);
        bLabel31.setForeground(buttonColor);
        bLabel31.setBounds( 865, 251, 58, 32);
        bLabel31.setSize(58,32);
        bLabel31.setVerticalTextPosition(JLabel.TOP);
        bLabel31.setVerticalAlignment(JLabel.TOP);

        bLabel32 = new JLabel("DSB/CW", null, JLabel.CENTER);
        bLabel32.setFont(buttonFont);
        bLabel32.setForeground(buttonColor);
        bLabel32.setBounds( 942, 251, 58, 32);
        bLabel32.setSize(58,32);
        bLabel32.setVerticalTextPosition(JLabel.TOP);
        bLabel32.setVerticalAlignment(JLabel.TOP);
        
        bLabel41 = new JLabel("SIM OFF", null, JLabel.CENTER);
        bLabel41.setFont(buttonFont);
        bLabel41.setForeground(buttonColor);
        bLabel41.setBounds( 865, 291, 58, 32);
        bLabel41.setSize(58,32);
        bLabel41.setVerticalTextPosition(JLabel.TOP);
        bLabel41.setVerticalAlignment(JLabel.TOP);
        
        bLabel42 = new JLabel("AGC 1/2", null, JLabel.CENTER);
        bLabel42.setFont(buttonFont);
        bLabel42.setForeground(buttonColor);
        bLabel42.setBounds( 942, 291, 58, 32);
        bLabel42.setSize(58,32);
        bLabel42.setVerticalTextPosition(JLabel.TOP);
        bLabel42.setVerticalAlignment(JLabel.TOP);
        
        bLabel51 = new JLabel("COMPR", null, JLabel.CENTER);
        bLabel51.setFont(buttonFont);
        bLabel51.setForeground(buttonColor);
        bLabel51.setBounds( 865, 331, 58, 32);
        bLabel51.setSize(58,32);
        bLabel51.setVerticalTextPosition(JLabel.TOP);
        bLabel51.setVerticalAlignment(JLabel.TOP);
        
        bLabel52 = new JLabel("CODEC", null, JLabel.CENTER);
        bLabel52.setFont(buttonFont);
        bLabel52.setForeground(buttonColor);
        bLabel52.setBounds( 942, 331, 58, 32);
        bLabel52.setSize(58,32);
        bLabel52.setVerticalTextPosition(JLabel.TOP);
        bLabel52.setVerticalAlignment(JLabel.TOP);
        
        // Only the PTT caption uses pttColor.
        bLabel61 = new JLabel("PTT", null, JLabel.CENTER);
        bLabel61.setFont(buttonFont);
        bLabel61.setForeground(pttColor);
        bLabel61.setBounds( 865, 371, 58, 32);
        bLabel61.setSize(58,32);
        bLabel61.setVerticalTextPosition(JLabel.TOP);
        bLabel61.setVerticalAlignment(JLabel.TOP);
        
        // The caption over the power button reads LOGOUT.
        bLabel62 = new JLabel("LOGOUT", null, JLabel.CENTER);
        bLabel62.setFont(buttonFont);
        bLabel62.setForeground(buttonColor);
        bLabel62.setBounds( 942, 371, 58, 32);
        bLabel62.setSize(58,32);
        bLabel62.setVerticalTextPosition(JLabel.TOP);
        bLabel62.setVerticalAlignment(JLabel.TOP);

        // The info lines start empty and are filled by the setInfoText methods. They start at y
        // 45, 64 and 79 with a height of 30, so their boxes overlap.
        tLabelInfo1 = new JLabel("", null, JLabel.CENTER);
        tLabelInfo1.setFont(callsignFont);
        tLabelInfo1.setForeground(callsignColor);
        tLabelInfo1.setBounds( 10, 45, 222,30);
        tLabelInfo1.addMouseListener(callsignMl);
        
        tLabelInfo2 = new JLabel("", null, JLabel.CENTER);
        tLabelInfo2.setFont(qthFont);
        tLabelInfo2.setForeground(qthColor);
        tLabelInfo2.setBounds( 10, 64, 222,30);
        
        tLabelInfo3 = new JLabel("", null, JLabel.CENTER);
        tLabelInfo3.setFont(subInfoFont);
        tLabelInfo3.setForeground(subInfoColor);
        tLabelInfo3.setBounds( 10, 79, 222, 30);
        tLabelInfo3.addMouseListener(subscribeMl);
         
        // The server list is empty until setServerSelector fills it; the combo box also gets the
        // shared key listener.
        serverSelector=new JComboBox();
        serverSelector.setBounds(11, 26, 222, 20);
        serverSelector.setFont(smallFont);
        serverSelector.setForeground(new Color(0,0,0));
        serverSelector.setBorder(border);
        serverSelector.addKeyListener(kl);
        
        
       // In a Swing container the first-added component is painted on top. So the widgets added
       // here lie above the two fill panels and the background label, which are added last.
       frame.add(serverSelector);
        frame.add(wrMiddle);
        frame.add(tLabelBandScope);
        frame.add(tLabelVolume);
        frame.add(tLabelPower);
        frame.add(tLabelMic);
        frame.add(bLabelCluster);
        frame.add(bLabelHelp);
        frame.add(bLabelSubscription);
        frame.add(bLabelSettings);
        frame.add(bLabel11);
        frame.add(bLabel12);
        frame.add(bLabel21);
        frame.add(bLabel22);
        frame.add(bLabel31);
        frame.add(bLabel32);
        frame.add(bLabel41);
        frame.add(bLabel42);
        frame.add(bLabel51);
        frame.add(bLabel52);
        frame.add(bLabel61);
        frame.add(bLabel62);
        frame.add(smeter);
        frame.add(chatInput);
        frame.add(cluster);
        frame.add(modKnob);
        frame.add(powerKnob);
        frame.add(volumeKnob);
        frame.add(dsbCwButton);
        frame.add(simButton);
        frame.add(filterButton);
        frame.add(powerButton);
        frame.add(voxButton);
        frame.add(agcButton);
        frame.add(codecButton);
        frame.add(comprButton);
        frame.add(vfoMemButton);
        frame.add(chPlusButton);
        frame.add(chMinusButton);
        frame.add(pttButton);
        frame.add(clusterButton);
        frame.add(helpButton);
        frame.add(subscribeButton);
        frame.add(settingsButton);
        frame.add(bs);
        frame.add(fft);
        frame.add(lcd);
        frame.add(vfo);
        frame.add(tLabelInfo1);
        frame.add(tLabelInfo2);
        frame.add(tLabelInfo3);
        
        // A light fill behind the server selector and the three info lines, covering y 26 to 106.
        JPanel area = new JPanel();
        area.setBackground(new Color(250,250,250));
        area.setBounds(11,26,222,80);
        frame.add(area);
        
        // A light fill behind the chat input, two pixels wider on the left than the input itself.
        JPanel area2 = new JPanel();
        area2.setBackground(new Color(250,250,250));
        area2.setBounds(11,381,219,22);
        frame.add(area2);
        
        frame.add(backgroundLabel);
        
        
        // setUndecorated must run before pack makes the frame displayable; calling it afterwards
        // throws IllegalComponentStateException. The frame is then resized to match the background
        // image exactly.
        frame.setUndecorated(true);
        frame.pack();
        frame.setSize(background.getIconWidth(), background.getIconHeight());
        frame.setVisible(false);
        
        frame.setVisible(false);
    
    } // End Skin

    
     /**
      * Acts only on form URLs containing "radiologin": the response XML is parsed into the given
      * UserData, then NEW_LOGON ON is sent. Any other form is ignored.
      */
     void checkResponse(String webData,FormSubmitEvent ev,UserData ud)
     {
         URL url = ev.getURL();
         
         if(url.toString().indexOf("radiologin")!=-1)
         {
             XMLReadLoginData xr=new XMLReadLoginData(ud,webData);
             xr.parse();
             sendCommand("NEW_LOGON","ON");
        }
        
     }
     
     /**
      * A key mapped to null counts as missing too, since get returns null either way.
      */
     void defaultSetter(Map<String,String> udata,String key,String value)
     {
         if(udata.get(key)==null) udata.put(key,value);
     }
     
    /**
     * Sends a form the way its method says. POST writes the data into the request body through
     * postData; any other method appends it to the URL as a query string. Returns null after
     * printing the stack trace if the connection fails; the caller owns and must close the stream.
     */
    InputStream submitForm(FormSubmitEvent ev) 
    {
        InputStream webStream=null;
        URL url = ev.getURL();              
        String data = ev.getData();         
        FormSubmitEvent.MethodType method = ev.getMethod();
        if (method == FormSubmitEvent.MethodType.POST) 
        {
            try 
            {
                URLConnection conn = url.openConnection();
                webStream=postData(conn, data);
            } 
            catch (IOException ex) 
            {
                ex.printStackTrace();
            }
        } 
        else 
        {
            try 
            {
                url = new URL(url.toString() + "?" + data);
                webStream=url.openStream();
            } 
            catch (IOException ex) 
            {
                ex.printStackTrace();
            }
        }
        
        return webStream;
        
    } // End submitForm
    
    /**
     * Writes data as the request body and returns the response stream, or null if writing or
     * reading fails. The writer is always closed in finally, even on failure.
     */
    private InputStream postData(URLConnection conn, String data) 
    {
            InputStream is=null;
        // URLConnection refuses getOutputStream with a ProtocolException unless output is enabled
        // first.
        conn.setDoOutput(true);
        PrintWriter out = null;
        try
        { 
            // OutputStreamWriter encodes with the platform default charset. flush pushes the body
            // out before the response is requested.
            out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));
            out.print(data);
            out.flush();
            is = conn.getInputStream();
        } 
        catch (IOException ex) 
        {
            ex.printStackTrace();
        } 
        finally 
        {
            if (out != null) 
            {
                out.close();
            }
        }
        
        return is;
        
    }  // End postData

     /**
      * Appends a stored CW text to the chat line: F1 reads CWMEMORY0, F8 reads CWMEMORY7, and so
      * on. Stored text that begins with "null" counts as empty and is not added.
      */
     private void handleFKeysCW(int keyCode)
     {
        String cwLine=userData.getSettings().getSetting("CWMEMORY" + (keyCode-KeyEvent.VK_F1));
                   
        if(!cwLine.startsWith("null"))
        {
            addChatLine(cwLine);
        }        
                
    }
     
    /**
     * DSB-mode function keys. F1 works PTT: the first press clicks it. When it is already clicked
     * and locked, a press sends OFF and unclicks it. When it is clicked but unlocked, a press does
     * nothing, and keyReleased turns it off instead. F10 has no action.
     */
    private void handleFKeysDSB(int keyCode)
    {
        if(keyCode==KeyEvent.VK_F1)
        { 
            // Auto-repeat guard: a held F1 repeats keyPressed with the same code, and lastKey is
            // reset only on key release.
            if(lastKey==keyCode) return;
            lastKey=keyCode;
            if(!pttButton.isClicked())pttButton.setClicked(true);
            else if(pttButton.isLocked()) 
            { 
                sendCommand("PTT_BUTTON","OFF");
                pttButton.setClicked(false);
            }
           
        }
        if(keyCode==KeyEvent.VK_F2) filterButton.toggle();
        if(keyCode==KeyEvent.VK_F3) vfoMemButton.toggle();
        if(keyCode==KeyEvent.VK_F4) agcButton.toggle();
        if(keyCode==KeyEvent.VK_F5) simButton.toggle();
        if(keyCode==KeyEvent.VK_F6) voxButton.toggle();
        if(keyCode==KeyEvent.VK_F7) bs.clickEnter();
        // A locked PTT survives key release. Trace: F8 locks, F1 clicks it, release leaves it on,
        // and the next F1 sends PTT_BUTTON OFF.
        if(keyCode==KeyEvent.VK_F8) pttButton.toggleLocked();
        if(keyCode==KeyEvent.VK_F9) handler.addCommand("MIXER","");
        // F11 puts "/users" in the chat line first, then sends CHATENTER with an empty value.
        if(keyCode==KeyEvent.VK_F11)
        {
            setChatLine("/users");
            handler.addCommand("CHATENTER","");
        }
        
        if(keyCode==KeyEvent.VK_F12)
        {
            
            // The query is chosen before f12Toggle flips, so presses alternate qrg, band, qrg and
            // so on.
            if (f12Toggle) setChatLine("/users qrg");
            else
            { 
                setChatLine("/users band");
            }
            
            f12Toggle=!f12Toggle;
            handler.addCommand("CHATENTER","");
        }
        
    }     
   
    /**
     * Runs a stored macro for a modified F-key. The key number is 1 to 12 and the prefix comes
     * from the modifier mask, so Ctrl+F3 reads setting "C_F3". Any mask that is not exactly Shift,
     * Ctrl or Alt, such as Shift+Ctrl, falls back to the "S_F" prefix.
     */
    private void handleProgrammableKeys(int keyCode,int modifier)
    {
        int key=keyCode-KeyEvent.VK_F1+1;
        String shift="S_F";
        if(modifier==KeyEvent.SHIFT_MASK)shift="S_F";
        if(modifier==KeyEvent.CTRL_MASK)shift="C_F";
        if(modifier==KeyEvent.ALT_MASK)shift="A_F";
                    
        String cl=userData.getSettings().getSetting(shift+key);

        // An unset macro does nothing.
        if(cl!=null)
        {
            // Literal replacement so clipboard text with '$' or '\' is inserted as is
            cl=cl.replace("#c",getClipboard());
            // "#r" means send immediately: every "#r" is removed and the line is entered. With
            // clipboard "AB", "CQ #c #r" becomes "CQ AB " and is sent. "#c" is replaced first, so
            // a "#r" inside the clipboard text also triggers sending.
            if(cl.indexOf("#r")!=-1)
            {
                cl=cl.replaceAll("#r", "");
                setChatLine(cl);
                handler.addCommand("CHATENTER","");
            }
            else
            {
                setChatLine(cl);
            }
        }
        
    }

    /**
     * getRedLine()
     *
     * Returns the redline position
     *
     * @return    the redline position
    */
     
    public int getRedLine(){ return fft.getRedLine();}

    /**
     * Asks for focus in the window and globally, then makes the caret visible so the box shows it
     * is ready for typing.
     */
    public void setChatFocus()
     {
        chatInput.requestFocusInWindow();
        chatInput.requestFocus();
        chatInput.getCaret().setVisible(true);
     }
    
    public void clusterFocus()
     {
        cluster.requestFocus(); 
     }
     
    /**
     * Appends with no separator, unlike addChatLine.
     */
    public void addCharToChat(char c)
    {
        chatInput.setText(chatInput.getText()+c);
    }
    
    public boolean hasChatFocus()
    {
       return chatInput.hasFocus();
    }
    
    /**
     * Every command this class raises passes through here or directly to the same handler.
     */
    public void sendCommand(String cmd,String value)
    {
        handler.addCommand(cmd,value);
    }
    
    /**
     * Returns a new, empty Label on each call; nothing here keeps or shows it.
     */
    public Label getInfoField()
    {
        return new Label();
    }
    
    public String getChatLine()
    {
        return chatInput.getText();
    }
    
    public void setChatLine(String chat)
    {
        chatInput.setText(chat);
    }
    
    /**
     * Always inserts a space first, so on an empty chat line "CQ" becomes " CQ".
     */
    public void addChatLine(String chat)
    {
        chatInput.setText(chatInput.getText()+" "+chat);
    }
    
    public boolean getAgcStatus()
    {
        return agcButton.getState();
    }
    public boolean getVoxStatus()
    {
        return voxButton.getState();
    }
    
    /**
     * setDisplay()
     *
     * Displays a Qrg on the configured display.
     *
     * @param    freq the qrg to display
     * 
    */

    public void setDisplay(String freq)
    {
        // Takes exactly seven characters for the LCD. Longer text is cut to its first seven. For
        // shorter text, getChars throws before copying anything, so the buffer stays seven '\0'
        // characters. For example, band offset "14" plus "02000" gives "1402000", which fits
        // exactly.
        char[] qrgBuf = new char[7];
        
        try
        {
            freq.getChars(0,7,qrgBuf,0);
        }
        
        catch(StringIndexOutOfBoundsException e)
        {
            // Ignore exception
        }
        
        lcd.setDisplay(qrgBuf);
    }
   
    /**
     * getDirectInput()
     *
     * Returns the current qrg display
     *
     * @return    directInput the current qrg display
    */
    
    public String getDirectInput()
    {
        return directInput;
    }
    
    /**
     * addClusterMessage()
     *
     * Appends text to the cluster.
     *
     * @param    msg the message to add
     * @param    style the style id of the text.
    */
    
    public void addClusterMessage(String msg,String style)
    {
        // Appends without a line break; addClusterLine adds "\n".
        cluster.appendText(msg,style);
    }
    
    /**
     * clusterClear()
     *
     * Clears the cluster.
     *
    */
    public void clusterClear()
    {
        // Same effect as clearCluster.
        cluster.clearCluster();
        
    }
    
    /**
     * addClusterLine()
     *
     * Adds a line to the cluster.
     *
     * @param    msg the message to add
     * @param    style the style id of the text.
    */
     
    public void addClusterLine(String msg,String style)
    {
        cluster.appendText(msg+"\n",style);
    }
   
    /**
     * setActiveBand()
     *
     * Sets the active band button in the client.
     *
     * @param    band the band to set.
    */
      
    public void setActiveBand(int band)
    {
        bs.setActiveBand(band);
    }
   
    /**
     * restoreActiveBand()
     *
     * Sets the active band button in the client without 
     * executing any changes on the server.
     *
     * @param    band the band to set.
    */
 
    public void restoreActiveBand(int band)
    {
        bs.restoreActiveBand(band);
    }
     
   /**
     * setDirectInput()
     *
     * Sets the direct input, or qrg, of the client
     *
     * @param    input the string to display
    */
    
    public void setDirectInput(String input)
    {
        // Unlike setDisplay, the whole string reaches the LCD without being cut or padded. A null
        // input is stored, then toCharArray throws NullPointerException.
        directInput=input;
        lcd.setDisplay(input.toCharArray());
    }
   
    /**
     * setKeyPadMode()
     *
     * Sets qrgKeyPad mode.
     *
     * @param    state the state of the keypad, on or off.
    */
    
    public void setKeyPadMode(boolean state){bs.setKeyPadMode(state);}
    
    /**
     * getKeyPadMode()
     *
     * Gets the state of the keypad.
     *
     * @return    the current state of the keypad
    */
    public boolean getKeyPadMode(){return bs.getKeyPadMode();}
    
    public String getMemory(int pos)
    {
        return lcd.getMemory(pos);
    }
    
    public void setReceiveOn()
    {
        lcd.setReceiveOn();
    }
    
    public void setReceiveOff()
    {
        lcd.setReceiveOff();
    }
    
    /**
     * The DSB/CW button's off state means DSB and its on state means CW; the button and the LCD
     * are updated together to stay consistent.
     */
    public void setDSB()
    {
        dsbCwButton.setStateOff();
        lcd.setDSB();
    }
    
    public void setCW()
    {
        dsbCwButton.setStateOn();
        lcd.setCW();
    }
    
    /**
     * AGC 1 is the button's on state and AGC 2 its off state.
     */
    public void setAGC1()
    {
        agcButton.setStateOn();
    }
    
    public void setAGC2()
    {
        agcButton.setStateOff();
    }
    
    public void setVolumeEnable(boolean state)
    {
        volumeKnob.setEnable(state);
    }
    
    public void setVolumeLevel(int vol)
    {
        volumeKnob.setLevel(vol);
    }
    
    public int getVolumeLevel()
    {
        return volumeKnob.getLevel();
    }
    
    public void setLCDEnable(boolean state)
    {
        lcd.setEnable(state);
    }
    
    public void storeInMemory(String qrg)
    {
        lcd.storeInMemory(qrg);
    }
    
    public void storeInMemory(String qrg,int pos)
    {
        lcd.storeInMemory(qrg,pos);
    }
    
    /**
     * The LCD gets the raw mode, but only mode 1 lights the VFO/MR button; 0 or any other value
     * turns it off.
     */
    public void setVfoMemMode(int mode)
    {
        lcd.setVfoMemMode(mode);
        
        if(mode==1) vfoMemButton.setStateOn();
        
        else vfoMemButton.setStateOff();
    }
    
    public int getVfoMemMode()
    {
        return lcd.getVfoMemMode();
    }
    
    public void setVfoMemModeButtonEnable(boolean state)
    {
        vfoMemButton.setEnable(state);
    }
    
    public void setMemPos(int pos)
    {
        lcd.setMemPos(pos);
    }
    
    public int getMemPos()
    {
        return lcd.getMemPos();
    }
    
    public int getMaxChannels()
    {
        return lcd.getMaxChannels();
    }
    
    /**
     * Each enable setter passes the flag to the one widget it names. The VOX, COMPR and CODEC
     * buttons each have two setters that do the same thing.
     */
    public void setChPlusButtonEnable(boolean state)
    {
        chPlusButton.setEnable(state);
    }
    
     public void setChMinusButtonEnable(boolean state)
    {
        chMinusButton.setEnable(state);
    }
    
     public void setAgcButtonEnable(boolean state)
    {
        agcButton.setEnable(state);
    }
     
    public void setBandEnable(boolean state)
    {
        bs.setEnable(state);
    }
    
    public void setVfoEnable(boolean state)
    {
        vfo.setEnable(state);
    }
    
    public void setSmeterEnable(boolean state)
    {
        smeter.setEnable(state);
    }
    
    public void setFFTEnable(boolean state)
    {
        fft.setEnable(state);
    }
    
    public void setPowerLevelEnable(boolean state)
    {
        powerKnob.setEnable(state);
    }
    
    public void setMicLevelEnable(boolean state)
    {
        modKnob.setEnable(state);
    }
    
    public void setMicLevel(int level)
    {
        modKnob.setLevel(level);
    }
    
    public int getMicLevel()
    {
        return modKnob.getLevel();
    }
    
    public void setPowerLevel(int level)
    {
        powerKnob.setLevel(level);
    }
    
    public int getPowerLevel()
    {
        return powerKnob.getLevel();
    }
    
    public void setPTTEnable(boolean state)
    {
        pttButton.setEnable(state);
    }
    
    public void setPowerButtonEnable(boolean state)
    {
        powerButton.setEnable(state);
    }
    
    public void setClusterButtonEnable(boolean state)
    {
        clusterButton.setEnable(state);
    }
    
    public void setHelpButtonEnable(boolean state)
    {
        helpButton.setEnable(state);
    }
    
    public void setDsbCwButtonEnable(boolean state)
    {
        dsbCwButton.setEnable(state);
    }
    
    public void setSimOffButtonEnable(boolean state)
    {
        simButton.setEnable(state);
    }
    
    public void setVoxButtonEnable(boolean state)
    {
        voxButton.setEnable(state);
    }
    
    public void setComprButtonEnable(boolean state)
    {
        comprButton.setEnable(state);
    }
    
    public void setCodecButtonEnable(boolean state)
    {
        codecButton.setEnable(state);
    }
    
    public void setSubscribeButtonEnable(boolean state)
    {
        subscribeButton.setEnable(state);
    }
    
    public void setSettingsButtonEnable(boolean state)
    {
        settingsButton.setEnable(state);
    }
    
    /**
     * Each on/off setter maps true to setStateOn and false to setStateOff on its button.
     */
    public void setSimOffButtonOnOff(boolean state)
    {
        if(state)
        {
            simButton.setStateOn();
        }
        else
        {
            simButton.setStateOff();
        }
    }
    
    public void setVoxButtonOnOff(boolean state)
    {
        if(state)
        {
            voxButton.setStateOn();
        }
        else
        {
            voxButton.setStateOff();
        }
    }
    
    public void setComprButtonOnOff(boolean state)
    {
        if(state)
        {
            comprButton.setStateOn();
        }
        else
        {
            comprButton.setStateOff();
        }
    }
    
    public void setCodecButtonOnOff(boolean state)
    {
        if(state)
        {
            codecButton.setStateOn();
        }
        else
        {
            codecButton.setStateOff();
        }
    }
    
      public void setFilterOnOffButtonEnable(boolean state)
    {
        filterButton.setEnable(state);
    }
    
    public void setVoxOnOffButtonEnable(boolean state)
    {
        voxButton.setEnable(state);
    }
    
    public void setComprOnOffButtonEnable(boolean state)
    {
        comprButton.setEnable(state);
    }
    
   public void setCodecOnOffButtonEnable(boolean state)
    {
        codecButton.setEnable(state);
    }
    
   /**
    * Alert, tech and info messages are all shown on the LCD.
    */
   public void showAlert(String alert)
    {
        lcd.showAlert(alert);
    }
    
    public void showTech(String alert)
    {
        lcd.showTech(alert);
    }
    
    public void showInfo(String alert)
    {
        lcd.showInfo(alert);
    }
    
    /**
     * The LCD gets the raw filter type, but only type 1 lights the filter button.
     */
    public void setFilter(int type)
    {
        lcd.setFilter(type);
        
        if(type==1) filterButton.setStateOn();
        
        else filterButton.setStateOff();
        
    }
    
     /**
      * Shows or hides the frame, not this panel.
      */
     @Override
     public void setVisible(boolean mode)
     {
         frame.setVisible(mode);
         frame.setVisible(mode);
     }
     
    
     public String getVersion(){ return VERSION;}
     
    public void clearCluster()
    {
        cluster.clearCluster();
    }
    
     /**
      * Builds the LCD text from the band's offset prefix and the five-digit receiver qrg; for
      * example offset "14" and qrg 2000 give "1402000". It reads the receiver from the UserData
      * passed in, not from the rx field, and shows the result on ud.getSkin(). A band outside the
      * bandData array throws.
      */
     public void setDisplayedFrequency(UserData ud)
    {
        BandData[] bandData = ud.getBandData();
        int band = ud.getBand();
        Receiver rx = ud.getReceiver();
        int qrg = rx.getQrg();
        Skin skin = ud.getSkin();
        String frequency = bandData[band].getBandOffset()+qrgFormatter(qrg);
        skin.setDisplay(frequency);
    }
    
    /**
     * Pads only four-digit values: 2000 becomes "02000", while 800 stays "800" and 12345 stays as
     * it is.
     */
    public String qrgFormatter(int qrg)
     {
        String rq = qrg+"";
        if(rq.length()==4) rq="0"+rq;
        return rq;
    }
    
    
    public void setPttClicked(boolean state)
    {
        pttButton.setClicked(state);
    }
    
    
    public void setCallsignStatus(boolean status)
    {
        
    }
    
     private boolean isLoggedIn()
     {
        return userData.isLoggedIn();
    }
     
    /**
     * Loads a page without showing the view or updating activePage, unlike setInfoWebPage.
     */
    public void setPage(String page)
    {
        wrMiddle.setPage(page);
    }
    
    public void setSubscriptionPage(String page)
    {
        wrMiddle.setPage(page);
    }
    
    /**
     * Changes only the flag; no command is sent and the callsign color is left as it is.
     */
    public void setClusterVisible(boolean state){ clusterVisible=state;}
    
    /**
     * Asks the cluster whether the pointer is inside it.
     */
    public boolean isInsideCluster()
    {
        return cluster.isInsideCluster();
    }
    
    public void setXYpos(int xpos,int ypos)
    {
        frame.setLocation(xpos, ypos);
    }
    
    /**
     * getLocationOnScreen throws while the frame is not showing, so a hidden frame reports 200.
     */
    public int getXpos()
    {
        try
        {
        Point pos = frame.getLocationOnScreen();
        return pos.x;
        }
        
        catch(Exception e)
        {
            return 200; // Fallback position
        }
        
    }
    
    /**
     * Same fallback of 200 as getXpos.
     */
    public int getYpos()
    {
        try
        {
        Point pos = frame.getLocationOnScreen();
        return pos.y;
        }
        
        catch(Exception e)
        {
            return 200; // Fallback position
        }
        
    }
    
    /**
     * The needle color is passed straight to the S-meter.
     */
    public void setSmeterNeedleColor(int needleColor)
     {
         smeter.setNeedleColor(needleColor);
     }
     
    public int getSmeterNeedleColor()
     {
         return smeter.getNeedleColor();
     }
     
    /**
     * The label text setters replace a caption's text only; font, color and position stay as the
     * constructor set them.
     */
    public void setLabelBandScopeText(String label)
    {
        tLabelBandScope.setText(label);
    }
    
    public void setLabelVolumeText(String label)
    {
        tLabelVolume.setText(label);
    }
    
    public void setLabelPowerText(String label)
    {
        tLabelPower.setText(label);
    }
    
    public void setLabelMicText(String label)
    {
        tLabelMic.setText(label);
    }
    
    public void setButtonClusterText(String label)
    {
        bLabelCluster.setText(label);
    }
    
    public void setButtonHelpText(String label)
    {
        bLabelHelp.setText(label);
    }
    
    public void setButtonSubscriptionText(String label)
    {
        bLabelSubscription.setText(label);
    }
    
    public void setButtonSettingsText(String label)
    {
        bLabelSettings.setText(label);
    }
   
    public void setButton11Text(String label)
    {
        bLabel11.setText(label);
    }
    
    public void setButton12Text(String label)
    {
        bLabel12.setText(label);
    }
    
    public void setButton21Text(String label)
    {
        bLabel21.setText(label);
    }
    
    public void setButton22Text(String label)
    {
        bLabel22.setText(label);
    }
    
    public void setButton31Text(String label)
    {
        bLabel31.setText(label);
    }
    
    public void setButton32Text(String label)
    {
        bLabel32.setText(label);
    }
    
    public void setButton41Text(String label)
    {
        bLabel41.setText(label);
    }
    
    public void setButton42Text(String label)
    {
        bLabel42.setText(label);
    }
    
    public void setButton51Text(String label)
    {
        bLabel51.setText(label);
    }
    
    public void setButton52Text(String label)
    {
        bLabel52.setText(label);
    }
    
    public void setButton61Text(String label)
    {
        bLabel61.setText(label);
    }
    
    public void setButton62Text(String label)
    {
        bLabel62.setText(label);
    }
    
    /**
     * Reports whether the embedded view is currently shown.
     */
    public boolean isInfoWebPageVisible()
    {
        return wrMiddle.isVisible();
    }
    
    /**
     * Shows the view, loads the URL, and records it so getInfoWebPage returns it.
     */
    public void setInfoWebPage(String url)
    {
        wrMiddle.setVisible(true);
        wrMiddle.setPage(url);
        activePage=url;
    }
    
    public String getInfoWebPage()
    {
        return activePage;
    }
    
    public void closeInfoWebPage()
    {
        wrMiddle.setVisible(false);
        activePage="";
    }
    
    /**
     * Call this before refilling the list. setServerSelector adds serverAction again each time,
     * and an old copy left in place would run twice and could react to the refill.
     */
    public void removeActionSelector(){ serverSelector.removeActionListener(serverAction);}
    
    public void setServerSelector(ArrayList<String[]> items)
    {
        // Every row adds its name in the same order, so indices in the combo box match
        // activeServerList. Selection defaults to index 0. A row is selected when the active
        // server text contains its address; when several rows match, the last one wins. The
        // non-empty test matters because indexOf("") is 0, which would match any row with an empty
        // address.
        int index=0;
        int selectedIndex=0;
    
        activeServerList=items;
        serverSelector.removeAllItems();
        Iterator<String[]> itr=items.iterator();
        
        while(itr.hasNext()) 
        {
            String el[]=itr.next();
            if(userData.getActiveServer().indexOf(el[1])!=-1&&el[1].length()>0)
            {
                selectedIndex=index;
                serverSelector.addItem(el[0]);
            }
            else
            {
                serverSelector.addItem(el[0]);
            }
            
            index++;
        }
        
        // The selection is set before the listener is added, so the initial selection does not
        // start a login.
        serverSelector.setSelectedIndex(selectedIndex);
        serverSelector.addActionListener(serverAction);
        
    }
    
    /**
     * Switching to a row that has an address stores it as the active server, points the TCP
     * connection at it with the configured port, saves settings and asks for a login. A row with
     * an empty address only posts a message. With no selection, getSelectedIndex is -1, which
     * ArrayList.get rejects with an IndexOutOfBoundsException.
     */
    ActionListener serverAction = new ActionListener() 
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
           String server[]=activeServerList.get(serverSelector.getSelectedIndex());
           if(!server[1].isEmpty())
           {
               userData.setActiveServer(server[1]);
               userData.getTCPConnection().setIpPort(server[1],userData.getText("TCP_PORT"));
               sendCommand("SAVE_SETTINGS","");
               sendCommand("SELECTOR_LOGIN","ON");
               sendCommand("REAL_LOGIN","ON");
           }
           else
           {
               sendCommand("CLUSTER_MESSAGE","Please select a server from the list!");
           }
        }
        
     };
     
    /**
     * The info text setters fill the three info lines set up in the constructor.
     */
    public void setInfoTextCallsign(String callsign)
    {
        tLabelInfo1.setText(callsign);
    }
    
    public void setInfoTextQth(String qth)
    {
        tLabelInfo2.setText(qth);
    }
    
    public void setInfoTextSubInfo(String subinfo)
    {
        tLabelInfo3.setText(subinfo);
    }
    
    /**
     * Written only by the band selector mouse listener in the constructor.
     */
    boolean notWithinSelector=true;
    /**
     * Zero-width border shared by the chat input and the server selector. As a field initializer
     * it is set before the constructor body runs.
     */
    Border border = BorderFactory.createEmptyBorder(0, 0, 0, 0);
    /**
     * Brings the frame forward and restores it if it was minimized.
     */
    public void toFront()
    {
        frame.toFront();
        frame.setState(Frame.NORMAL);
    }
    
    /**
     * Reports the frame's visibility, to match the setVisible override.
     */
    @Override
    public boolean isVisible(){return frame.isVisible();}
    
    /**
     * resetCallsignColor brings back the normal color set by the cluster toggle.
     */
    public void setCallsignColor(Color paint){ tLabelInfo1.setForeground(paint);}
    public void resetCallsignColor(){ tLabelInfo1.setForeground(callsignColor);}
    
    /**
     * A quarter turn in radians, about 1.5708.
     */
    static final double DEGREE_90=Math.PI/2.0d;
    
    /**
     * Returns the system clipboard's text, or "" when the clipboard is empty, holds no text, or
     * the read fails. handleProgrammableKeys puts the result in place of "#c" in macros.
     */
    public String getClipboard()
    {
        String result = "";
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        //odd: the Object param of getContents is not currently used
        Transferable contents = clipboard.getContents(null);
        boolean hasTransferableText =
            (contents != null) &&
            contents.isDataFlavorSupported(DataFlavor.stringFlavor)
          ;
        if (hasTransferableText) {
        try {
            result = (String)contents.getTransferData(DataFlavor.stringFlavor);
        }
        catch (UnsupportedFlavorException | IOException ex){
            //highlyUnlikely since we are using a standard DataFlavor
        }
       }
        
        return result;
        
        
    }

    /**
     * Alpha 0 makes the frame background fully transparent. AWT allows a translucent frame
     * background only on an undecorated frame, which this one is.
     */
    void setTransparent(JFrame window) 
    {
        window.setBackground(new Color(0, 0, 0, 0));
        window.getRootPane().setOpaque(false);
    }
    
    /**
     * Whole-window opacity, from 0.0 to 1.0. Values outside that range make setOpacity throw
     * IllegalArgumentException.
     */
    void setAlpha(JFrame window, float alpha)
    {
        window.setOpacity(alpha);
    }
    
    /**
     * Cuts the window outline to the given shape; a null shape restores the plain rectangle.
     */
    void setShape(JFrame window, Shape shape) 
    {
        window.setShape(shape);
    }
    
}
