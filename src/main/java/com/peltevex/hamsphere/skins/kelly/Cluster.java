/*
 * Read-only styled text list shown in a fixed 223 by 274 scroll pane and fed through appendText,
 * using named styles set up once at construction. Moving the pointer onto the text queues CHATMODE
 * OFF and sets insideCluster; moving it off queues CHATMODE ON and clears the flag. A click runs
 * GetTheQrg on the word under the caret or selection. Words that look like web addresses queue
 * OPEN_URL, and positive numbers queue CLUSTER_FREQUENCY_SELECT.
 */
package com.peltevex.hamsphere.skins.kelly;

import com.peltevex.hamsphere.InputHandler;
import com.peltevex.hamsphere.Receiver;
import com.peltevex.hamsphere.Transmitter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TextAction;
import javax.swing.text.Utilities;

public class Cluster extends JComponent {

   static final long serialVersionUID = 0;
   InputHandler handler;
   JTextPane cluster;
   Receiver rx;
   Transmitter tx;
   protected Thread myThread;
   int height;
   int width;
   JScrollPane theText;
   /**
    * True while the pointer is over the text pane, as tracked by the enter, exit and click
    * handlers; callers read it through isInsideCluster.
    */
   boolean insideCluster = false;
   protected boolean enable = false;
   StyledDocument doc;
   
   public Cluster(final InputHandler inputHandler) {

      handler = inputHandler;
      rx = handler.getRx();
      width = 223;
      height = 274;
      cluster = new MyTextPane();
      cluster.setEditable(false);
      cluster.setVisible(true);

      doc = cluster.getStyledDocument();
      // The styles must exist before appendText looks them up by name.
      createStyles(doc);

      cluster.setForeground(new Color(0, 0, 0));
      cluster.setBackground(new Color(250, 250, 250));
      theText = new JScrollPane(cluster);
      theText.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      theText.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      theText.setBounds(0, 0, width, height);
      theText.getVerticalScrollBar().setAutoscrolls(true);

      cluster.addMouseListener(new MouseListener() {
         
         public void mouseClicked(MouseEvent evt) {

            // A fresh action is built for each click and given the handler, because GetTheQrg is a
            // static class with no reference to this component.
            GetTheQrg action = new GetTheQrg();
            action.setHandler(getHandler());
            insideCluster = true;
            chatOff();
            // The pane is the event source, so TextAction.getTextComponent resolves to it rather
            // than to whichever component has focus.
            ActionEvent av = new ActionEvent(cluster, ActionEvent.ACTION_PERFORMED, null, evt.getWhen(), evt.getModifiers());
            action.actionPerformed(av);
         }

         public void mouseEntered(MouseEvent e) {

            chatOff();
            insideCluster = true;
         }

         public void mouseExited(MouseEvent e) {

            chatOn();
            insideCluster = false;
         }

         public void mouseReleased(MouseEvent e) {

         }

         public void mousePressed(MouseEvent e) {

         }
      });

      add(theText);

   }

   public void setEnable(final boolean e) {

      enable = e;
   }

   public InputHandler getHandler() {

      return handler;
   }

   private void chatOn() {

      handler.addCommand("CHATMODE", "ON");
   }

   private void chatOff() {

      handler.addCommand("CHATMODE", "OFF");
   }

   public int getHeight() {

      return height;
   }

   public int getWidth() {

      return width;
   }

   public void clearCluster() {

      cluster.setText("");
   }

   public void appendText(final String text, final String style) {

      try {
         // Appends at the end in the named style; moving the caret to the new length scrolls the
         // view to the latest text.
         doc.insertString(doc.getLength(), text, doc.getStyle(style));
         cluster.setCaretPosition(doc.getLength());
      } catch (Exception e) {
         // Failures are not thrown; they are reported as a DEBUG_MESSAGE command carrying the code
         // 4101 and the exception message.
         handler.addCommand("DEBUG_MESSAGE", "4101", e.getMessage());
      }
   }

