package com.peltevex.hamsphere.skins.kelly;

import com.peltevex.hamsphere.InputHandler;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Push to talk: a press keys the transmitter and the release unkeys it. Locked (F8), the release
 * leaves it keyed and the next press unkeys it. While disabled, a press raises an alert instead.
 */
public class PTTButton extends JComponent {
	static final long serialVersionUID = 0L;
	protected InputHandler handler;
	protected boolean clicked = false;
	protected boolean locked = false;
	protected boolean enable = false;
	protected int width = 55;
	protected int height = 28;

	public PTTButton(InputHandler inputHandler) {
		handler = inputHandler;
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!enable) {
					handler.addCommand("ALERT", "PTT_BUTTON");
					return;
				}
				if (locked && clicked) release();
				else setClicked(true);
			}

			public void mouseReleased(MouseEvent e) {
				if (!locked && clicked) release();
			}
		});
	}

	private void release() {
		setClicked(false);
		handler.addCommand("PTT_BUTTON", "OFF");
	}

	/**
	 * true keys the transmitter and sends PTT_BUTTON ON; false only clears the state, its callers
	 * send OFF themselves.
	 */
	public void setClicked(boolean state) {
		clicked = state;
		if (state) handler.addCommand("PTT_BUTTON", "ON");
		repaint();
	}

	public boolean isClicked() {
		return clicked;
	}

	public void toggleLocked() {
		locked = !locked;
		if (!locked && clicked) release();
		repaint();
	}

	public boolean isLocked() {
		return locked;
	}

	public void setEnable(boolean e) {
		enable = e;
	}

	public void paintComponent(Graphics g) {
		g.setColor(clicked ? new Color(230, 0, 0) : new Color(80, 0, 0));
		g.fillRect(width / 2 - 8, height - 6, 16, 4);
		if (locked) {
			g.setColor(new Color(229, 180, 8));
			g.drawRect(width / 2 - 10, height - 8, 19, 7);
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
