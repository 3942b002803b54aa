/*
 * Text entry box whose real editing happens in a child field: a JPasswordField in password mode,
 * or a plain JTextField otherwise. Either child sits at the origin with the constructor's size.
 * Text, focus and listener calls on this component are forwarded to that child, and the password
 * flag chooses which one.
 */
package com.peltevex.hamsphere.skins;

import com.peltevex.hamsphere.InputHandler;
import com.peltevex.hamsphere.Receiver;
import com.peltevex.hamsphere.Transmitter;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.StyledDocument;

public class TextInput extends JTextField {

   static final long serialVersionUID = 0;
   InputHandler handler;
   Receiver rx;
   /**
    * Set only in password mode, while textInput is set only otherwise, so one of the two stays
    * null.
    */
   JPasswordField passwordField;
   Transmitter tx;
   JTextField textInput;
   int height;
   int width;
   protected boolean enable = false;
   protected boolean password = false;
   StyledDocument doc;
   
   public TextInput(final InputHandler inputHandler, final int width, final int height, final boolean isPassword) {

      handler = inputHandler;
      rx = handler.getRx();
      this.width = width;
      this.height = height;
      password = isPassword;

      if (isPassword) {
         passwordField = new JPasswordField(4);
         passwordField.setBorder(null);
         passwordField.setEditable(true);
         passwordField.setVisible(true);
         passwordField.setForeground(new Color(33,33,33));
         passwordField.setBackground(new Color(228,228,210));
         passwordField.setSize(width,height);
         passwordField.setBounds(0,0,width,height);
         passwordField.setFont(new Font("SansSerif",Font.PLAIN,12));
         add(passwordField);
         // Returning here leaves textInput null, which makes the key and mouse listener overrides
         // drop registrations in password mode.
         return;
      }

      textInput = new JTextField();
      textInput.setEditable(true); 
      textInput.setVisible(true); 
      textInput.setBorder(null);
      textInput.setForeground(new Color(33,33,33));
      textInput.setBackground(new Color(250,250,250));
      textInput.setSize(width,height);
      textInput.setBounds(0,0,width,height);
      textInput.setFocusable(true);
      add(textInput);
      

   }

   public void addKeyListener(final KeyListener kl) {

      // Listeners go only to the plain child; a null listener, or any listener in password mode,
      // is ignored.
      if (kl == null || textInput == null) {
         return;
      }
      textInput.addKeyListener(kl);
   }

   public void addMouseListener(final MouseListener ml) {

      if (ml == null || textInput == null) {
         return;
      }
      textInput.addMouseListener(ml);

   }

   public String getText() {

      if (password) {
         // getPassword yields a char array, which is copied into a String for callers that expect
         // text.
         return String.valueOf(passwordField.getPassword());
      }
      return textInput.getText();
   }

   public void setText(final String data) {
      if (password) {
         passwordField.setText(data);
         return;
      }
      textInput.setText(data);
      return;
   }
   public void setEnable(final boolean e) {

      enable = e;
   }

   public void requestFocus() {

      if (password) {
         passwordField.requestFocus();
         return;
      }
      textInput.requestFocus();
   }

   /**
    * Returns the constructor height, not the laid-out size.
    */
   public int getHeight() {

      return height;
   }

   public int getWidth() {

      return width;
   }

}
