/*
 * Captures microphone audio as 16-bit mono PCM at 8000 Hz, scales it and optionally compresses it,
 * FIR-filters it and Speex-encodes it on a background thread, then writes each encoded packet to
 * the TCP connection. Control commands are queued as char arrays by sendMessage on the caller's
 * thread. The audio thread takes at most one command per packet: it puts the command's length in
 * the packet's last byte and sends the command's chars right after the packet. init must run
 * before start, and setReceiver must be called before start, because run uses the encoder, the
 * filter and rx. captureLineInit or setLine opens the capture line.
 */
package com.peltevex.hamsphere;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.xiph.speex.SpeexEncoder;

public class TxSpeexCodec implements Runnable
{

	int bufferLengthInBytes = 1600;
	InputHandler handler;
	/**
	 * Bytes requested per read: 320 bytes is 160 16-bit samples, which is 20 ms at 8000 Hz.
	 */
	final static int FRAME_SIZE = 320;
	final static int BUFFER_LENGTH = 320;
	/**
	 * Offset of the two trailer bytes in each sent packet, so packets are ENCODED_PACKET_SIZE + 2
	 * = 30 bytes long.
	 */
	final static int ENCODED_PACKET_SIZE = 28;
	final static int CONTROL_BUFFER_SIZE = 40;
	final static int SAMPLING_RATE = 8000;
	final static int SPEEX_UWB_MODE = 2;
	final static int SPEEX_WB_MODE = 1;
	final static int SPEEX_NB_MODE = 0;
	final static int CW = 1;
	final static int SPEEX_QUALITY = 5;
	final static int CODEC_MODE = SPEEX_NB_MODE;
	final static int MAX_MESSAGES = 20;
	float[] floatBuffer = new float[BUFFER_LENGTH + 10];
	boolean peak = false;
	/**
	 * Per-sample gain step of the compressor used when comp == 1; setAttack and setRelease take
	 * thousandths, so setAttack(1) stores 0.001.
	 */
	double attack = 0.001;
	double release = 0.001;
	/**
	 * Absolute sample level at or above which the compressor lowers its gain.
	 */
	double thresh = 2000;
	double vu;
	double oldVu;
	double micLevel = 1.0;
	double boost = 4.0;
	boolean boostOn = true;
	boolean runThread = false;

	Receiver rx;

	AudioFormat format;
	int band;

	Thread myThread;

	int comp = 0;

	boolean myEndian = false;

	boolean filter = true;
	int audioTicker;
	int qrg;
	int simOff = 0;
	int power;
	int voxDelay = 1000;
	double voxGain = 3.0;
	boolean ptt = false;
	byte[] output = new byte[BUFFER_LENGTH + 1];
	TCPConnection tc;
	int numSamplesRead;
	int numSamples;
	char[] nullBuffer = new char[BUFFER_LENGTH * 5 + 1];
	short packet;
	volatile boolean majorloop = true;
	DataLine.Info info;

	/**
	 * Ring of MAX_MESSAGES + 1 = 21 slots; one slot stays free so that in == out means empty, so
	 * at most 20 messages wait at once.
	 */
	char[][] messageQueue = new char[MAX_MESSAGES + 1][255];
	// Written by the caller's thread (in) and the audio thread (out); volatile, so each sees the other's slot.
	volatile int messagePtrIn = 0;
	volatile int messagePtrOut = 0;

	TargetDataLine captureLine = null;
	SpeexEncoder encoder;
	/**
	 * Only the first FRAME_SIZE bytes are filled by each read.
	 */
	byte[] readbuffer = new byte[1320];
	float[] band0Filter = new float[17];
	float[] defaultFilter = new float[17];
	FIRFilter ofilter;
	int audioBytesRead;
	int rotate;
	Utility utility;
	
	public TxSpeexCodec(TCPConnection tc, InputHandler handler)
	{

		this.tc = tc;
		this.handler = handler;
	}

