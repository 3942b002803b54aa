/*
 * Wraps one client TCP socket and offers line, byte and character reads and writes over it.
 * connect closes any earlier socket, opens a new one with codec-dependent send options and the
 * stored read timeout, then builds the raw stream inputx, a buffered line reader over it, and the
 * output stream. The send and receive methods all use those shared streams, so connect must
 * succeed first; disconnect sets them to null again. Failures are reported to the InputHandler as
 * DEBUG_MESSAGE commands with a numeric code, and most of them also clear the flag that
 * isConnected returns.
 */
package com.peltevex.hamsphere;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Provides basic IO for data transmissions 
 * between the client and the server.
 */

public class TCPConnection  {
    
    Socket MyClient;
    OutputStream output;
    BufferedReader input;
    InputStream inputx;
    String theIP;
    String thePort;
    InputHandler handler;
    
    /**
     * Read timeout in milliseconds, copied onto the socket only when connect runs, so 15000 lets a
     * blocked read wait 15 seconds.
     */
    int soTimeout=15000;
    
    final static int ENCODED_PACKET_SIZE=28;
    
    boolean connectionStatus=false;
    
    int    baseBand=0;

    
    /**
     * The constructor sets the server IP and port.
     * @param ip server IP address
     * @param port server port number
     */
    public TCPConnection(String ip,String port) {
        theIP=ip;
        thePort=port;
    }
    
    public void setIpPort(String ip,String port) {
    	theIP=ip;
    	thePort=port;
    }
    
    public void setPort(String port) {
    	thePort=port;
    }
    
    public void setHandler(InputHandler handler) {
    	this.handler=handler;
    }
    
    /**
     * msg is not used. Before any connect MyClient is null, so shutdownInput throws and the catch
     * branch closes what it can, clears the same fields and still clears the status, so this can
     * run when no socket exists.
     */
    public void disconnect(String msg) {
    	try {
	        MyClient.shutdownInput();
	        MyClient.close();
	    } catch (Exception e) {
	    	try { MyClient.close(); } catch (Exception closing) {}
	    	MyClient=null;
	    	output=null;
	    	input=null;
	    	inputx=null;
	    	setConnectionStatus(false,2);
	    	return;
	    }
        MyClient=null;
        output=null;
        input=null;
        inputx=null;
        setConnectionStatus(false,1);
        
    }
    
    public boolean isConnected() {
    	return connectionStatus;
    }
    
    /**
     * Any exception ends the method silently, so the steps after a failing one are skipped.
     */
    public void flushAll() {
    	try {
    		input.reset();
    		inputx.reset();
    		output.flush();
    	} catch (Exception e) {}
    }

    
    private void setConnectionStatus(boolean status,int where) {
    	connectionStatus=status;
    }
    
    public int getBaseBand() {
    	return baseBand;
    }
    
    public void resetFeed() {
    }
    
    /**
     * Skips bytes on the raw stream, bypassing the line reader; a failure reports code 1001 but
     * leaves the connection flag unchanged.
     */
    public void skipFeed(int skip) {
    	try {
    		inputx.skip(skip);
    	} catch (Exception e) {
    		handler.addCommand("DEBUG_MESSAGE","1001",e.getMessage());
    	};
    	
    	
    }

    /**
     * Establishes a connection to the server.
     * @param codec codec in use; 1 disables TCP no-delay and enlarges the send buffer
     * @return true if connection is established
     */
    public boolean connect(int codec) {
    	try {
    		// Drops any previous socket first so a reconnect does not leave the old one open.
    		disconnect("CLEAN");
    		// A non-numeric port makes parseInt throw, landing in the catch below with code 1002
    		// and a false result.
    		MyClient = new Socket(theIP,Integer.parseInt(thePort));
    		// Codec 1 keeps Nagle batching on and asks for a 160000-byte send buffer; any other
    		// codec sends small writes at once.
    		if (codec!=1)
    			MyClient.setTcpNoDelay(true);
    		else {
    			MyClient.setTcpNoDelay(false);
    			MyClient.setSendBufferSize(160000);
    		}	
    		MyClient.setSoTimeout(soTimeout);
            // The Socket constructor already connects, so these loops normally exit at once;
            // otherwise they poll once per second.
            while (!MyClient.isConnected()) {
    		    Thread.sleep(1000);
    	    }
        
    	    while (!MyClient.isBound()) {
    	    	Thread.sleep(1000);
    	    }
    	    output = MyClient.getOutputStream();
    	    
    	    inputx=MyClient.getInputStream();
    	    input=new BufferedReader(new InputStreamReader(inputx));
    	    
    	    
    	}    
        catch (Exception e) {
        	setConnectionStatus(false,3);
        	handler.addCommand("DEBUG_MESSAGE","1002",e.getMessage());
            return false;
        }
    	// The flag turns true only after all three streams exist.
    	setConnectionStatus(true,3);
    	return true;
    	}
        

    
    /**
     * Sends a line of text followed by a newline to the server.
     */
    public void sendLine(String data) {
        try {
 
        String ret="\n";
        // getBytes uses the platform default charset; data and newline are flushed together.
        output.write(data.getBytes());
        output.write(ret.getBytes());
        output.flush();
        
    } catch (Exception e) {
    	setConnectionStatus(false,4);
        handler.addCommand("DEBUG_MESSAGE","1003",e.getMessage());
    	return;
    }
    }
    
