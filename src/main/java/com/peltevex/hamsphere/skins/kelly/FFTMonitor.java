/*
 * Draws a simulated spectrum display for the receiver on a fixed 361 by 76 pixel panel and turns
 * clicks on it into frequency-change commands. A low-priority background thread wakes every 100
 * ms, copies the receive frequency into redLine while enabled, and requests a repaint.
 * paintComponent then reads peak pairs from the receiver's FFT data, draws a 10 by 10 grid, and
 * renders 1000 steps of 100 Hz as random noise bars with peaks shaped around each reported
 * frequency. Clicks and the red line share one 0 to 100 kHz scale across the width, and nothing
 * but the background is drawn while enable is false.
 */
package com.peltevex.hamsphere.skins.kelly;

import com.peltevex.hamsphere.InputHandler;
import com.peltevex.hamsphere.Receiver;
import com.peltevex.hamsphere.TCPConnection;
import com.peltevex.hamsphere.Transmitter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.TextArea;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class FFTMonitor extends JPanel implements Runnable {
	static final long serialVersionUID = 0L;

	
	Image offScreenBuffer;
	
	static Color bg;
	static Color fg;
	static Color fgWeak;
	static Color fgHarder;
	static Color fgRed;
	
	TCPConnection tc;
	/**
	 * Receive frequency in Hz on the display's 0 to 100000 scale, starting at 55000; it is
	 * overwritten from the receiver on each tick while enabled.
	 */
	int redLine = 55000;
	boolean kicked = false;
	boolean showFFT = true;
	TextArea chat;
	
	String lastError = "";
	
	
	InputHandler handler;
	
	int dataTimer;

    
	Receiver rx;
	Transmitter tx;
	
    /**
     * Only the thread stored here may keep running the refresh loop; volatile so that clearing it
     * in stop or destroy is seen by the loop, which then exits after its current sleep and
     * repaint.
     */
    protected volatile Thread myThread;
    /**
     * Fixed drawing size set by the constructor; it scales both the grid and the
     * click-to-frequency mapping.
     */
    int height;
    int width;
    
    
    protected boolean enable = false;
 
 
    public FFTMonitor(InputHandler handler) {
 
    	
    	this.handler = handler; 
    	// The colours are static, so every construction reassigns them for all instances.
    	bg = new Color(33,33,33);
		fg = new Color(240,240,240);
		fgWeak = new Color(66,66,66);
		fgHarder = new Color(150,150,150);
		fgRed = new Color(200,0,0);
		rx = handler.getRx();
		tx = handler.getTx();
    	width = 361;
    	height = 76;
    	
		
    	MouseListener myMouseListener = new MouseListener(){
				public void mousePressed(MouseEvent e){}

				public void mouseClicked(MouseEvent e) {
					// While disabled, a click does not tune; it raises an FFT alert through the
					// input handler instead.
					if (!enable) {
						sendCommand("ALERT", "FFT");
						return;
					}
		    		setFreq(e.getX());
				}
				public void mouseEntered(MouseEvent e){}
				public void mouseExited(MouseEvent e){}
				public void mouseReleased(MouseEvent e){}
			};
    	
		addMouseListener(myMouseListener);

		
		
    	// The refresh thread starts as soon as construction finishes, so the panel repaints every
    	// 100 ms from creation until stop or destroy.
    	init();
 
    }
    
    /* Send freq change to radio */
    private void setFreq(int x) {
    	
		double xd = x;
		double wd = width;
		
		// Maps the click to whole kHz, truncating: 180 / 361 * 100 = 49.86, floored to 49 and sent
		// as "49000".
		int t = (int) Math.floor((xd / wd) * 100);
		String freq = Integer.toString(t*1000);
		
		sendCommand("FFT_QRG_CHANGE", freq);
		
    }
    
    private void sendCommand(String command, String value) {
		handler.addCommand(command, value);
   
	}

    
    public void run() {
 
        // stop and destroy end the loop by clearing myThread; init starts a new one.
        while (myThread == Thread.currentThread()) {
            // Interruption is ignored; only clearing myThread ends the loop.
            try { Thread.sleep(100); } catch (InterruptedException ex) { }
            if (enable) {
            	/* Fetch the redline for the FFT display */
            	redLine = rx.getQrg();
            }
            // Repaints even while disabled, which keeps the cleared background showing.
            repaint();
        }

    }
 
    public void init () {
		myThread = new Thread(this);
		myThread.setPriority(Thread.MIN_PRIORITY); 
		myThread.start();
    }
    public void stop() {
    	myThread = null;
    }
    public void destroy() {
    	myThread = null;
    }

	public void setPeak(int value, int freq) {
		
	}

	
	public void setShowFFT(boolean set) {
		showFFT = set;
	}


	public String getLastError() {
		return lastError;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}


	public void setRedLine(int redLine) {
		this.redLine = redLine;
	}
	

	/* Actual drawing is done here */
	public void paintComponent(Graphics g) {

		// Non-opaque, so the method paints its own background below instead of relying on Swing to
		// fill it.
		super.setOpaque(false);	
		super.paintComponent(g);
		
    	String peakFreq[] = new String[80];	
    	String peakLevel[] = new String[80];
    	
    	

    	
		int loop = 0;
		 /* Clear panel */
		g.setColor(getBackground());
		g.fillRect(0, 0, width, height);
		g.setColor(getForeground());
		setBackground(bg);
		g.drawRect(0,0,width,height);
		g.setColor(bg);
		g.fillRect(0,0,width,height);
		
		if (!enable) return;
		
		// After the first two bytes, the data is read as pairs: an unsigned frequency byte scaled
		// to 300..100200 Hz and an unsigned level byte 0..255. A frequency byte of 128 gives 300 +
		// (int)(128 / 255 * 99900) = 50445. Each pair fills one slot of the string arrays, and
		// loop ends as the peak count.
		byte[] fftData = rx.getFFTData();
    	for (int i=2; i<fftData.length; i+=2) {
    		
    		peakFreq[loop] = Integer.toString(300 + (int) ( (fftData[i] & 0xFF) / 255.0 * 99900.0 ));
    		peakLevel[loop] = Integer.toString(fftData[i+1] & 0xFF);
    		loop++;
    	}	
		
		
		// Rows every height / 10 = 7 px, at 0, 7, ..., 63.
		int hd = height / 10;
		for (int i = 0; i < 10; i++) {
			
			g.setColor(fgWeak);
			g.drawLine(0, i * hd, width, i * hd);
		}
				
		
		if (!enable) return;
		
		// Columns every width / 10 = 36 px, labelled 10 to 90 kHz at the right end of each
		// division; the right half is shifted 2 px, and the last division has no label.
		int wd = width / 10;
		for (int i = 0; i < 10; i++) {
			/* Draw a line for each 10 khz */
			g.setColor(fgWeak);
			if (i > 4) {
				g.drawLine(i * wd + 2, height, i * wd + 2, 0);
				g.setColor(fgHarder);
				
				if (i < 9)
					g.drawString("" + ((i+1)*10), (i+1)*wd - 5, 10);
			} else {
				g.drawLine(i * wd, height, i * wd, 0);
				g.setColor(fgHarder);
				g.drawString("" + ((i+1)*10), (i+1)*wd - 6, 10);
				
				
			}
		} 
		g.setColor(fgWeak);

		g.drawLine(width, height, width, 0);
		
		
		g.setColor(fg);

		if (showFFT) {
			
			boolean drawn = false;

			
			int noiseOffset = 6;
			int noiseDelta = 12;
			// Integer division gives 100000 / 361 = 277, so step f lands at x = f / 277, about
			// three steps share a pixel column, and 99900 lands at 360.
			int divider = 100000/width;
			for (int f=0; f<100000; f += 100) {

				// The baseline is random noise in [6, 18) px. Where peaks overlap, each peak
				// reuses the height left by the previous one as its peak / 3 term.
				double peak = (Math.random() * noiseDelta + noiseOffset);
				drawn = false;
				for (int j = 0; j < loop; j++) {
					
					
					float peakValue = Float.parseFloat(peakLevel[j].trim());
					int midQ = Integer.parseInt(peakFreq[j].trim());
					
				    // Each peak spans 1200 Hz either side of its centre.
				    int lowerQ = midQ - 1200;
				    int upperQ = midQ + 1200;
					
					g.setColor(fg);
					
					
					
					if (f >= lowerQ && f <= upperQ) {
						/* Check which side of the peak we are going down on */
						if (f >= lowerQ && f <= midQ ) {
							/* Calculate weakness Q so that stronger peaks a less weak */
							
							double peak1 = (f - lowerQ) / (500.0 - peakValue*17.0);
							// Height rises quadratically towards the centre. At level 20 the
							// divisor is 500 - 340 = 160, so at the centre (1200 / 160)² = 56.25,
							// plus 2 to 6 of noise plus 10, gives about 68 to 72 px; level 0 gives
							// only 5.76 plus 12 to 16.
							peak1 *= peak1;
							
							
							peak = peak1 + peak/3.0 + 10.0;
							
							} else {
							// Mirrors the rising side, measured from the upper edge.
							double peak1 = (upperQ - f) / (500.0 - peakValue*17.0);
							peak1 *= peak1;
							
							peak = peak1 + peak/3.0 + 10.0;
							
							}

						
						// Every peak covering the step draws its own bar at the same x.
						g.drawLine(f/divider,height, f/divider, height-(int)peak);
								
						drawn = true;	
					}	
					
					
     			}
				
				// Under a peak, the red line covers the peak bar; otherwise the noise bar drawn
				// next repaints its lower part in the foreground colour.
				if (Math.abs(f-redLine) < 100) {
					/* Draw a red line on rx freq */
      				g.setColor(fgRed);
      				g.drawLine(f/divider,height, f/divider, 0);
					   
				}
				
				g.setColor(fg);
				if (!drawn) {
					g.drawLine(f/divider,height, f/divider, height-(int)peak);
				}
				
				
				
			}
		}	
		
	}
 
	public void setEnable(boolean enable) {
		this.enable = enable;
		// Disabling repaints at once, so the display clears without waiting for the next tick.
		if (!enable)
			repaint();
		
	}

	public int getRedLine() {
		return redLine;
	}

	/**
	 * These return the fixed drawing size, not the size the layout gives the panel.
	 */
	public int getHeight() {
		return height;
	}
	
	public int getWidth() {
		return width;
	}

 
 
}