	/**
	 * Sets up the narrowband Speex encoder at quality 5 and 8000 Hz, and two 17-tap coefficient
	 * sets, each symmetric around tap 8.
	 */
	public void init()
	{
		encoder = new SpeexEncoder();
		ofilter = new FIRFilter(17);

		utility = new Utility();

		defaultFilter[0] = -0.03428881f;
		defaultFilter[1] = -0.040153943f;
		defaultFilter[2] = -0.04563674f;
		defaultFilter[3] = -0.050580207f;
		defaultFilter[4] = -0.054840803f;
		defaultFilter[5] = -0.05829343f;
		defaultFilter[6] = -0.060835864f;
		defaultFilter[7] = -0.062392395f;
		defaultFilter[8] = 0.82012165f;
		defaultFilter[9] = -0.062392395f;
		defaultFilter[10] = -0.060835864f;
		defaultFilter[11] = -0.05829343f;
		defaultFilter[12] = -0.054840803f;
		defaultFilter[13] = -0.050580207f;
		defaultFilter[14] = -0.04563674f;
		defaultFilter[15] = -0.040153943f;
		defaultFilter[16] = -0.03428881f;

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

		encoder.init(CODEC_MODE, SPEEX_QUALITY, SAMPLING_RATE, 1);

	}

	public void driverInit()
	{

		try
		{
			// With false, run builds each sample little-endian, matching the format
			// captureLineInit opens.
			myEndian = false;
			captureLineInit();
		} catch (HamSphereException e)
		{
			// A failed open is reported through the handler instead of being thrown.
			handler.addCommand("DEBUG_MESSAGE", "3201", e.getMessage());
		}
	}

	public boolean getPtt()
	{
		return ptt;
	}

	/**
	 * While PTT is on in CW mode, reports power * 5 plus up to 0.5 of random jitter, so power 10
	 * gives 50 to 50.5; otherwise it returns the smoothed meter value.
	 */
	public double getVu()
	{
		
		if(getPtt() &&  rx.getMode() == CW)
			return power * 5 + Math.random() * .5;
		else
			return oldVu;
	}

	public double getRealVu()
	{
		return vu;
	}

	public void setReceiver( Receiver rx )
	{
		this.rx = rx;
	}

	public void setPttOn()
	{
		sendMessage("B" + (char)1 );
		ptt = true;
	}
	public void setPttOff()
	{
		sendMessage("B" + (char) 0 );
		// The off command is queued twice; when the queue is full, either copy can be dropped.
		sendMessage("B" + (char) 0 );
		ptt = false;
	}

	public void setPower( int pwr )
	{
		// Queues the power as decimal text, e.g. "F50".
		sendMessage( 	"F" + pwr );
		
		power = pwr;
	}

	public void setMicLevel( int mod )
	{
		micLevel = mod;
	}

	public void start()
	{

		// Reset here so that a codec stopped earlier can run again on a new thread.
		majorloop = true;
		myThread = new Thread(this);
		myThread.setPriority(Thread.NORM_PRIORITY);
		myThread.start();
	}

	public void stop()
	{

		// After clearing the loop flag, polls every 10 ms until run clears runThread, then stops
		// and closes the line.
		majorloop = false;
		while (myThread != null)
		{
			try
			{
				Thread.sleep(10);
			} catch (InterruptedException e)
			{
			}
			if (!runThread)
			{
				break;
			}
		}
		myThread = null;
		if (captureLine != null)
		{
			captureLine.stop();
			captureLine.close();
		}
	}

	public void destroy()
	{
		myThread = null;
	}

	public int getTicker()
	{
		// Low 8 bits only, so the count wraps from 255 to 0.
		return audioTicker & 0xFF;
	}

	public void setTicker( int tick )
	{
		audioTicker = tick;
	}
	
