/*
 * Receives fixed-size audio packets over a TCP connection, plays them on a Java Sound playback
 * line, and routes the control messages that can trail each packet to the InputHandler. setLine
 * opens an 8 kHz, 16-bit, mono, little-endian line on the chosen mixer; start then runs run on a
 * high-priority thread. Each loop reads a 1602-byte packet (1600 audio bytes, a sequence byte and
 * a control-length byte), handles any control bytes through handleReceivedData, then scales,
 * meters, clips and writes the audio. Tones queued by beep or beepAlert, built by init, play after
 * a frame. stop ends the loop and waits for the thread.
 */
package com.peltevex.hamsphere;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class RxNoCodec implements Runnable {
	/**
	 * Bytes of silence written for each packet while override is set, matching the audio part of a
	 * packet.
	 */
	static final int FRAME_SIZE = 1600;
	static final int AUDIOBUFFER = 51200;

	static String modeString[];

	InputHandler handler;
	
	/**
	 * Master gain of the open playback line, looked up in setLine; it stays null if setLine never
	 * got that far.
	 */
	FloatControl gainControl;

	FloatControl gainControl2;

	Thread myThread;
	DataLine.Info info;

	Thread tickerThread;
	/**
	 * Set by beep and beepAlert from other threads, then checked and cleared by run after a frame
	 * has been written.
	 */
	boolean beepIt = false;
	boolean beepAlert = false;
	byte note[];
	byte alertNote[];

	/**
	 * Multiplies every unpacked sample in run; with the later factor of 3 the net gain is 3 times
	 * this value.
	 */
	float rxDamper = 0.6f;
	
	int qrg;

	int DSB = 0, CW = 1;
	int mode = DSB;
	float maxGain;
	float minGain;
	float volume;

	/**
	 * Sequence byte of the last packet read, 0 to 255; run resets it to 0 after the two priming
	 * reads.
	 */
	int sequence = 0;
	/**
	 * Length in bytes, 0 to 255, of the control message that follows the current packet on the
	 * stream.
	 */
	int messByte = 0;
	/**
	 * While true, run still reads each packet and its control message but plays silence in place
	 * of the audio.
	 */
	boolean override = false;
	boolean on = true;

	Mixer playBackMixer;

	// Buffers for clustering
	final static int ENCODED_PACKET_SIZE = 28;
	/**
	 * Offset of the sequence byte in a packet; the control-length byte sits right after it, at
	 * 1601.
	 */
	final static int FULL_PACKET_SIZE = 1600;
	final static int CLUSTER_BUFFER_SIZE = 10;

	/**
	 * The getters read the slot at the pointer and then decrement it, so slot 0 is never returned.
	 */
	String[] clusterData = new String[CLUSTER_BUFFER_SIZE];
	int clusterPtr = 0;

	String[] privateData = new String[CLUSTER_BUFFER_SIZE];
	int privatePtr = 0;

	// Buffers for chat
	String[] chatData = new String[CLUSTER_BUFFER_SIZE];
	int chatPtr = 0;

	String[] alertData = new String[CLUSTER_BUFFER_SIZE];
	int alertPtr = 0;

	Transmitter tx;

	/**
	 * Scales how fast the VU meter falls in run; the default 1.2 gives 0.18 per frame.
	 */
	float agc = 1.2f;

	/**
	 * The whole 'M' control payload, including its two header bytes; null until one arrives.
	 */
	protected byte[] userCredentials;

	static final int CONTROL_BUFFER_SIZE = 40;

	static final int SAMPLING_RATE = 8000;
	static final int BUFFER_LENGTH = 1600;

	static final int SPEEX_UWB_MODE = 2;
	static final int SPEEX_WB_MODE = 1;
	static final int SPEEX_NB_MODE = 0;

	static final int CODEC_MODE = SPEEX_NB_MODE;

	int bufferLengthInBytes = BUFFER_LENGTH;

	/**
	 * vu is the frame's mean absolute sample divided by 220; oldVu is the smoothed meter between 0
	 * and 72 that getVU returns.
	 */
	double vu = 0;
	double oldVu = 0;

	boolean peak = false;
	int filter = 0;

	byte[] tmp = new byte[BUFFER_LENGTH + 2];
	AudioFormat format;

	int numBytesRead = 0;

	boolean majorloop = true;

	byte[] fftData = new byte[0];

	/**
	 * Holds the 800 damped samples of one frame before the output gain is applied.
	 */
	float[] floatBuffer = new float[BUFFER_LENGTH + 10];

	/** FIR Stuff **/

	FIRFilter ifilter;

	/**
	 * Symmetric 17-tap coefficient sets, filled in by init.
	 */
	float[] filter2Coefficients = new float[17];
	float[] filter1Coefficients = new float[17];
	float[] filter0Coefficients = new float[17];
	float[] band0Filter = new float[17];

	/**
	 * Receive buffer for a whole packet, shared by run and skipFeed.
	 */
	byte[] audioData = new byte[BUFFER_LENGTH + 2];
	byte[] slaskData = new byte[BUFFER_LENGTH + 2];
	byte[] outputnull = new byte[BUFFER_LENGTH + 1];
	/**
	 * Little-endian PCM bytes of the processed frame, written to the line.
	 */
	byte[] output = new byte[BUFFER_LENGTH + 2];
	byte[] empty = new byte[BUFFER_LENGTH + 2];

	TCPConnection tc;

	SourceDataLine playbackLine = null;
	TargetDataLine captureLine = null;

	/**
	 * Opens no audio resources; setLine must succeed before start.
	 */
	public RxNoCodec(TCPConnection tc, InputHandler handler) {
		this.tc = tc;
		this.handler=handler;
		for (int i = 0; i < BUFFER_LENGTH; i++) {
			outputnull[i] = 0;
		}

	}

	/**
	 * Builds the two beep tones: 1000 Hz for 0.05 s is 400 samples (800 bytes), and 800 Hz for 0.1
	 * s is 800 samples.
	 */
	public void init() {

		ifilter = new FIRFilter(17);

		this.note = note(1000, 0.05, 2000);
		this.alertNote = note(800, 0.1, 2000);

		filter2Coefficients[0] = -0.0502361f;
		filter2Coefficients[1] = -0.0664177f;
		filter2Coefficients[2] = -0.0874184f;
		filter2Coefficients[3] = -0.0756774f;
		filter2Coefficients[4] = -0.0306110f;
		filter2Coefficients[5] = 0.0461457f;
		filter2Coefficients[6] = 0.131311f;
		filter2Coefficients[7] = 0.199269f;
		filter2Coefficients[8] = 0.224424f;
		filter2Coefficients[9] = 0.199269f;
		filter2Coefficients[10] = 0.131311f;
		filter2Coefficients[11] = 0.0461457f;
		filter2Coefficients[12] = -0.0306110f;
		filter2Coefficients[13] = -0.0756774f;
		filter2Coefficients[14] = -0.0874184f;
		filter2Coefficients[15] = -0.0664177f;
		filter2Coefficients[16] = -0.0502361f;

		filter1Coefficients[0] = -0.044657823f;
		filter1Coefficients[1] = -0.0001558928f;
		filter1Coefficients[2] = -0.07136269f;
		filter1Coefficients[3] = -0.08389223f;
		filter1Coefficients[4] = 0.012664462f;
		filter1Coefficients[5] = -0.087031715f;
		filter1Coefficients[6] = -0.17215599f;
		filter1Coefficients[7] = 0.19129384f;
		filter1Coefficients[8] = 0.5010304f;
		filter1Coefficients[9] = 0.19129384f;
		filter1Coefficients[10] = -0.17215599f;
		filter1Coefficients[11] = -0.087031715f;
		filter1Coefficients[12] = 0.012664462f;
		filter1Coefficients[13] = -0.08389223f;
		filter1Coefficients[14] = -0.07136269f;
		filter1Coefficients[15] = -0.0001558928f;
		filter1Coefficients[16] = -0.044657823f;

		filter0Coefficients[0] = 0.0010167887f;
		filter0Coefficients[1] = -0.06677994f;
		filter0Coefficients[2] = -0.03731688f;
		filter0Coefficients[3] = -0.032379076f;
		filter0Coefficients[4] = -0.112988755f;
		filter0Coefficients[5] = 0.030975519f;
		filter0Coefficients[6] = -0.19009738f;
		filter0Coefficients[7] = 0.08056337f;
		filter0Coefficients[8] = 0.65503186f;
		filter0Coefficients[9] = 0.08056337f;
		filter0Coefficients[10] = -0.19009738f;
		filter0Coefficients[11] = 0.030975519f;
		filter0Coefficients[12] = -0.112988755f;
		filter0Coefficients[13] = -0.032379076f;
		filter0Coefficients[14] = -0.03731688f;
		filter0Coefficients[15] = -0.06677994f;
		filter0Coefficients[16] = 0.0010167887f;

		band0Filter[0] = -0.042595994f;
		band0Filter[1] = -4.7144752e-08f;
		band0Filter[2] = -0.043853585f;
		band0Filter[3] = -3.6369602e-08f;
		band0Filter[4] = -0.04476528f;
		band0Filter[5] = -2.251187e-09f;
		band0Filter[6] = -0.04531766f;
		band0Filter[7] = -2.5374169e-08f;
		band0Filter[8] = 0.8691255f;
		band0Filter[9] = -2.5374169e-08f;
		band0Filter[10] = -0.04531766f;
		band0Filter[11] = -2.251187e-09f;
		band0Filter[12] = -0.04476528f;
		band0Filter[13] = -3.6369602e-08f;
		band0Filter[14] = -0.043853585f;
		band0Filter[15] = -4.7144752e-08f;
		band0Filter[16] = -0.042595994f;

	}

	/**
	 * driverIndex counts only mixers that offer a SourceDataLine, the same numbering listMixers
	 * prints. Each failure is reported to the handler with a debug code and returns false.
	 */
	public boolean setLine(int driverIndex) {

		format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, SAMPLING_RATE, 16, 1,
				(16 / 8) * 1, SAMPLING_RATE, false);

		info = new DataLine.Info(SourceDataLine.class, format);

		try {
			playBackMixer = getMixer(driverIndex);

			if (playBackMixer == null) {
				handler.addCommand("DEBUG_MESSAGE", "2101", "Cannot get playBackMixer");
				return false;
			}

			playbackLine = (SourceDataLine) playBackMixer.getLine(info);

			if (playbackLine != null) {
				// 102400 bytes at 16000 bytes per second buffers 6.4 seconds of audio.
				playbackLine.open(format, 102400);
				gainControl = (FloatControl) playbackLine
						.getControl(FloatControl.Type.MASTER_GAIN);

				if (gainControl != null) {
					maxGain = gainControl.getMaximum();
					minGain = gainControl.getMinimum();
					// Applies the last stored volume; setMasterVolume may leave the gain unchanged
					// during PTT or when the value is out of range.
					setMasterVolume(volume);
				}
				playbackLine.start();
				return true;
			} else {
				handler.addCommand("DEBUG_MESSAGE", "2102", "Cannot get playBackLine");
				return false;
			}

		} catch (Exception e) {
			handler.addCommand("DEBUG_MESSAGE", "2104", e.getMessage());
			if (playbackLine != null) playbackLine.close();
			return false;
		}

	}

	/**
	 * Needs a successful setLine first, since it calls playbackLine directly.
	 */
	public void start() {
		majorloop = true;

		playbackLine.start();

		myThread = new Thread(this);
		myThread.setPriority(Thread.MAX_PRIORITY);
		myThread.start();

	}

	public void run() {

		int i, j;

		/* Drain two packets before starting playback */
		receiveDirect();
		receiveDirect();
		sequence = 0;

		float result;
		int numSamples = 0;
		int numSamplesRead = 0;

		int numBytesRemaining;

		// The loop ends when the connection drops, stop clears majorloop, or the line is closed.
		while (tc.isConnected() && majorloop && playbackLine.isOpen()) {

			// The full 1602 bytes are read first, so the sequence and length bytes are read from
			// the fixed offsets of this packet.
			tc.receiveBytes(audioData, BUFFER_LENGTH + 2);
			sequence = audioData[FULL_PACKET_SIZE] & 0xFF;

			messByte = audioData[FULL_PACKET_SIZE + 1] & 0xFF;

			// The control bytes come next on the stream and must be read now, or the next packet
			// read would start inside them.
			if (messByte > 0) {
				byte[] controlData = new byte[messByte];
				tc.receiveBytes(controlData, messByte);
				handleReceivedData(controlData, messByte);
			}

			if (override == true) {
				playbackLine.write(outputnull, 0, FRAME_SIZE);
				continue;
			}

			numBytesRead = tmp.length;

			numSamples = 0;

			/* Convert to 16-bit samples */
			short sh;
			numSamplesRead = 0;
			int rms = 0;

			setPeak(false);
			// Low byte first: bytes 0x34, 0x12 give 0x1234 = 4660, and 0xFF, 0xFF give -1. The
			// 1600 bytes yield 800 samples.
			for (i = 0; i < BUFFER_LENGTH; i += 2) {
				sh = (short) (audioData[i] & 0xFF);
				sh = (short) (sh + ((short) (audioData[i + 1] & 0xFF) << 8));
				floatBuffer[numSamples] = sh * rxDamper;

				numSamples++;

				// Flags a frame as peaking when any raw sample is within about 67 of full scale.
				if (Math.abs(sh) > 32700) {
					setPeak(true);
				}

				rms += Math.abs(sh);
			}

			// numSamples is always 800 here, so the division is safe; an average of 11000 gives a
			// vu of 50.
			int average = rms / numSamples;

			vu = average / 220;

			// The meter rises 0.3 per 100 ms frame up to 72, so climbing from 0 to full takes 240
			// frames, and it falls by 0.15 times agc.
			if (vu >= oldVu) {
				oldVu += 0.3;
				if (oldVu > 72.0)
					oldVu = 72.0;
			} else {
				oldVu -= (0.15 * agc);
				if (oldVu < 0)
					oldVu = 0;
			}

			// With filter set to 1, a Transmitter must already be given through setTransmitter.
			if (filter == 1) {
				tx.getBand();
			}

			numSamplesRead = 0;

			for (j = 0; j < numSamples; j++) {

				// Overall output gain is 3 * rxDamper, which is 1.8 with the default damper of
				// 0.6. Louder samples are clipped to the 16-bit range.
				result = floatBuffer[j] * 3;
				result = Math.max(-32768f, Math.min(32767f, result));

				// Example: a raw 20000 damped by 0.6 becomes 12000, times 3 gives 36000, clipped
				// to 32767.
				sh = (short) result;

				// Low byte first, to match the little-endian line format.
				output[numSamplesRead++] = (byte) (sh & 0xff);
				output[numSamplesRead++] = (byte) ((sh >> 8) & 0xff);
			}

			try {
				// write may take fewer bytes than asked, so the offset moves ahead by what has
				// been written until the frame is done.
				numBytesRemaining = numSamplesRead;
				while (numBytesRemaining > 0 && tc.isConnected()
						&& majorloop && playbackLine.isOpen()) {
					if (tc.isConnected() && majorloop
							&& playbackLine.isOpen()) {
						numBytesRemaining -= playbackLine.write(output, numSamplesRead - numBytesRemaining,
								numBytesRemaining);
					}
				}
			} catch (Exception e) {
				handler.addCommand("DEBUG_MESSAGE", "2107", e.getMessage());
				// Leaving the loop reaches playbackLine.stop below.
				break;
			}

			// After a beep, skipFeed drops the next three packets (300 ms of audio) but still
			// handles their control messages.
			if (beepIt == true) {

				this.play(note);
				skipFeed(tc, 3);
				beepIt = false;

			}

			if (beepAlert == true) {

				this.play(alertNote);
				skipFeed(tc, 3);
				beepAlert = false;

			}

		}

		playbackLine.stop();

	}

	/**
	 * Closing the line and clearing majorloop both end run's loop; the thread is then waited on
	 * until it returns.
	 */
	public void stop() {
		if (playbackLine != null) {
			playbackLine.close();
			playbackLine.stop();
			playbackLine.flush();
			playbackLine.drain();
		}

		majorloop = false;

		if (myThread != null) {
			while (myThread.isAlive()) {

			}
		}

		myThread = null;
	}

	/**
	 * Reads nr whole packets, throwing away the audio but passing each control message on.
	 */
	private void skipFeed(TCPConnection tc, int nr) {

		for (int i = 0; i < nr; i++) {
			tc.receiveBytes(audioData, BUFFER_LENGTH + 2);
			sequence = audioData[FULL_PACKET_SIZE] & 0xFF;
			messByte = audioData[FULL_PACKET_SIZE + 1] & 0xFF;
			if (messByte > 0) {
				byte[] controlData = new byte[messByte];
				tc.receiveBytes(controlData, messByte);
				handleReceivedData(controlData, messByte);

			}

		}
	}

	public void setFilter(int value) {
		filter = value;
	}

	public int getFilter() {
		return filter;
	}

	public void setPeak(boolean value) {
		peak = value;
	}

	public void setVolume(int vol) {
		volume = vol;
		setMasterVolume(vol);
	}

	private void addCredentials(byte[] data) {
		userCredentials = data;
		handler.addCommand("CREDENTIALS", "RECEIVED");
	}

	/**
	 * Example: with the pointer at 2, calls return slot 2, then slot 1, then the empty string.
	 */
	public String getClusterData() {
		if (clusterPtr > 0) {
			String data = clusterData[clusterPtr];
			clusterPtr--;
			if (clusterPtr < 0)
				clusterPtr = 0;
			return data;
		} else {
			return "";
		}
	}

	public String getPrivateData() {
		if (privatePtr > 0) {
			String data = privateData[privatePtr];
			privatePtr--;
			if (privatePtr < 0) {
				privatePtr = 0;
			}
			return data;
		} else {
			return "";
		}
	}

	public String getChatData() {
		if (chatPtr > 0) {
			String data = chatData[chatPtr];
			chatPtr--;
			if (chatPtr < 0)
				chatPtr = 0;
			return data;
		} else {
			return "";
		}
	}

	public String getAlertData() {
		if (alertPtr > 0) {
			String data = alertData[alertPtr];
			alertPtr--;
			if (alertPtr < 0)
				alertPtr = 0;
			return data;
		} else {
			return "";
		}
	}

	public boolean getPeak() {
		return peak;
	}

	/**
	 * The decoded text must have at least two characters, or substring fails and the message is
	 * reported as 2105 and dropped.
	 */
	private void handleReceivedData(byte[] data, int len) {
		String x = "";
		try {
			x = new String(data).substring(2);
		} catch (Exception e) {
			handler.addCommand("DEBUG_MESSAGE", "2105", e.getMessage());
			return;
		}
		// A payload starting with FULL is reported as 2106 and not dispatched by type.
		if(data.length >= 4 && data[0]=='F' && data[1]=='U'&& data[2]=='L'&& data[3]=='L') {
			handler.addCommand("DEBUG_MESSAGE", "2106","");	
			return;
		}
		
		// The second byte selects the message type
		switch (data[1] & 0xFF) {
		// FFT and credential payloads are stored whole, including the two header bytes. The other
		// types pass on the text after byte 1.
		case 'C':
			// Keeps a reference to the array itself, which getFFTData returns.
			fftData = data;
			break;
		case 'X':
			handler.addCommand("CONTROL_MESSAGE",new String(data).substring(2));
			break;
		case 'O':
			handler.addCommand("KICKED",new String(data).substring(2));
			break;
		case 'Z':
			handler.addCommand("WEB_PAGE_POPUP",new String(data).substring(2));
			break;
		case 'M':
			addCredentials(data);
			break;
		case 'H':
			handler.addCommand("CLUSTER_MESSAGE",new String(data).substring(2));
			break;
		case 'G':
			handler.addCommand("PRIVATE_MESSAGE",new String(data).substring(2));
			break;
		case 'I':
			handler.addCommand("CHAT_MESSAGE",new String(data).substring(2));
			break;
		case 'W':
			handler.addCommand("SERVER_MESSAGE",new String(data).substring(2));
			break;
		case 'N':
			handler.addCommand("ALERT_MESSAGE",new String(data).substring(2));
			break;
		case 'Y':
			handler.addCommand("COMMAND_MESSAGE",new String(data).substring(2));
			break;
		default:
			break;
		}

	}

	public int getQrg() {
		return qrg;
	}

	public void setQrg(int qrg) {
		this.qrg = qrg;
	}

	public void setOverride(boolean status) {
		override = status;
	}

	public byte[] getCredentials() {
		return userCredentials;

	}

	public void setAgc(float agc) {
		this.agc = agc;
	}

	public float getAgc() {
		return agc;
	}

	public void beep() {
		beepIt = true;
	}

	public void beepAlert() {
		beepAlert = true;

	}

	
	/**
	 * amplitude is the peak in 16-bit sample units; the array has one spare trailing byte that
	 * play does not write.
	 */
	public byte[] note(double hz, double duration, double amplitude) {
		int N = (int) (SAMPLING_RATE * duration);
		byte[] a = new byte[N * 2 + 1];
		int ptr = 0;
		for (int i = 0; i < N; i++) {
			double sample = amplitude
					* Math.sin(2 * Math.PI * i * hz / SAMPLING_RATE);
			// The cast truncates toward zero before the value is split into low and high bytes.
			short x = (short) sample;
			a[ptr] = (byte) x;
			a[ptr + 1] = (byte) (x >> 8);
			ptr += 2;
		}
		return a;

	}

	public void play(byte[] a) {
		// Leaves out the spare last byte, so an even number of bytes, whole samples, is written.
		playbackLine.write(a, 0, a.length - 1);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}
	
	/**
	 * Reads into a fresh buffer, so audioData is untouched; only the control message is handled.
	 */
	public void receiveDirect() {
		byte[] tmp = new byte[BUFFER_LENGTH + 2];
		tc.receiveBytes(tmp, BUFFER_LENGTH + 2);
		sequence = tmp[FULL_PACKET_SIZE] & 0xFF;
		messByte = tmp[FULL_PACKET_SIZE + 1] & 0xFF;
		if (messByte > 0) {

			byte[] controlData = new byte[messByte];
			tc.receiveBytes(controlData, messByte);
			handleReceivedData(controlData, messByte);

		}
	}

	public String listMixers() {
		String ret = "Available playback devices:\n";

		int index = 0;

		Mixer.Info[] aInfos = AudioSystem.getMixerInfo();
		for (int i = 0; i < aInfos.length; i++) {

			Mixer mixer = AudioSystem.getMixer(aInfos[i]);

			Line.Info lineInfo = new Line.Info(SourceDataLine.class);

			if (mixer.isLineSupported(lineInfo)) {
				ret = ret + index + ":" + aInfos[i].getName() + "\n";
				index++;
			}

		}
		// Mixers without playback lines are left out of the list; with none left, this is reported.
		if (index == 0) {
			ret = ret + "No devices available\n";

		}

		return ret;

	}



	/**
	 * Returns null when id is negative or not below the number of mixers that offer playback.
	 */
	public Mixer getMixer(int id) {

		Mixer.Info[] aInfos = AudioSystem.getMixerInfo();

		int index = 0;
		for (int i = 0; i < aInfos.length; i++) {

			Mixer mixer = AudioSystem.getMixer(aInfos[i]);

			Line.Info lineInfo = new Line.Info(SourceDataLine.class);

			if (mixer.isLineSupported(lineInfo)) {
				if (index == id)
					return mixer;
				index++;
			}

		}

		return null;

	}

	/**
	 * dB is 10 times the natural log of vol/12 + 0.001: vol 12 gives about 0.01 dB, vol 6 about
	 * -6.9 dB, vol 0 about -69.1 dB. Values outside the control's range are ignored, not clamped.
	 */
	public void setMasterVolume(float vol) {
		if (playbackLine == null)
			return;

		if (handler.getTx().getPtt()==true)
			return;

		float dB = (float) (Math.log(vol / 12 + .001) * 10);

		if (dB > maxGain)
			return;
		if (dB < minGain)
			return;

		gainControl.setValue(dB);
	}

	/**
	 * Sets the lowest gain the control allows; the stored volume is kept for setReceiveOn.
	 */
	public void killVolume() {
		if (playbackLine == null)
			return;
		if (gainControl == null)
			return;
		gainControl.setValue(minGain);
	}

	public void setDamper(float damper) {
		this.rxDamper = damper;
	}

	public void setTransmitter(Transmitter tx) {
		this.tx = tx;
	}

	public void setReceiveOn() {
		on = true;
		setMasterVolume(volume);
	}

	public void setReceiveOff() {
		on = false;
		killVolume();
	}

	/**
	 * Only drops the thread reference; the loop keeps running until stop or a lost connection ends
	 * it.
	 */
	public void destroy() {
		myThread = null;

	}

	/**
	 * The smoothed meter value, 0 to 72.
	 */
	public double getVU() {
		return oldVu;
	}

	public byte[] getFFTData() {
		return fftData;
	}

	public void setInputHandler(InputHandler handler) {
		this.handler=handler;
	}

}
