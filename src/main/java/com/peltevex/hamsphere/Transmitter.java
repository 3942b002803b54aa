/*
 * Routes transmit settings and actions to one of two backends that share the same TCPConnection
 * and InputHandler: TxNoCodec when the user's codec is 1, TxSpeexCodec for any other value. Both
 * backends are created and initialised in the constructor and live side by side. Most methods read
 * ud.getCodec() on every call, so changing the codec in UserData switches which backend later
 * calls reach; a setting stored through one backend is not copied to the other. selectCodec,
 * destroy, setInputHandler and setReceiver act on both backends instead.
 */
package com.peltevex.hamsphere;

public class Transmitter {

	TxSpeexCodec txCodec;
	TxNoCodec txNoCodec;
	
	InputHandler handler;
	UserData ud;
	
	/**
	 * ud must not be null, because every codec-dependent method calls getCodec on it.
	 */
	public Transmitter(TCPConnection tc,InputHandler handler,UserData ud) {
		txCodec=new TxSpeexCodec(tc,handler);
		txNoCodec=new TxNoCodec(tc,handler);
		
		txCodec.init();
		txNoCodec.init();
		this.handler=handler;
		this.ud=ud;
	}
	
	/**
	 * Stops both backends, then sets codecIndex as the line of the one picked by the codec
	 * argument rather than by ud, and returns that backend's result; neither backend is restarted
	 * here.
	 */
	public boolean selectCodec(int codec,int codecIndex) {
		if (codec==1) {
			txCodec.stop();
			txNoCodec.stop();
			return txNoCodec.setLine(codecIndex);
		} else {
			txCodec.stop();
			txNoCodec.stop();
			return txCodec.setLine(codecIndex);
		}
	}
	
	/**
	 * Starts only the backend that matches ud's current codec; the other is not touched.
	 */
	public void start() {
		if (ud.getCodec()==1) {
			txNoCodec.start();
		} else {
			txCodec.start();
		}
	}
	
	/**
	 * Destroys both backends whatever the codec is.
	 */
	public void destroy() {
		txCodec.destroy();
		txNoCodec.destroy();
	}
	
	public int getTicker() {
		if (ud.getCodec()==1) {
			return txNoCodec.getTicker();
		} else {
			return txCodec.getTicker();
		}
	}
	
	public void sendPing() {
		if (ud.getCodec()==1) {
			txNoCodec.sendPing();
		} else {
			txCodec.sendPing();
		}
	}
	
	public void setInputHandler(InputHandler handler) {
		txNoCodec.setInputHandler(handler);
		txCodec.setInputHandler(handler);
		
	}
	
	
	public void setReceiver(Receiver rx) {
		txNoCodec.setReceiver(rx);
		txCodec.setReceiver(rx);
	}
	
	/**
	 * Dispatches on the codec of the ud argument, which may differ from the stored ud that the
	 * other methods consult.
	 */
	public void login(UserData ud) {
		if (ud.getCodec()==1) {
			txNoCodec.login(ud);
		} else {
			txCodec.login(ud);
		}
	}
	
	public void setTicker(short tick) {
		if (ud.getCodec()==1) {
			txNoCodec.setTicker(tick);
		} else {
			txCodec.setTicker(tick);
		}
	}
	
	/**
	 * With codec 1 only band 6 is forwarded: setBand(3) then does nothing, and getBand keeps
	 * returning TxNoCodec's earlier band.
	 */
	public void setBand(int band) {
		if (ud.getCodec()==1) {
			if (band==6)
				txNoCodec.setBand(band);
		} else {
			txCodec.setBand(band);
		}
	}
	
	public int getBand() {
		if (ud.getCodec()==1) {
			return txNoCodec.getBand();
		} else {
			return txCodec.getBand();
		}
	}
	
	public void setQrg(int qrg) {
		if (ud.getCodec()==1) {
			txNoCodec.setQrg(qrg);
		} else {
			txCodec.setQrg(qrg);
		}
	}
	
	/**
	 * Unlike selectCodec, this stops neither backend and takes the codec from ud.
	 */
	public boolean setLine(int line) {
		if (ud.getCodec()==1) {
			return txNoCodec.setLine(line);
		} else {
			return txCodec.setLine(line);
		}
			
	}
	
	public void setPower(int pwr) {
		if (ud.getCodec()==1) {
			txNoCodec.setPower(pwr);
		} else {
			txCodec.setPower(pwr);
			
		}
	}
	
	public void sendChatMessage(String msg) {
		if (ud.getCodec()==1) {
			txNoCodec.sendChatMessage(msg);
		} else {
			txCodec.sendChatMessage(msg);
		}
	}
	
	public int getQrg() {
		if (ud.getCodec()==1) {
			return txNoCodec.getQrg();
		} else {
			return txCodec.getQrg();
		}
	}
	
	public double getVoxGain() {
		if (ud.getCodec()==1) {
			return txNoCodec.getVoxGain();
		} else {
			return txCodec.getVoxGain();
		}
	}
	
