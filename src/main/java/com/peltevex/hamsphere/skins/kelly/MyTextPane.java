package com.peltevex.hamsphere.skins.kelly;

import javax.swing.JTextPane;

/**
 * The cluster's styled text pane.
 */
public class MyTextPane extends JTextPane {
	static final long serialVersionUID = 0L;
}
