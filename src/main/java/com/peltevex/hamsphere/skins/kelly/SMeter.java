/*
 * Shows a needle gauge of the signal level: the receiver's VU, or the transmitter's VU while its
 * PTT is on. A daemon thread at minimum priority calls repaint every 100 ms. Each paint reads the
 * level afresh through getLevel, so no level is kept here. The scale and the needle are drawn on
 * arcs whose centre lies below the component.
 */
package com.peltevex.hamsphere.skins.kelly;

import com.peltevex.hamsphere.InputHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Needle meter: the receive level (0..72) while receiving and the transmit level while PTT is on.
 * It repaints itself ten times a second, as FFTMonitor does.
 */
public class SMeter extends JComponent implements Runnable {
	static final long serialVersionUID = 0L;
	static final double FULL_SCALE = 72.0;
	/**
	 * setNeedleColor picks one of these by index modulo 3, so the value 4 selects the second
	 * colour.
	 */
	static final Color[] NEEDLE_COLORS = { new Color(200, 0, 0), new Color(20, 20, 20), new Color(0, 0, 180) };
	protected InputHandler handler;
	protected boolean enable = false;
	protected int needleColor = 0;
	protected int width = 190;
	protected int height = 110;
	protected Thread myThread;

	public SMeter(InputHandler inputHandler) {
		handler = inputHandler;
		myThread = new Thread(this);
		myThread.setPriority(Thread.MIN_PRIORITY);
		// As a daemon, this thread does not keep the JVM running once the other threads end.
		myThread.setDaemon(true);
		myThread.start();
	}

	public void run() {
		while (true) {
			try { Thread.sleep(100); } catch (InterruptedException ex) { }
			repaint();
		}
	}

	/**
	 * The level the needle shows now: 0 while disabled.
	 */
	public double getLevel() {
		if (!enable) return 0;
		if (handler.getTx().getPtt()) return handler.getTx().getVU();
		return handler.getRx().getVU();
	}

	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(new Color(235, 225, 190));
		g2.fillRect(0, 0, width, height);
		g2.setColor(new Color(60, 60, 60));
		g2.drawRect(0, 0, width - 1, height - 1);

		int cx = width / 2;
		// The pivot lies 20 pixels below the bottom edge, at (95, 130), with radius 102, so only
		// the top of the arc is visible.
		int cy = height + 20;
		int r = height - 8;
		// Scale from 150 degrees (0) to 30 degrees (full scale): S1..S9 in black, then +20, +40 in red.
		g2.setFont(new Font("SansSerif", Font.PLAIN, 9));
		String[] marks = { "1", "3", "5", "7", "9", "+20", "+40" };
		for (int i = 0; i < marks.length; i++) {
			// Seven marks 20 degrees apart: "1" at 150 degrees, "9" at 70 and "+40" at 30.
			double a = Math.toRadians(150 - 120.0 * i / (marks.length - 1));
			g2.setColor(i > 4 ? new Color(200, 0, 0) : Color.black);
			int x1 = cx + (int) ((r - 22) * Math.cos(a));
			int y1 = cy - (int) ((r - 22) * Math.sin(a));
			int x2 = cx + (int) ((r - 14) * Math.cos(a));
			int y2 = cy - (int) ((r - 14) * Math.sin(a));
			g2.drawLine(x1, y1, x2, y2);
			g2.drawString(marks[i], x2 - 5, y2 - 2);
		}
		// Levels above 72 are clipped. Level 0 points the needle at 150 degrees and level 36
		// points it straight up at 90.
		double a = Math.toRadians(150 - 120.0 * Math.min(getLevel(), FULL_SCALE) / FULL_SCALE);
		g2.setColor(NEEDLE_COLORS[needleColor % NEEDLE_COLORS.length]);
		g2.setStroke(new BasicStroke(2));
		g2.drawLine(cx, cy, cx + (int) ((r - 10) * Math.cos(a)), cy - (int) ((r - 10) * Math.sin(a)));
	}

	public void setEnable(boolean e) {
		enable = e;
	}

	public void setNeedleColor(int needleColor) {
		this.needleColor = needleColor;
	}

	public int getNeedleColor() {
		return needleColor;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
