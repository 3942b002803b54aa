/*
 * A knob that keeps an integer level from 0 to 12 and reports each change as a command named after
 * the knob. The mouse adapter records the press position. Drag and wheel events then compute a
 * target level and pass it to turnTo, which clamps it and sends and repaints only when the level
 * actually changes. setLevel sets the level from outside without sending anything. While disabled,
 * presses and wheel moves send ALERT with the knob's name.
 */
package com.peltevex.hamsphere.skins.kelly;

import com.peltevex.hamsphere.InputHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;

/**
 * Level knob from 0 to 12, where 12 is full scale. Dragging up or down, or the wheel, turns it and
 * sends the knob's name with the new level. Type 1 draws a red pointer, type 0 a white one.
 */
public class SmallKnob extends JComponent {
	static final long serialVersionUID = 0L;
	static final int MAX_LEVEL = 12;
	protected InputHandler handler;
	protected String whoAmI;
	protected int type;
	protected int level = 0;
	protected boolean enable = false;
	protected int width = 56;
	protected int height = 56;
	int dragStartY;
	int dragStartLevel;

	public SmallKnob(InputHandler inputHandler, String name, int type) {
		handler = inputHandler;
		whoAmI = name;
		this.type = type;
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!enable) {
					handler.addCommand("ALERT", whoAmI);
					return;
				}
				// Each drag is measured from this press point and starting level, not from the
				// previous drag event, so truncation errors do not build up.
				dragStartY = e.getY();
				dragStartLevel = level;
			}

			public void mouseDragged(MouseEvent e) {
				// One level for every 6 pixels
				if (enable) turnTo(dragStartLevel + (dragStartY - e.getY()) / 6);
			}

			public void mouseWheelMoved(MouseWheelEvent e) {
				if (!enable) {
					handler.addCommand("ALERT", whoAmI);
					return;
				}
				// Turning the wheel away from the user gives a negative rotation, which raises the
				// level by one per notch.
				turnTo(level - e.getWheelRotation());
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
		addMouseWheelListener(ma);
	}

	private void turnTo(int newLevel) {
		// Dragging up 13 pixels from level 11 asks for 13, which is stored as 12. A 5-pixel drag
		// truncates to no change.
		newLevel = Math.max(0, Math.min(MAX_LEVEL, newLevel));
		if (newLevel == level) return;
		level = newLevel;
		handler.addCommand(whoAmI, String.valueOf(level));
		repaint();
	}

	/**
	 * Takes the value as given, without clamping it or sending a command.
	 */
	public void setLevel(int level) {
		this.level = level;
		repaint();
	}

	public int getLevel() {
		return level;
	}

	public void setEnable(boolean e) {
		enable = e;
	}

	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(new Color(60, 60, 60));
		g2.fillOval(2, 2, width - 4, height - 4);
		g2.setColor(new Color(120, 120, 120));
		g2.drawOval(2, 2, width - 4, height - 4);
		// The pointer sweeps 270 degrees, from lower left (0) to lower right (12).
		double angle = Math.toRadians(225 - 270.0 * level / MAX_LEVEL);
		int cx = width / 2;
		int cy = height / 2;
		// The pointer is 20 pixels long from the centre at (28, 28); level 6 points straight up.
		int r = width / 2 - 8;
		g2.setColor(type == 1 ? new Color(220, 40, 40) : new Color(240, 240, 240));
		g2.setStroke(new BasicStroke(3));
		g2.drawLine(cx, cy, cx + (int) (r * Math.cos(angle)), cy - (int) (r * Math.sin(angle)));
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
