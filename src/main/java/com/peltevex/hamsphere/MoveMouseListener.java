package com.peltevex.hamsphere;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;

/**
 * Lets the mouse drag an undecorated frame by any point of the target component, except a press
 * inside avoidArea, which starts no drag.
 */
public class MoveMouseListener extends MouseAdapter {
	JFrame frame;
	Rectangle avoidArea;
	Point startDrag;
	Point startLoc;

	/**
	 * The target is the component that this listener is added to; the events name it themselves.
	 */
	public MoveMouseListener(Component target, JFrame frame, Rectangle avoidArea) {
		this.frame = frame;
		this.avoidArea = avoidArea;
	}

	public MoveMouseListener(JFrame frame, Rectangle avoidArea) {
		this(frame, frame, avoidArea);
	}

	public void mousePressed(MouseEvent e) {
		if (avoidArea.contains(e.getPoint())) {
			startDrag = null;
			return;
		}
		startDrag = e.getLocationOnScreen();
		startLoc = frame.getLocation();
	}

	public void mouseReleased(MouseEvent e) {
		startDrag = null;
	}

	public void mouseDragged(MouseEvent e) {
		if (startDrag == null) return;
		Point now = e.getLocationOnScreen();
		frame.setLocation(startLoc.x + now.x - startDrag.x, startLoc.y + now.y - startDrag.y);
	}
}
