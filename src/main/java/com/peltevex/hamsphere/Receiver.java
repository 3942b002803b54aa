/*
 * Wraps two receive paths, RxSpeexCodec and RxNoCodec, which share one TCP connection and input
 * handler. Most methods route each call to a single path by reading ud.getCodec() at that moment:
 * value 1 picks RxNoCodec and any other value picks the Speex path. The transmitter, frequency,
 * handler and destroy calls go to both paths. selectCodec instead decides from its own argument.
 */
package com.peltevex.hamsphere;

/**
 * A class for a receiver. 
 */

public class Receiver {
	RxSpeexCodec rxCodec;
	RxNoCodec rxNoCodec;
	InputHandler handler;
	UserData ud;

	/**
	 * Both paths are built and initialised here, so switching codec later builds nothing new.
	 */
	public Receiver(TCPConnection tc, InputHandler handler, UserData ud) {
		rxCodec = new RxSpeexCodec(tc, handler);
		rxNoCodec = new RxNoCodec(tc, handler);
		this.handler = handler;
		this.ud = ud;
		rxNoCodec.init();
		rxCodec.init();
	}
	
	/**
	 * Stops both paths, then sets the line only on the path chosen by codecNumber and returns that
	 * path's result. Later calls route by ud.getCodec(), so that value must match codecNumber or
	 * they will reach the other path.
	 */
	public boolean selectCodec(int codecNumber, int lineNumber) {
		if (codecNumber == 1)
		{
			rxCodec.stop();
			rxNoCodec.stop();
			return rxNoCodec.setLine(lineNumber);
		}
		else
		{
			rxCodec.stop();
			rxNoCodec.stop();
			return rxCodec.setLine(lineNumber);
		}
	}
	
	/**
	 * Starts only the path picked by the user data codec, for example RxNoCodec when getCodec() is
	 * 1.
	 */
	public void start() {
		if (ud.getCodec() == 1)
			rxNoCodec.start();
		else
			rxCodec.start();
	}
	
	public double getVU() {
		if (ud.getCodec() == 1)
			return rxNoCodec.getVU();
		else
			return rxCodec.getVU();
	}
	
	/**
	 * Both paths get the transmitter, so it stays attached whichever codec is active later.
	 */
	public void setTransmitter(Transmitter tx) {
		rxNoCodec.setTransmitter(tx);
		rxCodec.setTransmitter(tx);
	}
	
	public int getQrg() {
		if (ud.getCodec() == 1)
			return rxNoCodec.getQrg();
		else
			return rxCodec.getQrg();
	}
	
	public float getAgc() {
		if (ud.getCodec() == 1)
			return rxNoCodec.getAgc();
		else
			return rxCodec.getAgc();
	}
	
	/**
	 * Both paths get the same frequency, so the inactive one keeps the same value after a codec
	 * switch.
	 */
	public void setQrg(int newQrg) {
		rxNoCodec.setQrg(newQrg);
		rxCodec.setQrg(newQrg);
	}
	
	public void beep() {
		if (ud.getCodec() == 1)
			rxNoCodec.beep();
		else
			rxCodec.beep();
	}
	
	public void beepAlert() {
		if (ud.getCodec() == 1)
			rxNoCodec.beepAlert();
		else
			rxCodec.beepAlert();
	}
	
	public void setOverride(boolean overrideValue) {
		if (ud.getCodec() == 1)
			rxNoCodec.setOverride(overrideValue);
		else
			rxCodec.setOverride(overrideValue);
	}
	
	public void setInputHandler(InputHandler handler) {
		rxNoCodec.setInputHandler(handler);
		rxCodec.setInputHandler(handler);
	}
	
	public byte[] getFFTData() {
		if (ud.getCodec() == 1)
			return rxNoCodec.getFFTData();
		else
			return rxCodec.getFFTData();
	}
	
	public String getClusterData() {
		if (ud.getCodec() == 1)
			return rxNoCodec.getClusterData();
		else
			return rxCodec.getClusterData();
	}
	
	public String getPrivateData() {
		if (ud.getCodec() == 1)
			return rxNoCodec.getPrivateData();
		else
			return rxCodec.getPrivateData();
	}
	
	public String getChatData() {
		if (ud.getCodec() == 1)
			return rxNoCodec.getChatData();
		else
			return rxCodec.getChatData();
	}
	
	public byte[] getCredentials() {
		if (ud.getCodec() == 1)
			return rxNoCodec.getCredentials();
		else
			return rxCodec.getCredentials();
	}
	
	/**
	 * Destroys both paths, not just the active one.
	 */
	public void destroy() {
		rxNoCodec.destroy();
		rxCodec.destroy();
	}
	
	public void setReceiveOn() {
		if (ud.getCodec() == 1)
			rxNoCodec.setReceiveOn();
		else
			rxCodec.setReceiveOn();
	}
	
	public void setReceiveOff() {
		if (ud.getCodec() == 1)
			rxNoCodec.setReceiveOff();
		else
			rxCodec.setReceiveOff();
	}
	
	public void setFilter(int newFilter) {
		if (ud.getCodec() == 1)
			rxNoCodec.setFilter(newFilter);
		else
			rxCodec.setFilter(newFilter);
	}
	
	public int getFilter() {
		if (ud.getCodec() == 1)
			return rxNoCodec.getFilter();
		else
			return rxCodec.getFilter();
	}
	
	public void setVolume(int newVolume) {
		if (ud.getCodec() == 1)
			rxNoCodec.setVolume(newVolume);
		else
			rxCodec.setVolume(newVolume);
	}
	
	public boolean setLine(int newLine) {
		if (ud.getCodec() == 1)
			return rxNoCodec.setLine(newLine);
		else {
			return rxCodec.setLine(newLine);
		}
	}
	
	public void setAgc(float newAgc) {
		if (ud.getCodec() == 1)
			rxNoCodec.setAgc(newAgc);
		else
			rxCodec.setAgc(newAgc);
	}
	
	public void setMode(int mode) {
		if (ud.getCodec() == 1)
			rxNoCodec.setMode(mode);
		else
			rxCodec.setMode(mode);
	}
	
	public void setDamper(float newDamper) {
		if (ud.getCodec() == 1)
			rxNoCodec.setDamper(newDamper);
		else
			rxCodec.setDamper(newDamper);
	}
	
	public int getMode() {
		if (ud.getCodec() == 1)
			return rxNoCodec.getMode();
		else
			return rxCodec.getMode();
	}
	
	/**
	 * Returns the active path's listMixers text.
	 */
	public String listDevices() {
		if (ud.getCodec() == 1)
			return rxNoCodec.listMixers();
		else
			return rxCodec.listMixers();
	}

	/**
	 * Lists up to three callers, one per line as Class.method(), starting at stack index 1 to skip
	 * this method itself. With a five-frame stack, frames 1 to 3 are listed. With a single frame
	 * the result is the empty starting string.
	 */
	public String whoCalledMe() {
		String retVal="";
		StackTraceElement st[]=(new Throwable()).getStackTrace();
		if (st.length>=2)
		{
			for (int i=1; i<=3 && i<st.length; i++)
				retVal+=st[i].getClassName()+"."+st[i].getMethodName()+"()\n";
		}
		return retVal;
	}
	
}
