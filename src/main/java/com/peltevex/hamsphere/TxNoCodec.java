package com.peltevex.hamsphere;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class TxNoCodec implements Runnable {

    int bufferLengthInBytes = 800 * 2;
    InputHandler handler;
    static final int FRAME_SIZE = 1600;
    static final int BUFFER_LENGTH = 1600;
    static final int FULL_PACKET_SIZE = 1600;
    static final int ENCODED_PACKET_SIZE = 28;
    static final int CONTROL_BUFFER_SIZE = 40;
    static final int SAMPLING_RATE = 8000;
    static final int SPEEX_UWB_MODE = 2;
    static final int SPEEX_WB_MODE = 1;
    static final int SPEEX_NB_MODE = 0;
    static final int CW = 1;
    static final int SPEEX_QUALITY = 5;
    boolean runThread = false;
    static final int CODEC_MODE = 0;
    static final int MAX_MESSAGES = 20;
    float[] floatBuffer = new float[FRAME_SIZE + 10];
    byte[] note;
    boolean peak = false;
    double attack = 0.001;
    double release = 0.001;
    double thresh = 2000;
    double vu;
    double oldVu;
    double micLevel = 1;
    double boost = 4;
    boolean boostOn = true;
    volatile boolean majorloop = true;
    Receiver rx;
    AudioFormat format = null;
    Thread myThread;
    int comp = 0;
    boolean myEndian = false;
    boolean filter = true;
    int audioTicker;
    int qrg;
    int band;
    int simOff = 0;
    int power;
    int voxDelay = 1000;
    double voxGain = 3;
    boolean ptt = false;
    byte[] output = new byte[FULL_PACKET_SIZE + 2];
    TCPConnection tc;
    int numSamplesRead;
    int numSamples;
    char[] nullBuffer = new char[FULL_PACKET_SIZE + 1];
    short packet;
    DataLine.Info info = null;
    char[][] messageQueue = new char[MAX_MESSAGES + 1][255];
    // Written by the caller's thread (in) and the audio thread (out); volatile, so each sees the other's slot.
    volatile int messagePtrIn = 0;
    volatile int messagePtrOut = 0;
    TargetDataLine captureLine = null;
    byte[] readbuffer = new byte[FULL_PACKET_SIZE + 1000];
    float[] band0Filter = new float[17];
    float[] defaultFilter = new float[17];
    FIRFilter ofilter;
    int audioBytesRead;
    int rotate;
    Utility utility;

    public TxNoCodec(TCPConnection tc, InputHandler handler) {
        this.tc = tc;
        this.handler = handler;
    }

    public void init() {

        utility = new Utility();
        ofilter = new FIRFilter(17);
        note = note(1000, .200, 2000);
        defaultFilter[0] = -0.034288810f;
        defaultFilter[1] = -0.040153943f;
        defaultFilter[2] = -0.045636740f;
        defaultFilter[3] = -0.050580207f;
        defaultFilter[4] = -0.054840803f;
        defaultFilter[5] = -0.058293430f;
        defaultFilter[6] = -0.060835864f;
        defaultFilter[7] = -0.062392395f;
        defaultFilter[8] = +0.820121650f;
        defaultFilter[9] = -0.062392395f;
        defaultFilter[10] = -0.060835864f;
        defaultFilter[11] = -0.058293430f;
        defaultFilter[12] = -0.054840803f;
        defaultFilter[13] = -0.050580207f;
        defaultFilter[14] = -0.045636740f;
        defaultFilter[15] = -0.040153943f;
        defaultFilter[16] = -0.034288810f;

        band0Filter[0] = -0.042595994f;
        band0Filter[1] = -4.7144752e-08f;
        band0Filter[2] = -0.043853585f;
        band0Filter[3] = -3.6369602e-08f;
        band0Filter[4] = -0.044765280f;
        band0Filter[5] = -2.251187e-09f;
        band0Filter[6] = -0.045317660f;
        band0Filter[7] = -2.5374169e-08f;
        band0Filter[8] = +0.869125500f;
        band0Filter[9] = -2.5374169e-08f;
        band0Filter[10] = -0.045317660f;
        band0Filter[11] = -2.251187e-09f;
        band0Filter[12] = -0.044765280f;
        band0Filter[13] = -3.6369602e-08f;
        band0Filter[14] = -0.043853585f;
        band0Filter[15] = -4.7144752e-08f;
        band0Filter[16] = -0.042595994f;

    }

    public boolean setLine(int driverIndex) {

        if (format == null) {
            format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, SAMPLING_RATE, 16, 1, (16 / 8) * 1, SAMPLING_RATE, false);
        }
        if (info == null) {
            info = new DataLine.Info(TargetDataLine.class, format);
        }
        try {
            if (captureLine != null) {
                captureLine.stop();
                captureLine.close();
            }
            Mixer m = getMixer(driverIndex);
            if (m == null) {
                handler.addCommand("DEBUG_MESSAGE", "3101", "Cannot get captureLineMixer");
                return false;
            }
            captureLine = (TargetDataLine) m.getLine(info);
            captureLine.open(format, bufferLengthInBytes * 16);

        } catch (Exception e) {
            handler.addCommand("DEBUG_MESSAGE", "3103", e.getMessage());
            return false;
        }

        captureLine.start();
        return true;
    }

    public void start() {
        majorloop = true;
        myThread = new Thread(this);
        myThread.setPriority(Thread.MAX_PRIORITY / 2);
        myThread.start();
    }

    public void stop() {
        majorloop = false;
        myThread = null;
        if (captureLine != null) {
            captureLine.stop();
            captureLine.close();
        }
    }

    public boolean getPtt() {
        return ptt;
    }

    public double getVu() {
        if (getPtt() && rx.getMode() == CW) {
            return power * 5 + Math.random() * .5;
        }
        return oldVu;
    }

    public double getRealVu() {
        return vu;
    }

    public void setReceiver(Receiver rx) {
        this.rx = rx;
    }

    public void setPttOn() {
        sendMessage("B\u0001");
        ptt = true;
    }

    public void setPttOff() {
        sendMessage("B\0");
        sendMessage("B\0");
        ptt = false;
    }

    public void setPower(int pwr) {
        sendMessage("F" + pwr);
        this.power = pwr;
    }

    public void setMicLevel(int mod) {
        micLevel = mod;
    }

    public void destroy() {
        myThread = null;
    }

    public int getTicker() {
        return (audioTicker & 0xff);
    }

    public void setTicker(int tick) {
        audioTicker = tick;
    }

    public void run() {
        int i;
        rotate = 0;
        double pk;
        packet = 0;
        audioTicker = 0;
        double peak = 0;
        double rms = 0;
        short pkk;
        byte[] tmp = new byte[FULL_PACKET_SIZE + 2];
        short x;
        while (majorloop) {
            try {
                if (captureLine != null) {
                    audioBytesRead = captureLine.read(readbuffer, 0, bufferLengthInBytes);
                    if (audioBytesRead == -1) {
                        break;
                    }
                } else {
                    handler.addCommand("DEBUG_MESSAGE", "3104", "Cannot get captureLine");
                    Thread.sleep(1000);
                }
                numSamplesRead = 0;
                numSamples = 0;
                rms = 0;
                for (i = 0; i < audioBytesRead; i += 2) {
                    if (myEndian) {
                        x = (short) (readbuffer[i + 1] & 0xff);
                        if ((i + 1) < audioBytesRead) {
                            x += (readbuffer[i] & 0xff) << 8;
                        }
                    } else {
                        x = (short) (readbuffer[i] & 0xff);
                        if ((i + 1) < audioBytesRead) {
                            x += (readbuffer[i + 1] & 0xff) << 8;
                        }
                    }
                    pk = (x * 0.2f);
                    peak = Math.abs((int) pk);
                    if (Math.abs(x) > 32700) {
                        setPeak(true);
                    }
                    pkk = (short) (pk * 3);
                    tmp[numSamples * 2] = (byte) (pkk & 0xff);
                    tmp[(numSamples * 2) + 1] = (byte) ((pkk >> 8) & 0xff);
                    numSamples++;
                    if (numSamples > bufferLengthInBytes) {
                        numSamples = bufferLengthInBytes;
                    }
                    rms += peak;
                }
                vu = rms / numSamples / 30;
                if (vu >= oldVu) {
                    oldVu = oldVu + .8;
                    if (oldVu > 70) {
                        oldVu = 70;
                    }
                } else {
                    oldVu = oldVu - .8;
                    if (oldVu < 0) {
                        oldVu = 0;
                    }
                }

                numSamplesRead = 0;
                if (tc != null) {
                    if (tc.isConnected()) {
                        boolean msgTrig = false;
                        // trailer: packet sequence counter, then length of the queued message (0 if none)
                        tmp[FULL_PACKET_SIZE] = (byte) (rotate & 0xff);
                        rotate++;
                        rotate = rotate & 0xff;
                        if (messagePtrIn != messagePtrOut) {
                            tmp[FULL_PACKET_SIZE + 1] = (byte) messageQueue[messagePtrOut].length;
                            msgTrig = true;
                        } else {
                            tmp[FULL_PACKET_SIZE + 1] = 0;
                        }
                        // One lock with sendPing and sendDirect, so no other write falls inside a packet
                        synchronized (this) {
                            tc.sendBuf(tmp, FULL_PACKET_SIZE + 2);
                            if (msgTrig) {
                                tc.sendChars(messageQueue[messagePtrOut], tmp[FULL_PACKET_SIZE + 1]);
                                messagePtrOut++;
                                if (messagePtrOut > MAX_MESSAGES) {
                                    messagePtrOut = 0;
                                }
                            }
                        }

                    } else {
                        Thread.sleep(10);
                    }
                } else {
                    handler.addCommand("DEBUG_MESSAGE", "3105", "Tc is null");
                    Thread.sleep(10);
                }

            } catch (Exception e) {
                handler.addCommand("DEBUG_MESSAGE", "3106", e.getMessage());
                try {
                    Thread.sleep(10);
                } catch (Exception ee) {
                }
            }
        }
    }

    public void sendMessage(String msg) {
        // A full queue keeps what it holds and drops the new message
        if ((messagePtrIn + 1) % (MAX_MESSAGES + 1) == messagePtrOut) {
            return;
        }
        messageQueue[messagePtrIn] = msg.toCharArray();
        messagePtrIn++;
        if (messagePtrIn > MAX_MESSAGES) {
            messagePtrIn = 0;
        }
    }

    public void setPeak(boolean what) {
        peak = what;
    }

    public int getQrg() {
        return qrg;
    }

    public void setQrg(int qrg) {
        String rq = qrg + "";
        if (rq.length() == 4) {
            rq = "0" + rq;
        }
        sendMessage("A" + rq);
        this.qrg = qrg;
    }

    public void setBand(int band) {
        this.band = band;
        sendMessage("D" + band);
    }

    public int getBand() {
        return band;
    }

    public double getThresh() {
        return thresh;
    }

    public double getAttack() {
        return attack * 1000;
    }

    public double getRelease() {
        return release * 1000;
    }

    public void setThresh(double value) {
        thresh = value;
    }

    public void setBoost(double boost) {
        this.boost = boost;
    }

    public double getBoost() {
        return boost;
    }

    public boolean getBoostStatus() {
        return boostOn;
    }

    public void setBoostOn() {
        boostOn = true;
    }

    public void setBoostOff() {
        boostOn = false;
    }

    public void setAttack(double value) {
        attack = value / 1000;
    }

    public void setRelease(double value) {
        release = value / 1000;
    }

    public int getVoxDelay() {
        return voxDelay;
    }

    public int getComp() {
        return comp;
    }

    public void setComp(int value) {
        comp = value;
    }

    public void setVoxGain(double value) {
        voxGain = value;
    }

    public double getVoxGain() {
        return voxGain;
    }

    public void setVoxDelay(int value) {
        voxDelay = value;
    }

    public void setMode(int value) {
        sendMessage("J" + value);
    }

    public void setSimOff(int value) {
        sendMessage("E" + value);
        simOff = value;
    }

    public int getSimOff() {
        return simOff;
    }

    public void setInputHandler(InputHandler handler) {
        this.handler = handler;
    }

    public void login(UserData ud) {
        sendDirect("N:" + ud.getCallsign() + ":" + ud.getPin() + ":" + ud.getOldVersion() + ":");
    }

    public synchronized void sendPing() {
        tc.sendChars("PING\n".toCharArray(), "PING\n".length());
    }

    public void sendChatMessage(String msg) {
        if (msg.length() > 200) {
            msg = msg.substring(0, 200);
        }
        sendMessage("P" + msg);
    }

    public synchronized void sendDirect(String msg) {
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

    public String listMixers() {
        String ret = "Available recording devices:\n";
        Mixer mixer;
        Line.Info lineInfo;
        Mixer.Info[] aInfos = AudioSystem.getMixerInfo();
        int index = 0;
        for (int i = 0; i < aInfos.length; i++) {
            mixer = AudioSystem.getMixer(aInfos[i]);
            lineInfo = new Line.Info(TargetDataLine.class);
            if (mixer.isLineSupported(lineInfo)) {
                ret += index + ":" + aInfos[i].getName() + "\n";
                index++;
            }
        }
        if (index == 0) {
            ret += "No devices available\n";
        }
        return ret;
    }

    public Mixer getMixer(int id) {
        Mixer mixer;
        Line.Info lineInfo;
        Mixer.Info[] aInfos = AudioSystem.getMixerInfo();
        int index = 0;
        for (int i = 0; i < aInfos.length; i++) {
            mixer = AudioSystem.getMixer(aInfos[i]);
            lineInfo = new Line.Info(TargetDataLine.class);
            if (mixer.isLineSupported(lineInfo)) {
                if (index == id) {
                    return mixer;
                }
                index++;
            }
        }
        return null;
    }

    public byte[] note(double hz, double duration, double amplitude) {
        int count;
        int ptr;
        short s;
        count = (int) (SAMPLING_RATE * duration);

        byte[] buffer = new byte[count * 2 + 1];

        double angle;
        double sample;

        ptr = 0;
        for (int i = 0; i < count; i++) {
            angle = (2 * Math.PI * i * hz) / SAMPLING_RATE;
            sample = amplitude * Math.sin(angle);
            s = (short) sample;
            buffer[ptr] = (byte) s;
            ptr++;
            buffer[ptr] = (byte) (s >> 8);
            ptr++;
        }

        return buffer;
    }
}
