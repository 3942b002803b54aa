/*
 * Receives a stream of packets from a TCPConnection, each carrying one encoded Speex frame, a
 * sequence byte and an optional control payload. It decodes, scales, filters and plays the audio
 * on a Java Sound playback line, and passes each control payload to the InputHandler as a named
 * command. The worker thread in run() also tracks packet lag against the Transmitter's ticker,
 * keeps a smoothed VU level and a peak flag, and plays local beep tones. Callers must run init(),
 * setLine() and setTransmitter() before start(), since run() uses the decoder, filter, playback
 * line and transmitter without checks.
 */
package com.peltevex.hamsphere;

import java.io.StreamCorruptedException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.xiph.speex.SpeexDecoder;

public class RxSpeexCodec implements Runnable  {

	static String[] modeString;
	/**
	 * Size in bytes of the work buffers for one decoded frame; output and the silence buffers get
	 * one extra byte.
	 */
	final static int FRAME_SIZE=320; 
	final static int AUDIOBUFFER=FRAME_SIZE;
	InputHandler handler;
	FloatControl gainControl;
	FloatControl gainControl2;
	Thread myThread;	
	DataLine.Info info;
	Thread tickerThread;
	boolean beepIt=false;
	boolean beepAlert=false;
	byte[] note;
	byte[] alertNote;
	/**
	 * Gain applied to every decoded sample before filtering; at 0.6 a sample of 10000 becomes
	 * 6000.0. Set through setDamper.
	 */
	float rxDamper=0.6f;
	int qrg;
	int DSB=0;
	int CW=1;
	int mode=0;
	float maxGain=0;
	float minGain=0;
	float volume;
	/**
	 * Last sequence byte read from a packet header, 0 to 255; run() compares it with the
	 * transmitter ticker.
	 */
	int sequence=0;
	/**
	 * Length of the control payload that follows the current packet, 0 to 255; zero means there is
	 * none.
	 */
	int messByte=0;
	boolean override=false;
	boolean on=true;
	Mixer playBackMixer;
	final static int ENCODED_PACKET_SIZE=28; /* size of one encoded speex frame */
	final static int CLUSTER_BUFFER_SIZE=10;
	String [] clusterData=new String[CLUSTER_BUFFER_SIZE];
	int clusterPtr=0;
	String [] privateData=new String[CLUSTER_BUFFER_SIZE];
	int privatePtr=0;
	String [] chatData=new String[CLUSTER_BUFFER_SIZE];
	int chatPtr=0;
	String [] alertData=new String[CLUSTER_BUFFER_SIZE];
	int alertPtr=0;
	boolean runThread=false;
	Transmitter tx;
	/**
	 * Scales how fast the VU meter falls in run(): each quieter frame lowers oldVu by 0.15*agc,
	 * which is 0.18 at the default 1.2.
	 */
	float agc=1.2f;
	protected byte[] userCredentials;

	final static int CONTROL_BUFFER_SIZE=40;
	final static int SAMPLING_RATE=8000;
	/**
	 * Cap on the sample index into floatBuffer in run(); floatBuffer holds 1610 floats, so the
	 * clamp keeps writes in range.
	 */
	final static int BUFFER_LENGTH=1600;
	final static int SPEEX_UWB_MODE=2;
	final static int SPEEX_WB_MODE=1;
	final static int SPEEX_NB_MODE=0;
	final static int CODEC_MODE=SPEEX_NB_MODE;
	int bufferLengthInBytes = BUFFER_LENGTH;
	double vu=0; /* volume unit */
	double oldVu=0; 
	boolean peak=false;
	int filter=0; /* current filter in use */
	byte [] tmp = new byte[FRAME_SIZE];
	AudioFormat format;
	int numBytesRead=0;
	boolean majorloop=true;
	byte [] fftData=new byte[0];


	float[] floatBuffer= new float[1610];
	FIRFilter ifilter;
	float filter2Coefficients[]= new float[17];		
	float filter1Coefficients[]= new float[17];
	float filter0Coefficients[]= new float[17];
	float band0Filter[]= new float[17];
	byte[] audioData = new byte[FRAME_SIZE];
	byte[] slaskData = new byte[FRAME_SIZE];
	/**
	 * Filtered 16-bit little-endian audio for the playback line, two bytes per sample.
	 */
	byte[] output= new byte[FRAME_SIZE+1];
	/**
	 * Silent frame written instead of decoded audio when override is set in DSB mode.
	 */
	byte[] outputnull= new byte[FRAME_SIZE+1];
	byte[] empty= new byte[FRAME_SIZE+1];
	TCPConnection tc;
	SourceDataLine playbackLine=null;
	TargetDataLine captureLine=null;	
	SpeexDecoder decoder;