   private void createStyles(final StyledDocument doc) {

      // Initialize some styles.
      Style style;
      // Every style below except tableParagraph inherits this base, so each shares Arial at 11
      // point with 11-point indents unless it overrides them.
      final Style baseStyle = doc.addStyle("base", null);
      StyleConstants.setFontFamily(baseStyle, "Arial");
      StyleConstants.setFontSize(baseStyle, 11);
      StyleConstants.setFirstLineIndent(baseStyle, 11);
      StyleConstants.setLeftIndent(baseStyle, 11);

      style = doc.addStyle("bold_black", baseStyle);
      StyleConstants.setBold(style, true);
      StyleConstants.setForeground(style, Color.black);

      style = doc.addStyle("plain_black", baseStyle);
      StyleConstants.setBold(style, false);
      StyleConstants.setForeground(style, Color.black);

      style = doc.addStyle("bold_red", baseStyle);
      StyleConstants.setBold(style, true);
      StyleConstants.setForeground(style, Color.red.darker());

      style = doc.addStyle("plain_red", baseStyle);
      StyleConstants.setBold(style, false);
      StyleConstants.setForeground(style, Color.red.darker());

      style = doc.addStyle("bold_green", baseStyle);
      StyleConstants.setBold(style, true);
      StyleConstants.setForeground(style, Color.green.darker());

      style = doc.addStyle("plain_green", baseStyle);
      StyleConstants.setBold(style, false);
      StyleConstants.setForeground(style, Color.green.darker());

      style = doc.addStyle("bold_blue", baseStyle);
      StyleConstants.setBold(style, true);
      StyleConstants.setForeground(style, Color.blue.darker());

      style = doc.addStyle("plain_blue", baseStyle);
      StyleConstants.setBold(style, false);
      StyleConstants.setForeground(style, Color.blue.darker());

      style = doc.addStyle("italic", baseStyle);
      StyleConstants.setItalic(style, true);

      style = doc.addStyle("blue", baseStyle);
      StyleConstants.setForeground(style, Color.blue);

      style = doc.addStyle("black", baseStyle);
      StyleConstants.setForeground(style, Color.black);

      style = doc.addStyle("red", baseStyle);
      StyleConstants.setForeground(style, Color.red);

      style = doc.addStyle("underline", baseStyle);
      StyleConstants.setUnderline(style, true);

      style = doc.addStyle("plain_green", baseStyle);
      StyleConstants.setForeground(style, Color.green.darker());
      StyleConstants.setBold(style, false);

      style = doc.addStyle("green", baseStyle);
      StyleConstants.setForeground(style, Color.green.darker());
      StyleConstants.setUnderline(style, true);

      style = doc.addStyle("highlight", baseStyle);
      StyleConstants.setForeground(style, Color.yellow);
      StyleConstants.setBackground(style, Color.black);

      // Create a special indented style
      style = doc.addStyle("tableParagraph", null);
      // tableParagraph has no parent, so it carries only these paragraph spacings and none of the
      // base font settings.
      StyleConstants.setLeftIndent(style, 35);
      StyleConstants.setRightIndent(style, 35);
      StyleConstants.setSpaceAbove(style, 15);
      StyleConstants.setSpaceBelow(style, 15);

   }

   public static class GetTheQrg extends TextAction {

      static final long serialVersionUID = 0;
      InputHandler handler;
      
      public GetTheQrg() {
         super("Get the QRG");

      }

      public void setHandler(final InputHandler handler) {

         this.handler = handler;
      }

      public void actionPerformed(ActionEvent e) {

         JTextComponent comp = getTextComponent(e);
         if (comp == null) {
            return;
         }
         Document doc = comp.getDocument();
         // With no selection, start equals end, so the word around the caret is used. With a
         // selection, the range widens to whole words at both ends.
         int start = comp.getSelectionStart();
         int end = comp.getSelectionEnd();
         try {
            int left = Utilities.getWordStart(comp, start);
            int right = Utilities.getWordEnd(comp, end);
            String word = doc.getText(left, (right - left));
            if (word.contains("http://") || word.contains("www")) {
               sendCommand("OPEN_URL", word);
               return;
            }
            try {
               // The word 7012, for example, parses to 7012.0 and is sent as the string 7012.0,
               // because a double is concatenated.
               double qrg = Double.parseDouble(word);
               // Zero and negative values are ignored. A non-numeric word throws
               // NumberFormatException, which is swallowed, so nothing is sent.
               if (qrg > 0) {
                  sendCommand("CLUSTER_FREQUENCY_SELECT", qrg + "");
               }
            } catch (NumberFormatException nfe) {
            }
            return;

         } catch (BadLocationException ble) {
            // A position outside the document ends the action silently.
            return;
         }

      }

      private void sendCommand(final String command, final String data) {

         // setHandler must have been called first; the mouse handler always calls it before
         // actionPerformed.
         handler.addCommand(command, data);
      }
   }

   public boolean isInsideCluster() {

      return insideCluster;
   }
}