    /**
     * Only the low 8 bits are sent, e.g. 0x141 goes out as 0x41; failure clears the flag with code
     * 1004.
     */
    public void sendChar(int data) {
        try {

        output.write(data);
        output.flush();
        
    } catch (Exception e) {
    	setConnectionStatus(false,5);
    	handler.addCommand("DEBUG_MESSAGE","1004",e.getMessage());
    	return;
    }
    }
    

    /**
     * Loops because one read may return fewer bytes than asked, then widens each signed byte to
     * char, so byte 0x80 arrives as 0xFF80. len is masked to 0..65535 (-1 becomes 65535); a len
     * above 1602 makes read throw, which reports code 1008 and clears the flag.
     */
    public void receiveBuf(char[] buf, int len) {
    	len&=0xffff;
    	int olen=len;
    	int amt;
    	byte bufx[]=new byte[1602];
    	try {
        while (len!=0) {
        	amt=inputx.read(bufx,olen-len,len); 
        	len-=amt;
        }
        for (int i=0;i<olen;i++) {
        	buf[i]=(char)bufx[i];
        }
        	
        	return;
    	} catch (Exception e) {
    		handler.addCommand("DEBUG_MESSAGE","1008",e.getMessage());
    		setConnectionStatus(false,6);
    	}
    }
    
    /**
     * Same exact-length loop as receiveBuf, but it fills the caller's array directly, so buf must
     * hold len bytes; errors clear the flag with no message.
     */
    public void receiveBytes(byte[] buf,int len) {
    	len&=0xffff;
    	int olen=len;
    	int amt;
    	try {
    		while (len!=0) {
        	amt=inputx.read(buf, olen-len,len); 
    		len-=amt;
    	}
    		
    		return;
    	} catch (Exception e) {
    		
        	setConnectionStatus(false,7);
    	};
    };
    
    /**
     * Writes without flushing; len is masked to 0..65535 and exceptions are ignored, leaving the
     * flag as it was.
     */
    public void sendBuf(byte[] buf,int len) {
    	 len&=0xffff;
    	try {
    		output.write(buf,0,len);
    	} catch (Exception e) {}
    }
    
    /**
     * len is masked with 0xff, so 300 becomes 44, and each char keeps only its low byte; errors
     * are ignored.
     */
    public void sendChars(char[] buf,int len) {
        try {
        	len&=0xff;
        	byte[] bt =new byte[len];
        	for (int i=0;i<len;i++) {
        	bt[i]=(byte)buf[i];
        	}
			output.write(bt,0,len&0xff);
			output.flush();
		} catch (Exception e) {}
    }
    
    /**
     * MyClient is null before connect and after disconnect, and this call then throws
     * NullPointerException.
     */
    public boolean getClosedStatus() {
    	return (MyClient.isBound());
    }
    
    public void sendCommand(String Command,String Data) {
    }

    /**
     * Reads a line from an existing connection.
     * @return the line read, or null on error.
     */
    public String receiveLine() {
        // At end of stream readLine returns null without a disconnect, while an exception,
        // including the read timeout, reports code 1013 and closes the socket before returning
        // null.
        try {
            return input.readLine ();
        } catch (Exception e) {
        	handler.addCommand("DEBUG_MESSAGE","1013",e.getMessage());
        	setConnectionStatus(false,9);
            disconnect("receiveLine: "+e.getMessage());
            return null;
    }
    }   
    
    /**
     * Returns -1 at end of stream, but 0 on any exception, the same value a NUL character gives.
     */
    public int receiveChar() {
        try {
            return input.read();
        } catch (Exception e) {
            return 0;
    }
    }  
   
  
    /**
     * Takes effect only at the next connect; an open socket keeps its current timeout.
     */
    public void setSoTimeout(int timeOut) {
    	soTimeout=timeOut;
    }

}