	/**
	 * Only stores the connection and handler; the decoder, filters and tones are built later by
	 * init().
	 */
	public RxSpeexCodec(TCPConnection tc,InputHandler handler) {
		this.tc=tc;
		this.handler=handler;

		// Zeroes the first FRAME_SIZE bytes, the span that run() writes from outputnull.
		int zerofill=0;
		while (zerofill<FRAME_SIZE) {
			outputnull[zerofill]=0x0;
			zerofill++;
		}

	}


	/**
	 * Builds the FIR filter, the two beep tones (1000 Hz for 50 ms and 800 Hz for 100 ms, both at
	 * amplitude 2000) and the Speex decoder. It also loads four 17-tap coefficient sets, each
	 * mirrored around index 8, and run() picks one of them by filter and band.
	 */
	public void init() {

		ifilter = new FIRFilter(17);
		note = note(1000, 0.05, 2000.0);
		alertNote = note(800, 0.1, 2000.0);
		decoder = new SpeexDecoder();

		/* FIR coefficients, used for filter 2 */
		filter2Coefficients[0]=-0.0502361f;
		filter2Coefficients[1]=-0.0664177f;
		filter2Coefficients[2]=-0.0874184f;
		filter2Coefficients[3]=-0.0756774f;
		filter2Coefficients[4]=-0.0306110f;
		filter2Coefficients[5]=0.0461457f;
		filter2Coefficients[6]=0.131311f;
		filter2Coefficients[7]=0.1992690f;
		filter2Coefficients[8]=0.2244240f;
		filter2Coefficients[9]= 0.1992690f;
		filter2Coefficients[10]=0.131311f;
		filter2Coefficients[11]=0.0461457f;
		filter2Coefficients[12]=-0.0306110f;
		filter2Coefficients[13]=-0.0756774f;
		filter2Coefficients[14]=-0.0874184f;
		filter2Coefficients[15]=-0.0664177f;
		filter2Coefficients[16]=-0.0502361f;

		/* FIR coefficients, used for filter 1 when the band is not 0 */
		filter1Coefficients[0]= -0.044657823f;
		filter1Coefficients[1]=-0.0001558928f;
		filter1Coefficients[2]=-0.07136269f;
		filter1Coefficients[3]=-0.08389223f;
		filter1Coefficients[4]= 0.012664462f;
		filter1Coefficients[5]=-0.087031715f;
		filter1Coefficients[6]=-0.17215599f;
		filter1Coefficients[7]= 0.19129384f;
		filter1Coefficients[8]= 0.5010304f;
		filter1Coefficients[9]= 0.19129384f;
		filter1Coefficients[10]=-0.17215599f;
		filter1Coefficients[11]=-0.087031715f;
		filter1Coefficients[12]= 0.012664462f;
		filter1Coefficients[13]=-0.08389223f;
		filter1Coefficients[14]=-0.07136269f;
		filter1Coefficients[15]=-0.0001558928f;
		filter1Coefficients[16]=-0.044657823f;

		/* FIR coefficients, used for filter 0 */
		filter0Coefficients[0]= 0.0010167887f;
		filter0Coefficients[1]=-0.06677994f;
		filter0Coefficients[2]=-0.03731688f;
		filter0Coefficients[3]=-0.032379076f;
		filter0Coefficients[4]=-0.112988755f;
		filter0Coefficients[5]=0.030975519f;
		filter0Coefficients[6]=-0.19009738f;
		filter0Coefficients[7]=0.08056337f;
		filter0Coefficients[8]=0.65503186f;
		filter0Coefficients[9]=0.08056337f;
		filter0Coefficients[10]=-0.19009738f;
		filter0Coefficients[11]=0.030975519f;
		filter0Coefficients[12]=-0.112988755f;
		filter0Coefficients[13]=-0.032379076f;
		filter0Coefficients[14]=-0.03731688f;
		filter0Coefficients[15]=-0.06677994f;
		filter0Coefficients[16]=0.0010167887f;



		/* FIR coefficients, used for filter 1 on band 0 */
		band0Filter[0]=-0.042595994f;
		band0Filter[1]=-4.7144752e-08f;
		band0Filter[2]=-0.043853585f;
		band0Filter[3]=-3.6369602e-08f;
		band0Filter[4]=-0.044765280f;
		band0Filter[5]=-2.251187e-09f;
		band0Filter[6]=-0.045317660f;
		band0Filter[7]=-2.5374169e-08f;
		band0Filter[8]=0.8691255f;
		band0Filter[9]=-2.5374169e-08f;
		band0Filter[10]=-0.045317660f;
		band0Filter[11]=-2.251187e-09f;
		band0Filter[12]=-0.044765280f;
		band0Filter[13]=-3.6369602e-08f;
		band0Filter[14]=-0.043853585f;
		band0Filter[15]=-4.7144752e-08f;
		band0Filter[16]=-0.042595994f;

		// Initialize codec decoder
		decoder.init(CODEC_MODE, SAMPLING_RATE, 1, true);

	}

