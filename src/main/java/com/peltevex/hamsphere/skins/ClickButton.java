/*
 * Turns a mouse click, or a call to click, into a command queued on the shared InputHandler. While
 * disabled it queues ALERT with its name as data; once enabled it queues its name as the command,
 * with the data ON.
 */
package com.peltevex.hamsphere.skins;

import com.peltevex.hamsphere.InputHandler;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

public class ClickButton extends JComponent {

   static final long serialVersionUID = 0;
   protected InputHandler handler;
   protected boolean state = false;
   protected int width;
   protected int height;
   protected String whoAmI;
   /**
    * Starts false, so every click only raises ALERT until setEnable(true) is called.
    */
   protected boolean enable = false;
   
   public ClickButton(final InputHandler inputHandler, final String name, final int width, final int height) {

      handler = inputHandler;

      whoAmI = name;
      this.width = width;
      this.height = height;

      addMouseListener(new MouseListener() {
         
         public void mouseClicked(MouseEvent e) {

            if (!enable) {
               sendCommand("ALERT", getWhoAmI());
               return;
            }
            final int x = e.getX();
            final int y = e.getY();

            // The bounds are strict and use the constructor's width and height from the overridden
            // getters, so a click on column 0 or at x equal to width is dropped.
            if (x > 0 && x < getWidth() && y > 0 && y < getHeight()) {
               sendCommand(getWhoAmI(), "ON");
            }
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

   private void sendCommand(final String command, final String data) {

      handler.addCommand(command, data);
   }

   public void setEnable(final boolean e) {

      enable = e;
   }

   public String getWhoAmI() {

      return whoAmI;
   }

   public int getHeight() {

      return height;
   }

   public int getWidth() {

      return width;
   }

   /**
    * Has the same outcome as a mouse click, but without any position check.
    */
   public void click() {

      if (!enable) {
         sendCommand("ALERT", getWhoAmI());
         return;
      }
      sendCommand(getWhoAmI(), "ON");
   }
}
