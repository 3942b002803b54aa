package com.peltevex.hamsphere;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

/**
 * The other end of a radio link in the Speex layout (28 audio bytes, sequence, length, message):
 * either another station logged in at the radio stand-in, or a radio server that the client under
 * test connects to. It sends a packet every 20 ms and keeps the messages it receives.
 */
class RadioPeer {
	final Socket socket;
	final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
	final List<String> messages = new CopyOnWriteArrayList<>();
	volatile byte[] audio = new byte[28];
	/* frames that decode to audible sound */
	volatile int loudFrames;

	private RadioPeer(Socket socket) throws IOException {
		this.socket = socket;
		socket.setSoTimeout(20000);
	}

	/** A station that logs in at the radio stand-in. */
	static RadioPeer station(String callsign, String password) throws IOException {
		RadioPeer p = new RadioPeer(new Socket("server1.shortwave.example", 8010));
		byte[] login = ("L:" + callsign + ":" + password + ":2.0.19:").getBytes(StandardCharsets.ISO_8859_1);
		byte[] first = new byte[30];
		first[29] = (byte) login.length;
		OutputStream out = p.socket.getOutputStream();
		out.write(first);
		out.write(login);
		return p.begin();
	}

	/** A radio server for one client, which must connect within 20 s; its login message is kept. */
	static RadioPeer server(ServerSocket listener) throws IOException {
		listener.setSoTimeout(20000);
		RadioPeer p = new RadioPeer(listener.accept());
		DataInputStream in = new DataInputStream(p.socket.getInputStream());
		byte[] first = new byte[30];
		in.readFully(first);
		byte[] login = new byte[first[29] & 0xFF];
		in.readFully(login);
		p.messages.add(new String(login, StandardCharsets.ISO_8859_1));
		return p.begin();
	}

	private RadioPeer begin() {
		Thread writer = new Thread(this::writeLoop);
		writer.setDaemon(true);
		writer.start();
		Thread reader = new Thread(this::readLoop);
		reader.setDaemon(true);
		reader.start();
		return this;
	}

	/** A message as the client sends it, such as "A50000" or "B\u0001". */
	void send(String message) {
		outgoing.add(message.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A message as the server sends it: [any byte, type letter, text]. */
	void send(char type, String text) {
		send("\0" + type + text);
	}

	/** Transmits a loud 1 kHz tone from now on, as a Speex stream. */
	void sendTone() {
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(0, 5, 8000, 1);
		float[] samples = new float[160];
		for (int i = 0; i < 160; i++) samples[i] = (float) (12000 * Math.sin(2 * Math.PI * i / 8));
		encoder.processData(samples, 160);
		byte[] frame = new byte[encoder.getProcessedDataByteSize()];
		encoder.getProcessedData(frame, 0);
		audio = frame;
	}

	boolean received(String part) {
		for (String m : messages) if (m.contains(part)) return true;
		return false;
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void writeLoop() {
		int seq = 0;
		try {
			OutputStream out = socket.getOutputStream();
			while (!socket.isClosed()) {
				byte[] msg = outgoing.poll();
				int len = msg == null ? 0 : msg.length;
				byte[] packet = new byte[30 + len];
				System.arraycopy(audio, 0, packet, 0, 28);
				packet[28] = (byte) seq++;
				packet[29] = (byte) len;
				if (msg != null) System.arraycopy(msg, 0, packet, 30, len);
				out.write(packet);
				Thread.sleep(20);
			}
		} catch (Exception e) {
			close();
		}
	}

	private void readLoop() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			SpeexDecoder decoder = new SpeexDecoder();
			decoder.init(0, 8000, 1, true);
			byte[] pcm = new byte[320];
			while (true) {
				byte[] packet = new byte[30];
				in.readFully(packet);
				decoder.processData(packet, 0, 28);
				decoder.getProcessedData(pcm, 0);
				int peak = 0;
				for (int i = 0; i < 320; i += 2) peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
				if (peak > 1000) loudFrames++;
				byte[] msg = new byte[packet[29] & 0xFF];
				in.readFully(msg);
				if (msg.length > 0) messages.add(new String(msg, StandardCharsets.ISO_8859_1));
			}
		} catch (IOException e) {
			close();
		}
	}
}