	public byte[] getFFTData() {
		return fftData;
	}

	/* start rx */
	public void start() {
		// Needs setLine to have opened playbackLine first; resetting majorloop lets a stopped
		// receiver restart with a fresh thread.
		majorloop=true;
		playbackLine.start();
		myThread = new Thread(this);
		myThread.setPriority(Thread.MAX_PRIORITY);
		myThread.start();
	}

	/* stop rx */
	public void stop() {
		// Closing the line makes playbackLine.isOpen() false, which is one of run()'s loop
		// conditions alongside majorloop; the loop below then spins until the worker thread has
		// exited before the reference is cleared.
		if (playbackLine!=null) {
			playbackLine.close();
			playbackLine.stop();
			playbackLine.flush();
			playbackLine.drain();
		}
		majorloop=false;
		if (myThread!=null) {
			while (myThread.isAlive()) { ; }
		}
		myThread=null;
	}

	public void setInputHandler(InputHandler handler) {
		this.handler=handler;
	}

	public void setTransmitter(Transmitter tx) {
		this.tx=tx;
	}

	/**
	 * Restores the stored volume after setReceiveOff muted the line with the minimum gain.
	 */
	public void setReceiveOn() {
		on=true;	
		setMasterVolume(volume);
	}

	public void setReceiveOff() {
		on=false;
		killVolume();
	}

	public void destroy() {
		myThread=null;
	}

	/**
	 * Returns the smoothed meter value from run(), 0 to 72, not the raw per-frame vu.
	 */
	public double getVU() {
		return oldVu;
	}