	public void run()
	{
		double pk;
		rotate = 0;

		packet = 0;
		audioTicker = 0; // ticks every audio frame
		double gain;
		double peak;
		double vox;
		double crms;
		double rms;
		double comRMS;
		int rotator;
		short x;

		gain = 1;
		vox = 1;
		peak = 0;
		crms = 0;
		rms = 0;
		comRMS = 0;
		rotator = 0;
		runThread = true;

		while (majorloop)
		{
			try
			{

				// Read data from the internal buffer of the data line.

				if (captureLine != null)
				{

					// Blocks until one frame is read; a result of -1 ends the thread.
					audioBytesRead = captureLine.read(readbuffer, 0, FRAME_SIZE);
					if (audioBytesRead == -1)
					{
						break;
					}
					if (!tc.isConnected())
					{
						// While disconnected, the ticker is reset on every frame, so it stays at
						// 1.
						audioTicker = 0;
					}

					audioTicker++;
				}
				else
				{
					handler.addCommand("DEBUG_MESSAGE", "3202", "captureLine is null");
					Thread.sleep(1000);
				}

				numSamplesRead = 0;
				numSamples = 0;
				rms = 0;

				// Steps two bytes per sample; in little-endian order bytes 0x34, 0x12 give 0x1234,
				// and an odd trailing byte gives only a low byte.
				for (int i = 0; i < audioBytesRead; i += 2)
				{
					if (myEndian)
					{
						x = (short) (readbuffer[i + 1] & 0xff);
						if (i + 1 < audioBytesRead)
							x |= (((readbuffer[i] & 0xff)) << 8);
					}
					else
					{
						x = (short) (readbuffer[i] & 0xff);
						if (i + 1 < audioBytesRead)
							x |= ((readbuffer[i + 1] & 0xff) << 8);

					}

					double bst;
					if (!boostOn)
					{
						bst = 1.0;
					}
					else
					{
						bst = boost;
					}

					// With the compressor on, the factor is gain * micLevel; otherwise it is
					// micLevel / 12 * bst, e.g. micLevel 12 with boost 4 gives 4.
					if (comp == 1)
					{
						pk = x * gain * micLevel;
					}
					else
					{
						pk = x * (micLevel / 12.0) * bst;
					}

					peak = Math.abs((int) pk);
					// The peak flag is only set here; only setPeak clears it.
					if (peak > 32700)
					{
						setPeak(true);
					}

					floatBuffer[numSamples] = (float) pk;
					numSamples++;
					if (numSamples > bufferLengthInBytes)
						numSamples = bufferLengthInBytes;

					// Each quiet sample raises the gain by release up to 1.0, and each loud one
					// lowers it by attack down to 0.1; with 0.001, going from 1.0 to 0.1 takes 900
					// loud samples.
					if (peak < thresh)
					{
						gain += release;
						if (gain > 1.0)
							gain = 1.0;
					}
					else
					{
						gain -= attack;
						if (gain < 0.1)
							gain = 0.1f;
					}

					// Sums absolute sample values, so vu is a mean absolute level.
					rms += peak;

				}

				// A mean of 3500 gives vu 50; the meter then moves toward vu by +0.4 or -0.35 per
				// frame, within 0 to 70.
				vu = (rms / numSamples) / 70.0;
				if (vu >= oldVu)
				{
					oldVu += 0.4;
					if (oldVu > 70.0)
						oldVu = 70.0;
				}
				else
				{
					oldVu -= 0.35;
					if (oldVu < 0.0)
						oldVu = 0.0;
				}
				
				// find proper filter
				if ( getBand() == 0 && rx.getFilter() == 1 )
					ofilter.do_filter( floatBuffer, numSamples, band0Filter );
				else
					ofilter.do_filter( floatBuffer, numSamples, defaultFilter );

				// Encodes the first 160 samples, one 20 ms frame.
				encoder.processData( floatBuffer, 160 );

				// Two extra bytes for the counter and message-length trailer.
				byte[] tmp = new byte[encoder.getProcessedDataByteSize() + 2];

				encoder.getProcessedData(	tmp, 0 );

				if (tc != null)
				{
					if (tc.isConnected())
					{
						boolean msgTrig = false;

						// Byte 28 carries a counter from 0 to 255 that only advances while
						// connected; byte 29 carries the pending message length or 0.
						tmp[ENCODED_PACKET_SIZE] = (byte)(rotate & 0xFF);
						rotate++;
						rotate &= 0xFF;

						if( messagePtrIn != messagePtrOut )
						{
							tmp[ENCODED_PACKET_SIZE+1] = (byte)messageQueue[messagePtrOut].length;
							msgTrig = true;
						}
						else
						{
							tmp[ENCODED_PACKET_SIZE+1] = 0;	
							msgTrig = false;
						}
						// One lock with sendPing and sendDirect, so no other write falls inside a packet
						synchronized (this)
						{
							tc.sendBuf(tmp, ENCODED_PACKET_SIZE + 2);

							if( msgTrig )
							{
								tc.sendChars( messageQueue[messagePtrOut], tmp[ENCODED_PACKET_SIZE+1] );
								// The out pointer moves only after the chars are sent, so
								// sendMessage keeps that slot occupied until then.
								messagePtrOut++;
								if( messagePtrOut > MAX_MESSAGES )
								{
									messagePtrOut = 0;
								}
								
							}
						}
					}
					else
					{
						// While disconnected, the encoded frame is dropped and queued messages
						// wait.
						Thread.sleep(10);
					}
				}
				else
				{
					handler.addCommand("DEBUG_MESSAGE", "3203", "tc is null");
					Thread.sleep(10);
				}
				
			} catch (Exception e)
			{

				// Any failure in one pass is reported with its stack trace, and the loop goes on.
				StringWriter wr = new StringWriter();
				e.printStackTrace(new PrintWriter(wr));
				handler.addCommand("DEBUG_MESSAGE", "3211", wr.toString());
			}

		}
		// Tells stop that the loop has ended.
		runThread = false;
	}

