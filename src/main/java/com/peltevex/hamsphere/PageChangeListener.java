/*
 * Listens for property changes on a pane stored through setPane. Any event not named editorKit
 * makes propertyChange return early, and an editorKit event adds no further action.
 */
package com.peltevex.hamsphere;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JEditorPane;

public class PageChangeListener implements PropertyChangeListener {
    JEditorPane myPane;

    public void propertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();
        if (!propertyName.equals("editorKit"))
            return;
    }

    public void setPane(JEditorPane pane) {
        myPane = pane;
    }
}