	/**
	 * Each pass reads one 30-byte packet (28 codec bytes, a sequence byte and a control length)
	 * and hands any control payload to handleReceivedData. It then decodes the frame, estimates
	 * lag, and scales, meters, filters and writes the audio. The loop ends when the connection
	 * drops, stop() is called, the line closes or a write throws.
	 */
	public void run() {		
		int pLoss=0;
		int skippo=0;
		int counter=0;
		int average=0;
		// Control payloads in these packets are still dispatched; only their audio is ignored.
		receiveDirect(); /* discard the first two packets */
		receiveDirect();
		sequence=0;
		int numSamplesRead=0;
		int lastAverage=0;

		while ((tc.isConnected() && majorloop && playbackLine.isOpen())) {
			// The control payload length comes from the header, so the payload must be read right
			// after the 30-byte header to keep the stream aligned.
			tc.receiveBytes(audioData,ENCODED_PACKET_SIZE+2);
			sequence=audioData[ENCODED_PACKET_SIZE]&0xFF;
			messByte=audioData[ENCODED_PACKET_SIZE+1]&0xFF;
			if (messByte>0) {
				byte[] controlData=new byte[messByte];
				this.tc.receiveBytes(controlData,messByte);
				handleReceivedData(controlData,messByte);
			}
			// A corrupt frame gets no lag accounting and no playback, but its control data has
			// already been handled.
			try {
				decoder.processData(audioData, 0, ENCODED_PACKET_SIZE);
				tmp=new byte[decoder.getProcessedDataByteSize()];
				decoder.getProcessedData(tmp,0);
			} catch (StreamCorruptedException sce) {
				continue; 
			}

			// Lag between the transmitter ticker and the packet sequence, both modulo 256: ticker
			// 10 and sequence 7 give 3, while ticker 5 and sequence 250 wrap to 256-250+5=11.
			int skip;
			if (tx.getTicker()>=sequence) {
				skip=tx.getTicker()-sequence;
			} else {
				skip=256-sequence+tx.getTicker();
			}
			pLoss=pLoss+(skip);
			counter++;

			// Every 20 decoded frames the summed lag becomes an integer average (a total of 50
			// gives 2) and the accumulator restarts.
			if (counter>=20) {
				average=pLoss/counter;
				pLoss=0;
				counter=0;
			}

			// In DSB mode with override set, 320 zero bytes replace the decoded frame, and
			// metering and filtering are skipped for that frame.
			if (override && mode==DSB) {
				playbackLine.write(outputnull,0,FRAME_SIZE);
				continue;
			}

			// average changes only every 20 frames and lastAverage follows it on every frame, so
			// this branch runs at most once per rise. skippo counts those rises, and a frame is
			// dropped only in DSB mode when skippo is 0, 16, 32 and so on.
			if (average>lastAverage) {
				lastAverage=average;
				if (skippo % 16==0) {
					/* drop every 16th frame while the loss average rises */
					if (mode==DSB) {
						skippo++;
						continue;
					}
				}
				skippo++;
			} else {
				lastAverage=average;
			}

			numBytesRead=tmp.length;

			// convert bytes to samples here
			int i=0, sample=0;
			short x;
			int rms=0;
			setPeak(false);
			numSamplesRead=0;
			while (i< numBytesRead) {
				x=((short)(tmp[i++] & 0xff));
				if (i<numBytesRead) {
					x+=((tmp[i++] & 0xff)<<8);
				}

				floatBuffer[sample++]=x*rxDamper;

				/* do not overun buffer */
				if (sample>bufferLengthInBytes) {
					sample=bufferLengthInBytes;
				}

				/* check amplitude */
				int amp=Math.abs(x);

				// Any sample above 32700 in magnitude sets the peak flag for this frame; the flag
				// was cleared before the loop.
				if (amp>32700) { /* distortion */
					setPeak(true);
				}

				rms=rms+amp;

			}

			// Mean absolute sample divided by 220, using integer division: 160 samples totalling
			// 1,760,000 give 11000/220 = 50.
			this.vu=(rms / sample / 220);

			// oldVu never jumps to vu. It rises 0.3 per frame while vu is at or above it, capped
			// at 72, and otherwise falls by 0.15*agc, floored at 0.
			if (this.vu >= oldVu) {
				this.oldVu=this.oldVu+0.3;

				if (this.oldVu>72.0) {
					this.oldVu=72.0;
				}

			} else {
				this.oldVu=this.oldVu - (0.15*agc);

				if (this.oldVu<0.0) { 
					this.oldVu=0.0;
				}
			}

			// Filter values other than 0, 1 and 2 leave floatBuffer unfiltered. Filter 1 uses
			// band0Filter when the transmitter reports band 0.
			if (filter==0) {
				ifilter.do_filter(floatBuffer,sample,filter0Coefficients);
			}

			if (filter==1) {
				if (tx.getBand()==0) {
					ifilter.do_filter(floatBuffer,sample,band0Filter);
				} else {
					ifilter.do_filter(floatBuffer,sample,filter1Coefficients);
				}
			}

			if (filter==2) {
				ifilter.do_filter(floatBuffer,sample,filter2Coefficients);
			}

			/* convert back to shorts */
			int outputIndex=0;
			i=0;
			float z;
			short output16;

			while (i< sample) {
				z=floatBuffer[i];
				output16=(short)z;
				output[outputIndex++]=(byte)(output16 & 0xff);
				output[outputIndex++]=(byte)((output16 >> 8) & 0xff);
				i++;
			}


			/* write the buffer to the playback line */

			try {
				// write may accept fewer bytes than asked, so the loop continues from the
				// unwritten offset until the frame is done or a loop condition fails; any
				// exception ends the main loop.
				int numBytesRemaining=outputIndex;
				while (numBytesRemaining > 0 && tc.isConnected() && majorloop && playbackLine.isOpen()) {			
					if ( !(tc.isConnected() && majorloop && playbackLine.isOpen()) ==true) {
						break;
					}
					numBytesRemaining-=playbackLine.write(output,outputIndex-numBytesRemaining,numBytesRemaining);
				} // end -- while (numBytesRemaining > 0 )
			} catch (Exception e) {
				break;
			}

			/* check for a beep request */
			if (beepIt==true) {
				// The flags set by beep() and beepAlert() are served here, after the frame is
				// written, so the tone follows the current frame on the same line.
				play(note);
				skipFeed(tc, 3); /* synch clock */
				beepIt=false;
			}

			if (beepAlert==true) {
				play(alertNote);
				skipFeed(tc, 3); /* synch clock */
				beepAlert=false;
			}

		} // end main while
		playbackLine.stop();
	}  // end run()

