/*
 * Times a TCP connect to a host and port, in milliseconds, as a reachability probe, returning -1
 * on failure, timeout or a loopback address.
 */
package com.peltevex.hamsphere;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class Ping {

	public static long testDBConn(String addr1, int port, int timeoutMs) {
		// Both timestamps stay -1 unless connect returns, and every catch resets them, so total
		// stays -1 on any failure.
		long start = -1;
		long end = -1;
		long total = -1;
		String ip = "";
		Socket theSock = new Socket();
		try {
			InetAddress addr = InetAddress.getByName(addr1);
			ip = addr.getHostAddress();
			SocketAddress sockaddr = new InetSocketAddress(addr, port);
			start = System.currentTimeMillis();
			// Now try to connect
			theSock.connect(sockaddr, timeoutMs); // This method will block no
													// more than timeoutMs.
													// If the timeout occurs,
													// SocketTimeoutException is
													// thrown.
			end = System.currentTimeMillis();
		} catch (UnknownHostException e) {
			start = -1;
			end = -1;
		} catch (SocketTimeoutException stex) {
			// Treat timeout
			start = -1;
			end = -1;
		} catch (IOException ex) {
			// Treat exception
			start = -1;
			end = -1;
		} finally {
			// Close the socket
			if (theSock != null) {
				try {
					theSock.close();
				} catch (IOException ioe) {
				}
			}
			// For example, start 1000 and end 1042 give total 42.
			if (start != -1 && end != -1) {
				total = end - start;
			}
		}
		// If the host lookup failed, ip is still empty, so this check fails and the -1 total is
		// returned.
		if (ip.indexOf("127.0.0.1") != -1)
			return -1;
		else
			return total;
	}
}
