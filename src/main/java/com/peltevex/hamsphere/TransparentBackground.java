package com.peltevex.hamsphere;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The front window's container. Its children are placed with setBounds, so it has no layout
 * manager, and it paints no background of its own. Its position is the frame's position.
 */
public class TransparentBackground extends JPanel {
	static final long serialVersionUID = 0L;
	JFrame frame;

	public TransparentBackground(JFrame frame) {
		this.frame = frame;
		setLayout(null);
		setOpaque(false);
	}

	public void setXYpos(int xpos, int ypos) {
		frame.setLocation(xpos, ypos);
	}

	public int getXpos() {
		return frame.getX();
	}

	public int getYpos() {
		return frame.getY();
	}
}