	/**
	 * Reads and decodes nr packets without playing them, still dispatching control data and
	 * updating sequence; decode errors are ignored.
	 */
	private void skipFeed(TCPConnection tc,int nr) {

		for (int i=0;i<nr;i++) {
			tc.receiveBytes(audioData,ENCODED_PACKET_SIZE+2);
			sequence=audioData[ENCODED_PACKET_SIZE]&0xFF;
			messByte=audioData[ENCODED_PACKET_SIZE+1]&0xFF;
			if (messByte>0) {
				byte[] controlData=new byte[messByte];
				this.tc.receiveBytes(controlData,messByte);
				handleReceivedData(controlData,messByte);
			}
			try {
				decoder.processData(audioData, 0, ENCODED_PACKET_SIZE);
				tmp=new byte[decoder.getProcessedDataByteSize()];
				decoder.getProcessedData(tmp,0);
			} catch (StreamCorruptedException sce) {
				// do nothing
			}
		}

	}

	public void setFilter(int value) {
		this.filter=value;
	}

	public int getFilter() {
		return filter;
	}


	public void setPeak(boolean value) {
		peak=value;
	}

	public void setVolume(int vol) {
		volume=vol;
		setMasterVolume(vol);
	}

	private void addCredentials(byte[] data) {
		userCredentials=data;
		handler.addCommand("CREDENTIALS","RECEIVED");
	}

	/**
	 * Returns the entry at clusterPtr and then decrements it, so slot 0 is never returned: with
	 * clusterPtr at 3, calls yield slots 3, 2 and 1, then empty strings. The private, chat and
	 * alert getters work the same way.
	 */
	public String getClusterData() { /* returns newest first */
		if (clusterPtr>0) {
			String data=clusterData[clusterPtr];
			clusterPtr--;
			if (clusterPtr<0) {
				clusterPtr=0;
			}
			return data;

		} else {
			return "";
		} 

	}

	public String getPrivateData() { /* returns newest first */
		if (privatePtr>0) {
			String data=privateData[privatePtr];
			privatePtr--;
			if (privatePtr<0) {
				privatePtr=0;
			}
			return data;

		} else {
			return "";
		} 

	}

	public String getChatData() { /* returns newest first */
		if (chatPtr>0) {
			String data=chatData[chatPtr];
			chatPtr--;
			if (chatPtr<0) {
				chatPtr=0;
			}
			return data;

		} else {
			return "";
		} 

	}

	public String getAlertData() { /* returns newest first */
		if (alertPtr>0) {
			String data=alertData[alertPtr];
			alertPtr--;
			if (alertPtr<0) {
				alertPtr=0;
			}
			return data;

		} else {
			return "";
		} 

	}

	public boolean getPeak() {
		return peak;
	}

