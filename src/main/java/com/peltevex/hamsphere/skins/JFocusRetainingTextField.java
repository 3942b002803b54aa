/*
 * Text field that, on each mouse click, briefly hands keyboard focus to a throwaway field in the
 * same parent and then takes it back. Every constructor mirrors a JTextField one and registers the
 * field as its own mouse listener.
 */
package com.peltevex.hamsphere.skins;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.Serializable;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class JFocusRetainingTextField extends JTextField implements MouseListener, Serializable  {

   static final long serialVersionUID = 0;
   public JFocusRetainingTextField() {

      this.addMouseListener(this);
   }

   public JFocusRetainingTextField(Document doc, String text, int columns) {

      super(doc, text, columns);
      this.addMouseListener(this);
   }

   public JFocusRetainingTextField(int columns) {

      super(columns);
      this.addMouseListener(this);
   }

   public JFocusRetainingTextField(String text) {

      super(text);
      this.addMouseListener(this);
   }

   public JFocusRetainingTextField(String text, int columns) {

      super(text, columns);
      this.addMouseListener(this);
   }

   @Override
   public void mouseClicked(MouseEvent e) {

      // The source is this field, since the listener is registered on itself.
      JTextField tf = (JTextField) e.getSource();

      JTextField dummy = new JTextField();
      // Requires a parent; the dummy is removed in the same call, so the parent ends with the
      // children it had before.
      this.getParent().add(dummy);
      dummy.grabFocus();
      this.getParent().remove(dummy);
      tf.grabFocus();
   }

   @Override
   public void mousePressed(MouseEvent e) {

   }

   @Override
   public void mouseReleased(MouseEvent e) {

   }

   @Override
   public void mouseEntered(MouseEvent e) {

   }

   @Override
   public void mouseExited(MouseEvent e) {

   }

}
