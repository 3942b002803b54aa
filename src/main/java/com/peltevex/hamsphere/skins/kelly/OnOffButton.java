package com.peltevex.hamsphere.skins.kelly;

import com.peltevex.hamsphere.InputHandler;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Fixed-size toggle button. A click, or toggle(), flips the state and sends the button's name with
 * ON or OFF; an LED at its foot shows the state. While disabled, a click raises an alert instead.
 */
public class OnOffButton extends JComponent {
	static final long serialVersionUID = 0L;
	protected InputHandler handler;
	protected String whoAmI;
	protected boolean state = false;
	protected boolean enable = false;
	protected int width = 55;
	protected int height = 28;

	public OnOffButton(InputHandler inputHandler, String name) {
		handler = inputHandler;
		whoAmI = name;
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				toggle();
			}
		});
	}

	public void toggle() {
		if (!enable) {
			handler.addCommand("ALERT", whoAmI);
			return;
		}
		state = !state;
		handler.addCommand(whoAmI, state ? "ON" : "OFF");
		repaint();
	}

	public void setStateOn() {
		state = true;
		repaint();
	}

	public void setStateOff() {
		state = false;
		repaint();
	}

	public boolean getState() {
		return state;
	}

	public void setEnable(boolean e) {
		enable = e;
	}

	public void paintComponent(Graphics g) {
		g.setColor(state ? new Color(0, 220, 0) : new Color(0, 70, 0));
		g.fillRect(width / 2 - 8, height - 6, 16, 4);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