	/**
	 * Control payloads carry a two-byte header whose second byte picks the message type, and the
	 * text after the header goes to the handler under a command name. Payloads shorter than two
	 * bytes are dropped when substring fails, and unknown types are ignored.
	 */
	private void handleReceivedData(byte[] data,int len) {
		String x=null;
		try {
			x = new String(data).substring(2); /* trim data */
		} catch (Exception e) {
			return;
		}

		if (x==null) {
			return;
		}
		// A payload starting with FULL is reported as debug code 2202 and not dispatched further.
		if (data[0]=='F' && data[1]=='U' && data[2]=='L' && data[3]=='L') {
			handler.addCommand("DEBUG_MESSAGE","2202","");
			return;
		}


		switch(data[1]&0xff) {		
		case 'C': /* spectrum data */
			// Spectrum payloads keep their header bytes, and getFFTData returns this array as it
			// is.
			fftData=data;
			break;
		case 'O': /* kicked by admin*/
			x= new String(data).substring(2);
			handler.addCommand("KICKED",x);
			break;

		case 'Y': /* remote commands */
			x= new String(data);
			x= x.substring(2);
			handler.addCommand("COMMAND_MESSAGE",x);
			break;

		case 'H': /* cluster */

			x= new String(data);
			x=x.substring(2);
			handler.addCommand("CLUSTER_MESSAGE",x);


			break; 

		case 'Z': /* web page popup (server->client) */
			x= new String(data);
			x=x.substring(2);
			handler.addCommand("WEB_PAGE_POPUP",x);
			break; 

		case 'W': /* information messages (server->client) */
			x= new String(data);
			x=x.substring(2);
			handler.addCommand("SERVER_MESSAGE",x);
			break; 

		case 'X': /* control messages (server->client) */
			x= new String(data);
			x=x.substring(2);
			handler.addCommand("CONTROL_MESSAGE",x);
			break; 

		case 'G': /* private  */
			x= new String(data);
			x=x.substring(2);
			handler.addCommand("PRIVATE_MESSAGE",x);
			break;

		case 'I': /* chat */
			x= new String(data);
			x=x.substring(2);
			handler.addCommand("CHAT_MESSAGE",x);
			break;

		case 'N': /* alerts */
			x= new String(data);
			x=x.substring(2);
			handler.addCommand("ALERT_MESSAGE",x);
			break;


		case 'M': /* user credentials */
			// Credentials are stored with their header, and the handler is told they arrived.
			addCredentials(data);
			break;

		} // end case
	}

	public int getQrg() {
		return qrg;
	}

	public void setQrg(int qrg) {
		this.qrg=qrg;
	}


	public void setOverride(boolean status) {
		override=status;
	}

	public byte[] getCredentials() {
		return userCredentials;
	}

	public void setAgc(float agc) {
		this.agc=agc;
	}

	public float getAgc() {
		return this.agc;
	}

	public void beep() {
		beepIt=true;
	}

	public void beepAlert() {
		beepAlert=true;
	}

	/**
	 * Builds a sine tone as 16-bit little-endian PCM at 8000 Hz: N = 8000*duration samples in a
	 * buffer of 2N+1 bytes whose last byte stays zero. note(1000, 0.05, 2000.0) gives N=400 and
	 * 801 bytes.
	 */
	public byte[] note(double hz, double duration, double amplitude) {
		int N = (int) (SAMPLING_RATE * duration);
		byte[] buf=new byte[2*N+1];
		int ptr=0;
		for (int i = 0; i < N; i++) {
			double sample = amplitude * Math.sin(2 * Math.PI * i * hz / SAMPLING_RATE);
			// convert to 16 bit pcm sound array
			short val = (short) sample;
			// little endian, lsb first
			buf[ptr++]=(byte)val;
			buf[ptr++]=(byte)(val >> 8);        	
		}
		return buf;
	}

	/**
	 * Writes all but the last byte, which matches the 2N bytes that note() fills;
	 * SourceDataLine.write can block until the line has room.
	 */
	public void play(byte[] buffer) {
		playbackLine.write(buffer,0,buffer.length-1);
	}		

	public void setMode(int mode) {
		this.mode=mode;
	}

	public int getMode() {
		return this.mode;
	}

	/**
	 * Uses a local buffer, so audioData and tmp stay unchanged, while sequence and messByte are
	 * still updated.
	 */
	public void receiveDirect() { // reads one packet without decoding the audio
		byte[] tmp=new byte[ENCODED_PACKET_SIZE+2]; 
		this.tc.receiveBytes(tmp,ENCODED_PACKET_SIZE+2);
		this.sequence=tmp[ENCODED_PACKET_SIZE]&0xFF;
		messByte=tmp[ENCODED_PACKET_SIZE+1]&0xFF;
		if (messByte>0) {
			byte[] controlData=new byte[messByte];
			this.tc.receiveBytes(controlData,messByte);
			this.handleReceivedData(controlData,messByte);
		}

	}
	
	public void startPlayback() {
		if (this.playbackLine!=null) {
		    this.playbackLine.start();
		}
	}
	
