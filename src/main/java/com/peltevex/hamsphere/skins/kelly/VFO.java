/*
 * A tuning knob that converts mouse motion into frequency steps sent as VFOKNOB commands. Dragging
 * tracks the pointer's angle around the centre and sends the change since the angle that last
 * produced a step. The same angle is added to rotation, which paintComponent uses to place the
 * dimple. Each wheel notch turns the knob 10 degrees on screen. While disabled, presses and wheel
 * moves send ALERT and drags do nothing.
 */
package com.peltevex.hamsphere.skins.kelly;

import com.peltevex.hamsphere.InputHandler;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;

/**
 * The tuning knob. Turning it by dragging round its centre, or with the wheel, sends VFOKNOB with
 * a signed step in Hz: 10 Hz per degree clockwise, 100 Hz per wheel notch.
 */
public class VFO extends JComponent {
	static final long serialVersionUID = 0L;
	static final int HZ_PER_DEGREE = 10;
	static final int HZ_PER_NOTCH = 100;
	protected InputHandler handler;
	protected boolean enable = false;
	protected int width = 150;
	protected int height = 150;
	/* knob rotation in degrees, clockwise */
	protected double rotation = 0;
	/**
	 * The pointer angle at the press, or at the last drag that produced a step.
	 */
	double lastAngle;

	public VFO(InputHandler inputHandler) {
		handler = inputHandler;
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!enable) {
					handler.addCommand("ALERT", "VFOKNOB");
					return;
				}
				lastAngle = angleOf(e);
			}

			public void mouseDragged(MouseEvent e) {
				if (!enable) return;
				double a = angleOf(e);
				double delta = lastAngle - a; // screen angles grow anticlockwise
				// This wraps the change into -180..180, so crossing the left side counts as a
				// small turn. From 170 to -170 degrees the raw delta is 340, which becomes -20: an
				// anticlockwise step of -200 Hz.
				if (delta > 180) delta -= 360;
				if (delta < -180) delta += 360;
				int step = (int) (delta * HZ_PER_DEGREE);
				// A change under 0.1 degree truncates to 0 and leaves lastAngle alone, so slow
				// movement adds up until it is worth at least 1 Hz.
				if (step == 0) return;
				lastAngle = a;
				turn(delta, step);
			}

			public void mouseWheelMoved(MouseWheelEvent e) {
				if (!enable) {
					handler.addCommand("ALERT", "VFOKNOB");
					return;
				}
				// Turning the wheel away from the user gives a negative rotation, hence positive
				// notches: clockwise, and up in frequency.
				int notches = -e.getWheelRotation();
				turn(notches * 10.0, notches * HZ_PER_NOTCH);
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
		addMouseWheelListener(ma);
	}

	private double angleOf(MouseEvent e) {
		// Screen y grows downward, so it is flipped to give degrees that grow anticlockwise, with
		// 0 to the right of the centre at (75, 75).
		return Math.toDegrees(Math.atan2(height / 2 - e.getY(), e.getX() - width / 2));
	}

	private void turn(double degrees, int step) {
		rotation += degrees;
		handler.addCommand("VFOKNOB", String.valueOf(step));
		repaint();
	}

	public void setEnable(boolean e) {
		enable = e;
	}

	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(new Color(40, 40, 40));
		g2.fillOval(4, 4, width - 8, height - 8);
		g2.setColor(new Color(110, 110, 110));
		g2.drawOval(4, 4, width - 8, height - 8);
		g2.drawOval(14, 14, width - 28, height - 28);
		// The finger dimple turns with the knob.
		double a = Math.toRadians(90 - rotation);
		// Rotation 0 puts the dimple at the top, 47 pixels from the centre; a rotation of +90 puts
		// it at the right.
		int r = width / 2 - 28;
		int x = width / 2 + (int) (r * Math.cos(a));
		int y = height / 2 - (int) (r * Math.sin(a));
		g2.setColor(new Color(150, 150, 150));
		g2.fillOval(x - 9, y - 9, 18, 18);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