	public int getVoxDelay() {
		if (ud.getCodec()==1) {
			return txNoCodec.getVoxDelay();
		} else {
			return txCodec.getVoxDelay();
		}
	}
	
	public void setVoxGain(double value) {
		if (ud.getCodec()==1) {
			txNoCodec.setVoxGain(value);
		} else {
			txCodec.setVoxGain(value);
		}
	}
	
	public void setVoxDelay(int value) {
		if (ud.getCodec()==1) {
			txNoCodec.setVoxDelay(value);
		} else {
			txCodec.setVoxDelay(value);
		}
	}
	
	public int getComp() {
		if (ud.getCodec()==1) {
			return txNoCodec.getComp();
		} else {
			return txCodec.getComp();
		}
	}
	
	public void setComp(int value) {
		if (ud.getCodec()==1) {
			txNoCodec.setComp(value);
		} else {
			txCodec.setComp(value);
		}
	}
	
	public double getAttack() {
		if (ud.getCodec()==1) {
			return txNoCodec.getAttack();
		} else {
			return txCodec.getAttack();
		}
		
	}
	
	public double getRelease() {
		if (ud.getCodec()==1) {
			return txNoCodec.getRelease();
		} else {
			return txCodec.getRelease();
		}
	}
	
	public double getThresh() {
		if (ud.getCodec()==1) {
			return txNoCodec.getThresh();
		} else {
			return txCodec.getThresh();
		}
	}
	
	public void setMode(int value) {
		if (ud.getCodec()==1) {
			txNoCodec.setMode(value);
		} else {
			txCodec.setMode(value);
		}
	}
	
	public void setAttack(double value) {
		if (ud.getCodec()==1) {
			txNoCodec.setAttack(value);
		} else {
			txCodec.setAttack(value);
		}
	}
	
	public void setRelease(double value) {
		if (ud.getCodec()==1) {
			txNoCodec.setRelease(value);
		} else {
			txCodec.setRelease(value);
		}
	}
	
	public void setThresh(double value) {
		if (ud.getCodec()==1) {
			txNoCodec.setThresh(value);
		} else {
			txCodec.setThresh(value);
		}
	}
	
	public double getVU() {
		if (ud.getCodec()==1) {
			return txNoCodec.getVu();
		} else {
			return txCodec.getVu();
		}
	}
	
	public double getRealVU() {
		if (ud.getCodec()==1) {
			return txNoCodec.getRealVu();
		} else {
			return txCodec.getRealVu();
		}
	}
	
	/**
	 * setPttOn and setPttOff reach only the active backend, so switching codec while keyed leaves
	 * the other backend's PTT state as it was.
	 */
	public void setPttOn() {
		if (ud.getCodec()==1) {
			txNoCodec.setPttOn();
		} else {
			txCodec.setPttOn();
		}
	} 
	
	public void setSimOff(int value) {
		if (ud.getCodec()==1) {
			txNoCodec.setSimOff(value);
		} else {
			txCodec.setSimOff(value);
		}
	}
	
	public int getSimOff() {
		if (ud.getCodec()==1) {
			return txNoCodec.getSimOff();
		} else {
			return txCodec.getSimOff();
		}
	}
	
	public boolean getPtt() {
		if (ud.getCodec()==1) {
			return txNoCodec.getPtt();
		} else {
			return txCodec.getPtt();
		}
	}
	
	public double getBoost() {
		if (ud.getCodec()==1) {
			return txNoCodec.getBoost();
		} else {
			return txCodec.getBoost();
		}
	}
	
	public boolean getBoostStatus() {
		if (ud.getCodec()==1) {
			return txNoCodec.getBoostStatus();
		} else {
			return txCodec.getBoostStatus();
		}
	}
	
	public void setPttOff() {
		if (ud.getCodec()==1) {
			txNoCodec.setPttOff();
		} else {
			txCodec.setPttOff();
		}
	}
	
	public void setMicLevel(int value) {
		if (ud.getCodec()==1) {
			txNoCodec.setMicLevel(value);
		} else {
			txCodec.setMicLevel(value);
		}
	}
	
	public void setBoost(double value) {
		if (ud.getCodec()==1) {
			txNoCodec.setBoost(value);
		} else {
			txCodec.setBoost(value);
		}
	}
	
	public void setBoostOn() {
		if (ud.getCodec()==1) {
			txNoCodec.setBoostOn();
		} else {
			txCodec.setBoostOn();
		}
	}
	
	public void setBoostOff() {
		if (ud.getCodec()==1) {
			txNoCodec.setBoostOff();
		} else {
			txCodec.setBoostOff();
		}
	}
	
	/**
	 * Returns the listMixers text of the backend chosen by ud's codec.
	 */
	public String listDevices() {
		if (ud.getCodec()==1) {
			return txNoCodec.listMixers();
		} else {
			return txCodec.listMixers();
		}
	}

	
}