	public void stopPlayback() {
		
		if (this.playbackLine!=null) {
		    this.playbackLine.stop();
		}
	}
	
	/**
	 * Numbers only the mixers that support SourceDataLine, in the order AudioSystem reports them;
	 * getMixer and setLine use the same numbering.
	 */
	public String listMixers() {
		String ret="Available playback devices:\n";
		Mixer.Info[] aInfos = AudioSystem.getMixerInfo();
		int index=0;
		for (int i = 0; i < aInfos.length; i++) {
			Mixer mixer = AudioSystem.getMixer(aInfos[i]);
			Line.Info lineInfo = new Line.Info(SourceDataLine.class);
			if (mixer.isLineSupported(lineInfo)) {
				ret = ret+index+":"+aInfos[i].getName()+"\n";
				index++;
			}
		}
		if (index==0) {
			ret = ret+"No devices available\n";
		}
		return ret;
	}

	public boolean setLine(int driverIndex) {

		// Signed 16-bit mono little-endian PCM at 8000 Hz with two bytes per frame, matching the
		// bytes run() produces.
		format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, SAMPLING_RATE, 16, 1, 2, SAMPLING_RATE, false);
		info = new DataLine.Info(SourceDataLine.class, format);		
		// Any exception while opening the line is reported as debug code 2206 and returns false.
		try {						
			playBackMixer = getMixer(driverIndex);
			if (playBackMixer==null) {
				handler.addCommand("DEBUG_MESSAGE","2203","Cannot get playBackMixer");
				return false;
			}

			playbackLine = (SourceDataLine) playBackMixer.getLine(info);
			if (playbackLine!=null) {
				// 5120 bytes hold 2560 samples, which is 0.32 s at 8000 Hz.
				playbackLine.open(format, 5120); /* buffer small and reactive */
				// The gain limits are cached for setMasterVolume and killVolume, and the stored
				// volume is applied at once.
				gainControl = (FloatControl)playbackLine.getControl(FloatControl.Type.MASTER_GAIN);
				if (gainControl!=null) { /* are there gain controls */
					maxGain=gainControl.getMaximum();
					minGain=gainControl.getMinimum();
					setMasterVolume(this.volume);
				}			
				playbackLine.start();
			} else {
				handler.addCommand("DEBUG_MESSAGE","2204","Cannot initiate playBackLine");
				return false;
			}
		} catch (Exception e) {
			handler.addCommand("DEBUG_MESSAGE","2206",e.getMessage());
			return false;
		}
		return true;
	}	

	/* returns the mixer with the given index among the playback capable mixers, or the first one */
	public Mixer getMixer(int id) {
		// Returns null when no mixer supports playback lines.
		Mixer.Info[] aInfos = AudioSystem.getMixerInfo();
		int index=0;
		Mixer supported=null;

		for (int i = 0; i < aInfos.length; i++) {
			Mixer mixer = AudioSystem.getMixer(aInfos[i]);
			Line.Info lineInfo = new Line.Info(SourceDataLine.class);
			if (mixer.isLineSupported(lineInfo)) {
				if (supported==null) {
					supported=mixer;
				}
				if (index==id) {
					return mixer;
				} 
				index++;
			}
		}

		return supported;
	}

	/* converts the volume setting to a gain in dB; ignored while transmitting */
	public void setMasterVolume(float vol) {
		if (playbackLine==null) {
			return;
		};

		// While push-to-talk is active the gain stays as it is, but volume still holds the value
		// for a later setReceiveOn.
		if (handler.getTx().getPtt()==true) {
			return;
		}

		// Natural log of vol/12 plus 0.001, times 10: vol 12 gives about 0.01 dB, vol 6 about -6.9
		// dB and vol 0 about -69 dB. A result outside the control's range leaves the gain
		// unchanged.
		float dB = (float) (Math.log(vol/12+0.001) * 10);
		if (dB>maxGain) return;
		if (dB<minGain) return;
		gainControl.setValue(dB);

	}

	/**
	 * Mutes by setting the minimum gain; volume is left untouched so that setReceiveOn can restore
	 * it.
	 */
	public void killVolume() {
		if (playbackLine==null) {
			return;
		};
		if (gainControl==null) {
			return;
		}
		gainControl.setValue(minGain);
	}



	public void setDamper(float damper) {
		this.rxDamper=damper;
	}	


	
}
