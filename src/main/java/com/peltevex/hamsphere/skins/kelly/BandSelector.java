/*
 * Three-by-four grid of LED buttons that either selects a band or, in keypad mode, types frequency
 * digits, reporting both through commands on the shared InputHandler. A click is mapped to a cell
 * by fixed pixel bounds. In band mode the cell's index is stored in activeBand and sent as
 * BAND_SELECTOR, and paintComponent lights the matching LED. The bottom-right cell toggles keypad
 * mode, in which digits accumulate in qrgBuild and the whole string is resent as KEYPAD after each
 * press until ENTER. While disabled, a click only raises an ALERT.
 */
package com.peltevex.hamsphere.skins.kelly;

import com.peltevex.hamsphere.InputHandler;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class BandSelector extends JPanel {

   static final long serialVersionUID = 0;
   protected Image imgButtonOn;
   protected Image imgButtonOff;
   protected String[] bands = new String[12];
   protected InputHandler handler;
   protected URL url;
   protected int width;
   protected int height;
   /**
    * This index is sent with BAND_SELECTOR; paintComponent shifts values above 7 down by one to
    * find the LED slot.
    */
   protected int activeBand;
   protected boolean keyPadMode = false;
   /**
    * Holds the digits typed since keypad mode began; it is cleared only by the ------- marker.
    */
   protected String qrgBuild = "";
   protected Image imgLedOff;
   protected Image imgLedOn;
   protected int bw;
   protected int bh;
   protected int bwd;
   protected int bhd;
   protected boolean enable = false;

   public BandSelector(final InputHandler inputHandler) {

      handler = inputHandler;
      ClassLoader loader = this.getClass().getClassLoader();

      url = loader.getResource("com/peltevex/hamsphere/skins/kelly/graphics/green_led_off_small.png");
      imgLedOff = new ImageIcon(url).getImage();

      url = loader.getResource("com/peltevex/hamsphere/skins/kelly/graphics/green_led_on_small.png");
      imgLedOn = new ImageIcon(url).getImage();

      bands[0] = "6m";
      bands[1] = "10m";
      bands[2] = "12m";
      bands[3] = "15m";
      bands[4] = "17m";
      bands[5] = "20m";
      bands[6] = "30m";
      bands[7] = "40m";
      bands[8] = "60m";
      bands[9] = "80m";
      bands[10] = "160m";
      bands[11] = "BC";
      width = 144;
      height = 122;
      // Each cell is bw by bh pixels, and cells repeat every bwd across and every bhd down, which
      // leaves gaps where a click hits nothing.
      bw = 38;
      bh = 18;
      bwd = 52;
      bhd = 34;
      addMouseListener(new MouseListener() {
         
         public void mouseClicked(MouseEvent evt) {

            final int x = evt.getX();
            final int y = evt.getY();

            if (!enable) {
               sendCommand("ALERT", "BAND_SELECTOR");
               return;
            }
            // The bounds are strict, so edge pixels such as x=0 or x=38 select nothing. Each test
            // runs on its own, but the cells do not overlap, so at most one fires.
            if (x > 0 && x < bw && y > 0 && y < bh) {
               if (keyPadMode) {
                  setKeypadInput("1");
               } else {
                  setActiveBand(0);
               }
            }
            if (x > (0 + bwd) && x < (bw + bwd) && y > 0 && y < bh) {
               if (keyPadMode) {
                  setKeypadInput("2");
               } else {
                  setActiveBand(1);
               }
            }
            if (x > (0 + 2 * bwd) && x < (bw + (2 * bwd)) && y > 0 && y < bh) {
               if (keyPadMode) {
                  setKeypadInput("3");
               } else {
                  setActiveBand(2);
               }
            }
            if (x > 0 && x < bw && y > (0 + bhd) && y < (bh + bhd)) {
               if (keyPadMode) {
                  setKeypadInput("4");
               } else {
                  setActiveBand(3);
               }
            }
            // A click at (60, 40) lands here, because 52<60<90 and 34<40<52, giving band 4 or
            // digit 5.
            if (x > (0 + bwd) && x < (bw + bwd) && y > (0 + bhd) && y < (bh + bhd)) {
               if (keyPadMode) {
                  setKeypadInput("5");
               } else {
                  setActiveBand(4);
               }
            }

            if (x > (0 + 2 * bwd) && x < (bw + (2 * bwd)) && y > (0 + bhd) && y < (bh + bhd)) {
               if (keyPadMode) {
                  setKeypadInput("6");
               } else {
                  setActiveBand(5);
               }
            }

            if (x > 0 && x < bw && y > (0 + bhd * 2) && y < (bh + bhd * 2)) {
               if (keyPadMode) {
                  setKeypadInput("7");
               } else {
                  setActiveBand(6);
               }
            }

            if (x > (0 + bwd) && x < (bw + bwd) && y > (0 + bhd * 2) && y < (bh + bhd * 2)) {
               if (keyPadMode) {
                  setKeypadInput("8");
               } else {
                  setActiveBand(7);
               }
            }

            if (x > (0 + 2 * bwd) && x < (bw + (2 * bwd)) && y > (0 + bhd * 2) && y < (bh + bhd * 2)) {
               if (keyPadMode) {
                  setKeypadInput("9");
               } else {
                  // This cell sends band 9, not 8; the shift in paintComponent then lights the
                  // ninth LED for it.
                  setActiveBand(9);
               }
            }
            // In keypad mode this cell has no digit, so it is ignored there.
            if (x > 0 && x < bw && y > (0 + bhd * 3) && y < (bh + bhd * 3)) {
               if (!keyPadMode) {
                  setActiveBand(10);
               }
            }

            if (x > (0 + bwd) && x < (bw + bwd) && y > (0 + bhd * 3) && y < (bh + bhd * 3)) {
               if (keyPadMode) {
                  setKeypadInput("0");
               } else {
                  setActiveBand(11);
               }
            }

            // The bottom-right cell toggles keypad mode: entering sends the ------- marker, which
            // clears qrgBuild, and leaving sends ENTER.
            if (x > (0 + 2 * bwd) && x < (bw + (2 * bwd)) && y > (0 + bhd * 3) && y < (bh + bhd * 3)) {
               if (keyPadMode) {
                  keyPadMode = false;
                  setKeypadInput("ENTER");
               } else {
                  setKeypadInput("-------");
                  keyPadMode = true;
               }
            }
            // Repaints after every enabled click, including one that hits a gap.
            repaint();
         }

         public void mouseEntered(MouseEvent e) {

         }

         public void mouseExited(MouseEvent e) {

         }

         public void mousePressed(MouseEvent e) {

         }

         public void mouseReleased(MouseEvent e) {

         }
      });

   }

   public void paintComponent(final Graphics g) {

      // Being non-opaque, the panel has super.paintComponent leave its background unfilled, so
      // only the LEDs are drawn.
      setOpaque(false);
      super.paintComponent(g);

      int ab = activeBand;
      if (ab > 7) {
         ab--;
      }

      final int xoffset = 28;
      final int yoffset = 3;
      int ih;
      int iv;

      for (int i = 0; i < 12; i++) {

         // Slot i sits at column i%3 and row i/3; slot 4, for example, is drawn at (28+52, 3+34) =
         // (80, 37).
         ih = i % 3;
         iv = i / 3;

         if (i == ab) {
            g.drawImage(imgLedOn, xoffset + (ih * bwd), yoffset + (iv * bhd), this);
         } else {
            g.drawImage(imgLedOff, xoffset + (ih * bwd), yoffset + (iv * bhd), this);
         }

      }

   }

   public int getHeight() {

      return height;
   }

   public int getWidth() {

      return width;
   }

   public boolean getKeyPadMode() {

      return keyPadMode;
   }

   public void setKeyPadMode(final boolean mode) {

      keyPadMode = mode;
   }

   public void setActiveBand(final int band) {

      // The command is queued before the band is stored, so the handler hears each selection even
      // when it repeats the current band.
      sendCommand("BAND_SELECTOR", band + "");
      activeBand = band;
      repaint();
   }

   /**
    * Updates the display only; unlike setActiveBand, it queues no command.
    */
   public void restoreActiveBand(final int band) {

      activeBand = band;
      repaint();
   }

   public void sendCommand(final String command, final String value) {

      handler.addCommand(command, value);
   }

   public void setKeypadInput(final String nr) {
      // Any input containing the marker starts a fresh entry: qrgBuild is emptied and the marker
      // itself is sent.
      if (nr.contains("-------")) {
         qrgBuild = "";
         handler.addCommand("KEYPAD", nr);
         return;
      }
      if (nr.contains("ENTER")) {
         handler.addCommand("KEYPAD", nr);
         keyPadMode = false;
      } else {
         // Pressing 1 and then 4 sends KEYPAD first with 1 and then with 14.
         qrgBuild += nr;
         handler.addCommand("KEYPAD", qrgBuild);
      }
   }

   public void setEnable(final boolean e) {
      enable = e;
   }

   
   // for the enter button
   public void clickEnter() {

      // Does what a click on the bottom-right cell does, but without the enable check.
      if (keyPadMode) {
         keyPadMode = false;
         setKeypadInput("ENTER");
      } else {
         setKeypadInput("-------");
         keyPadMode = true;
      }
         
   }
}