	/**
	 * With in at 20 and out at 0, (20 + 1) % 21 equals out, so the queue is full.
	 */
	public void sendMessage( String msg )
	{
		// A full queue keeps what it holds and drops the new message
		if( (messagePtrIn + 1) % (MAX_MESSAGES + 1) == messagePtrOut )
			return;
		messageQueue[messagePtrIn] = msg.toCharArray();
		messagePtrIn++;
		if( messagePtrIn > MAX_MESSAGES )
		{
			messagePtrIn = 0;
		}
	}

	/**
	 * Opens the default capture line with a 5120-byte buffer, which is 16 frames of 320 bytes; an
	 * unsupported format is only reported, and each open failure is reported under its own code
	 * and rethrown.
	 */
	public void captureLineInit() throws HamSphereException
	{
		// PCM signed 8kHz 16-bit mono, little endian
		AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
		float rate = SAMPLING_RATE;

		int sampleSizeInBits = 16;

		boolean bigEndian = false;

		int channels = 1;

		format = new AudioFormat(encoding, rate, sampleSizeInBits, channels, (sampleSizeInBits / 8)
				* channels, rate, bigEndian);

		info = new DataLine.Info(TargetDataLine.class, format);

		// Check to see if the local sound system supports the audio format above...
		if (!AudioSystem.isLineSupported(info))
		{
			handler.addCommand("DEBUG_MESSAGE", "3204", "");
		}

		// All set, try to open the microphone...

		try
		{
			captureLine = (TargetDataLine) AudioSystem.getLine(info);
			captureLine.open(format, 5120);
		} catch (LineUnavailableException ex)
		{
			handler.addCommand("DEBUG_MESSAGE", "3205", ex.getMessage());
			throw new HamSphereException(ex.getMessage());

		} catch (SecurityException ex)
		{
			handler.addCommand("DEBUG_MESSAGE", "3206", ex.getMessage());
			throw new HamSphereException(ex.getMessage());

		} catch (Exception ex)
		{
			handler.addCommand("DEBUG_MESSAGE", "3207", ex.getMessage());
			throw new HamSphereException(ex.getMessage());
		}

		captureLine.start();

	}

	public void setPeak(boolean what)
	{
		peak = what;
	}

	public int getQrg()
	{
		return qrg;
	}

	public void setQrg(int qrg)
	{
		// Pads four-digit values to five, so 7100 is sent as "A07100"; other lengths are sent as
		// they are.
		String rq = qrg + "";
		if (rq.length() == 4)
			rq = "0" + rq;
		sendMessage( "A" + rq); 

		this.qrg = qrg;
	}

	public void setBand(int band)
	{
		// band also decides which filter run uses.
		this.band = band;
		sendMessage(	"D" + band);
	}

	public int getBand()
	{
		return band;
	}

	public double getThresh()
	{
		return thresh;
	}

	public double getAttack()
	{
		// Returns the value in the setter's units, so 0.001 gives 1.0.
		return attack * 1000;
	}

	public double getRelease()
	{
		return release * 1000;
	}

	public void setThresh(double value)
	{
		thresh = value;
	}

	public void setBoost(double boost)
	{
		this.boost = boost;
	}

	public double getBoost()
	{
		return this.boost;
	}

	public boolean getBoostStatus()
	{
		return this.boostOn;
	}

	public void setBoostOn()
	{
		this.boostOn = true;
	}

	public void setBoostOff()
	{
		this.boostOn = false;
	}

	public void setAttack(double value)
	{
		attack = value / 1000;
	}

	public void setRelease(double value)
	{
		release = value / 1000;
	}

	public int getVoxDelay()
	{
		return voxDelay;
	}

	public int getComp()
	{
		return comp;
	}

	public void setComp(int value)
	{
		comp = value;
	}

	public void setVoxGain(double value)
	{
		voxGain = value;
	}

	public double getVoxGain()
	{
		return voxGain;
	}

	public void setVoxDelay(int value)
	{
		voxDelay = value;
	}

	public void setMode(int value)
	{
		// The mode is only queued, not stored here.
		sendMessage(	"J" + value);
	}

