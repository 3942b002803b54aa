/*
 * Draws the radio's LCD panel and turns clicks on it into commands for InputHandler. Each setter
 * stores one piece of state, such as the mode, the memory position, an indicator or the text line,
 * and then calls repaint, so paintComponent redraws the whole panel from the fields. While enable
 * is false, the panel paints only its background and a click sends ALERT LCD. The frequency
 * arrives as a char array that getDisplayText formats. The memory channels are nine strings, where
 * "" means an empty channel.
 */
package com.peltevex.hamsphere.skins.kelly;

import com.peltevex.hamsphere.InputHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * The display above the band scope: the indicators, the frequency digits, a text line for alerts,
 * information and technical data, and the row of memory channels. In memory mode a click on a
 * channel sends DIRMEM with that channel's index.
 */
public class LCDDisplay extends JComponent {
	static final long serialVersionUID = 0L;
	/**
	 * The click mapping, the painting loop and the memory array all depend on this count of cells
	 * along the bottom row.
	 */
	static final int MAX_CHANNELS = 9;
	static final Color BG = new Color(150, 170, 130);
	static final Color FG = new Color(20, 30, 20);
	static final Color WEAK = new Color(120, 140, 105);
	protected InputHandler handler;
	protected boolean enable = false;
	protected int width = 361;
	protected int height = 115;
	protected char[] display = new char[0];
	/**
	 * Only the value 1 is treated as memory mode; every other value behaves as VFO mode.
	 */
	protected int vfoMemMode = 0;
	protected int memPos = 0;
	protected String[] memory = new String[MAX_CHANNELS];
	protected boolean receiveOn = true;
	protected boolean cw = false;
	protected int filter = 0;
	protected String text = "";
	protected Color textColor = FG;
	/**
	 * 361 / 9 gives 40 pixels per channel cell. It is computed once from the initial width.
	 */
	protected int cellWidth = width / MAX_CHANNELS;
	/**
	 * 115 - 20 puts the channel row 95 pixels down; only clicks at or below it pick a channel.
	 */
	protected int cellTop = height - 20;

	public LCDDisplay(InputHandler inputHandler) {
		handler = inputHandler;
		for (int i = 0; i < MAX_CHANNELS; i++) memory[i] = "";
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (!enable) {
					handler.addCommand("ALERT", "LCD");
					return;
				}
				// With 40-pixel cells, x = 125 gives channel 3, and x = 360 gives 9, which the
				// bound check below drops.
				int channel = e.getX() / cellWidth;
				if (vfoMemMode == 1 && e.getY() >= cellTop && channel < MAX_CHANNELS) {
					handler.addCommand("DIRMEM", String.valueOf(channel));
				}
			}
		});
	}

	public void setDisplay(char[] digits) {
		display = digits;
		repaint();
	}

	public void setVfoMemMode(int mode) {
		vfoMemMode = mode;
		repaint();
	}

	public int getVfoMemMode() {
		return vfoMemMode;
	}

	public int getMaxChannels() {
		return MAX_CHANNELS;
	}

	public void setMemPos(int pos) {
		memPos = pos;
		repaint();
	}

	public int getMemPos() {
		return memPos;
	}

	public void storeInMemory(String qrg) {
		storeInMemory(qrg, memPos);
	}

	/**
	 * A null qrg empties the channel.
	 */
	public void storeInMemory(String qrg, int pos) {
		// pos must lie in 0..8, or the array access throws.
		memory[pos] = qrg == null ? "" : qrg;
		repaint();
	}

	/**
	 * The stored text, "" for an empty channel.
	 */
	public String getMemory(int pos) {
		return memory[pos];
	}

	/**
	 * Empties the active channel; in VFO mode no channel is active, and nothing changes.
	 */
	public void deleteActiveChannel() {
		if (vfoMemMode == 1) storeInMemory(null, memPos);
	}

	public void setReceiveOn() {
		receiveOn = true;
		repaint();
	}

	public void setReceiveOff() {
		receiveOn = false;
		repaint();
	}

	public void setDSB() {
		cw = false;
		repaint();
	}

	public void setCW() {
		cw = true;
		repaint();
	}

	public void setFilter(int filter) {
		this.filter = filter;
		repaint();
	}

	public void showAlert(String alert) {
		showText(alert, new Color(170, 0, 0));
	}

	public void showInfo(String info) {
		showText(info, FG);
	}

	public void showTech(String tech) {
		showText(tech, new Color(60, 60, 120));
	}

	private void showText(String s, Color c) {
		text = s == null ? "" : s;
		textColor = c;
		repaint();
	}

	/**
	 * The frequency as shown: seven digit places, with dots after the second and the fifth.
	 */
	public String getDisplayText() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			// For example, the digits {'1','4','2','5','0','0','0'} give "14.250.00". A position
			// past the array's end, or a zero char, becomes a space.
			char c = i < display.length && display[i] != 0 ? display[i] : ' ';
			sb.append(c);
			if (i == 1 || i == 4) sb.append('.');
		}
		return sb.toString();
	}

	public void setEnable(boolean e) {
		enable = e;
		repaint();
	}

	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setColor(BG);
		g2.fillRect(0, 0, width, height);
		// While disabled, only the blank panel is shown: no digits, indicators or channels.
		if (!enable) return;

		g2.setFont(new Font("SansSerif", Font.BOLD, 11));
		indicator(g2, receiveOn ? "RX" : "TX", 8, true);
		indicator(g2, "DSB", 40, !cw);
		indicator(g2, "CW", 75, cw);
		indicator(g2, "FIL" + filter, 105, true);
		indicator(g2, vfoMemMode == 1 ? "MR " + memPos : "VFO", 150, true);

		g2.setColor(FG);
		g2.setFont(new Font("Monospaced", Font.BOLD, 40));
		g2.drawString(getDisplayText(), 40, 58);
		g2.setFont(new Font("SansSerif", Font.BOLD, 12));
		g2.drawString("MHz", 320, 58);

		g2.setColor(textColor);
		g2.setFont(new Font("SansSerif", Font.PLAIN, 11));
		g2.drawString(text, 8, 84);

		for (int i = 0; i < MAX_CHANNELS; i++) {
			int x = i * cellWidth;
			// A cell is framed in full colour only when it is the active channel in memory mode.
			// Its label is also drawn bright when the channel holds text.
			boolean active = vfoMemMode == 1 && i == memPos;
			g2.setColor(active ? FG : WEAK);
			g2.drawRect(x + 2, cellTop, cellWidth - 4, 17);
			g2.setColor(memory[i].length() > 0 || active ? FG : WEAK);
			g2.drawString("M" + i, x + 12, cellTop + 13);
		}
	}

	private void indicator(Graphics2D g2, String s, int x, boolean on) {
		g2.setColor(on ? FG : WEAK);
		g2.drawString(s, x, 14);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