	public void setSimOff(int value)
	{
		sendMessage(	"E" + value);
		simOff = value;
	}

	public int getSimOff()
	{
		return simOff;
	}

	public void setInputHandler(InputHandler handler)
	{
		this.handler = handler;
	}

	public void login(UserData ud)
	{
		// Sent directly, skipping the queue, as "L:callsign:pin:oldVersion:".
		sendDirect("L:" + ud.getCallsign() + ":" + ud.getPin() + ":" + ud.getOldVersion() + ":");
	}
	
	/**
	 * Shares the lock with run's packet write, so a ping never falls between a packet and its
	 * message chars.
	 */
	public synchronized void sendPing() 
	{
		tc.sendChars("PING\n".toCharArray(), 5);
	}
	
	public void sendChatMessage(String msg)
	{
		// Truncates to 200 chars before the "P" prefix, so the queued text is at most 201 chars.
		if(msg.length() > 200)
			msg = msg.substring(0, 200);
		
		sendMessage("P" + msg);
	}
	/**
	 * Sends a 30-byte header whose counter byte stays 0 and whose last byte holds the message
	 * length, followed by the chars.
	 */
	public synchronized void sendDirect(String msg)
	{
		char[] mdata = msg.toCharArray();
		byte[] tmp = new byte[ENCODED_PACKET_SIZE + 2];
		tmp[0] = 0;
		tmp[1] = 0;
		tmp[2] = 0;
		tmp[3] = 0;
		tmp[ENCODED_PACKET_SIZE + 1] = (byte) mdata.length;
		
		tc.sendBuf(tmp, ENCODED_PACKET_SIZE + 2);
		
		tc.sendChars(mdata, mdata.length);		

	}
	
	/**
	 * Reuses the stored format and info, closes any open line, then opens one on the chosen mixer;
	 * it returns false, after reporting, when there is no mixer or the open fails.
	 */
	public boolean setLine(int driverIndex)
	{

		AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
		float rate = SAMPLING_RATE;

		int sampleSizeInBits = 16;

		boolean bigEndian = false;

		int channels = 1;

		// PCM signed 8kHz 16-bit mono, little endian
		if (format == null)
			format = new AudioFormat(encoding, rate, sampleSizeInBits, channels, (sampleSizeInBits / 8)
					* channels, rate, bigEndian);

		if (info == null)
			info = new DataLine.Info(TargetDataLine.class, format);

		try
		{
			if (captureLine != null)
			{
				captureLine.stop();
				captureLine.close();
			}

			Mixer m = getMixer(driverIndex);

			if (m == null)
			{
				handler.addCommand("DEBUG_MESSAGE", "3208", "Mixer is null");
				return false;
			}
			captureLine = (TargetDataLine) m.getLine(info);
			captureLine.open(format, 5120);
		}
		catch (Exception e)
		{
			handler.addCommand("DEBUG_MESSAGE", "3210", e.getMessage());
			return false;
		}
		captureLine.start();
		return true;
	}

	/**
	 * Numbers only the mixers that offer a capture line, the same numbering getMixer uses.
	 */
	public String listMixers()
	{
		String ret = "Available recording devices:\n";
		Mixer.Info[] aInfos = AudioSystem.getMixerInfo();
		int index = 0;
		for (int i = 0; i < aInfos.length; i++)
		{
			Mixer mixer = AudioSystem.getMixer(aInfos[i]);
			Line.Info lineInfo = new Line.Info(TargetDataLine.class);

			if (mixer.isLineSupported(lineInfo))
			{
				ret += index + ":" + aInfos[i].getName() + "\n";
				index++;
			}

		}
		if (index == 0)
			ret += "No devices available\n";
		return ret;
	}

	/**
	 * Returns the id-th capture-capable mixer; if id is out of range, returns the first such
	 * mixer, and null if there is none.
	 */
	public Mixer getMixer(int id)
	{
		Mixer.Info[] aInfos = AudioSystem.getMixerInfo();
		int index = 0;
		Mixer supported = null;
		for (int i = 0; i < aInfos.length; i++)
		{
			Mixer mixer = AudioSystem.getMixer(aInfos[i]);
			Line.Info lineInfo = new Line.Info(TargetDataLine.class);
			if (mixer.isLineSupported(lineInfo))
			{
				if (supported == null)
					supported = mixer;
				if (index == id)
				{
					return mixer;
				}
				index++;
			}
		}
		return supported;
	}

}
