/*
 * Runs one end of a framed TCP exchange, listening when the host is null or "server" and dialing
 * out otherwise. connect opens the socket, wraps it in buffered data streams and trades a
 * four-byte signature plus two version shorts with the peer. activate connects and, unless
 * directlyManage is set, starts a daemon thread whose run loop reads a command and its parameter
 * list, passes them to the subclass's processCommand and writes the same command and parameters
 * back with send. Subclasses supply the command width, versions and tracing. One listening
 * ServerSocket is held statically and reused by every instance while the port stays the same.
 */
package com.welbenex.viewj.remote;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public abstract class SocketManager implements Runnable, DataCommunicator
{
	public static final boolean debugMode = false;

	private String host = null;
	private int port = -1;
	
	
	/**
	 * Shared by all SocketManagers; when the port changes, the current
	 * ServerSocket is closed and a new one is created for the new port.
	 */
	private static ServerSocket serverSocket = null;
	private static int oldServerSocketPort = -1;

	private Socket socket = null;
	private DataInputStream is = null;
	private DataOutputStream os = null;
	private long bytesSent = 0;
	private long bytesReceived = 0;
	
	/**
	 * True from the moment both streams exist until close clears it; the run loop and connect's
	 * early return both test it.
	 */
	private boolean opened = false;
	private int idNumber = 0;

	private Thread socketManagerThread = null;

	/**
	 * When true, activate starts no reader thread, leaving calls to receiveCommand and
	 * receiveParameters to the caller.
	 */
	private boolean directlyManage = false;



	public SocketManager(String host, int port, int idNumber) {
		this(host, port, idNumber, false);
	}
	
	
	
	public SocketManager(String host, int port, int idNumber, boolean directlyManage) 
	{
		setHost(host);
		setPort(port);
		setIDNumber(idNumber);
		setDirectlyManage(directlyManage);
	}


	private void setDirectlyManage(boolean directlyManage) {
		this.directlyManage = directlyManage;
	}
	
	private boolean getDirectlyManage() {
		return this.directlyManage;
	}

	
	/**
	 * Prefixes each message with the idNumber so that output from several instances can be told
	 * apart.
	 */
	protected void trace(String message)
	{		
		System.out.println("SocketManager[" + getIDNumber() + "]: " + message);
	}

	
	public String getHost()
	{
		return this.host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}

	
	public int getPort()
	{
		return this.port;
	}
	
	public void setPort(int port)
	{
		// The previous port is saved in oldServerSocketPort; on the first call (port still -1)
		// the new port is stored instead.
		oldServerSocketPort = this.port;
		this.port = port;
		if (oldServerSocketPort < 0) {
			oldServerSocketPort = port;
		}

	}
	
	
	
	public int getIDNumber()
	{
		return this.idNumber;
	}

	
	public void setIDNumber(int idNumber)
	{
		this.idNumber = idNumber;
	}
	
	
	
	/**
	 * Tears down any earlier connection, then connects synchronously; in server mode this blocks
	 * in accept. The result is opened, which is false if connecting failed, and the thread is
	 * still started in that case, where run finds opened false and deactivates at once.
	 */
	public boolean activate()
	{
		deactivate();
		connect();
		
		if (!getDirectlyManage()) {
			socketManagerThread = new Thread(this);
			socketManagerThread.setDaemon(true);
			socketManagerThread.start();
		}
		
		return opened;
	}
	

	/**
	 * Closing first clears opened, which ends the run loop; the thread reference is then stopped
	 * and cleared. Always returns true.
	 */
	public boolean deactivate()
	{		
		if (opened) {
			close();
		}
		
		if (socketManagerThread != null) {
			try {
				socketManagerThread.stop();
			} catch (Exception e) { 
			}
			socketManagerThread = null;
		}
		
		return true;
	}
	
	

	public void connect()
	{
		connect(getHost(), getPort());
	}
	
	
	/**
	 * Does nothing while already opened. The counters are reset so the byte counts cover only this
	 * connection, handshake included. A failure to open the socket is swallowed after a one-second
	 * pause, leaving opened false.
	 */
	public synchronized void connect(String host, int port)
	{	
		if (opened) return;
		
		bytesSent = 0;
		bytesReceived = 0;

		if (isTrace()) {
			trace("Connection host='" + host + "' port=" + port + "");
		}
		
		try {
			// A null host, or "server" in any case with surrounding blanks, selects listening
			// mode.
			if (host == null || host.trim().equalsIgnoreCase("server")) {
			
				// The shared ServerSocket is replaced only when its bound port differs from the
				// one asked for, so repeated connects on one port reuse it.
				if (serverSocket != null && port != serverSocket.getLocalPort()) {
					if (isTrace()) {
						trace("Port changed, resetting serverSocket");					
					}
					try {
						serverSocket.close();
					} catch (Exception e) {};
					serverSocket = null;
				}
			
				if (serverSocket == null) {
					if (isTrace()) {
						trace("Creating new ServerSocket...");										
					}
					serverSocket = new ServerSocket(port);
				}
				
				if (isTrace()) {
					trace("Waiting on server accept...");										
				}
				
				socket = serverSocket.accept();
				
				if (isTrace()) {
					trace("Accept completed.");										
				}
			}
			else {
				if (isTrace()) {
					trace("Creating socket...");								
				}

				socket = new Socket(host, port);
				
				if (isTrace()) {
					trace("Socket created.");
				}
			}
			
			is = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			// Set before the handshake so that the deactivate call on a bad signature reaches
			// close, which acts only while opened is true.
			opened = true;
			
			try {
				int sig1, sig2, sig3, sig4;
			
				byte[] sig = new byte[4];
				sig[0] = 0x53;
				sig[1] = 0x59;
				sig[2] = 0x4E;
				sig[3] = 0x4B;

				if (isTrace()) {
					trace("Writing header...");
				}
				
				int mav = getMajorVersion();
				int mnv = getMinorVersion();
				
				// Header: four signature bytes, then the major and minor version as big-endian
				// shorts, eight bytes in all; flush pushes them out of the buffer before the
				// peer's header is read.
				os.write(sig, 0, 4);    bytesSent += 4;
				os.writeShort(mav);     bytesSent += 2;
				os.writeShort(mnv);     bytesSent += 2;
				os.flush();

				if (isTrace()) {
					trace("Reading header...");
				}

                // Each received byte must equal the byte sent at the same position; the first
                // mismatch deactivates and returns, leaving opened false.
                sig1 = 0xFF & is.readByte(); bytesReceived += 1; if (sig1 != 0x53) { deactivate(); return; }
                sig2 = 0xFF & is.readByte(); bytesReceived += 1; if (sig2 != 0x59) { deactivate(); return; }
                sig3 = 0xFF & is.readByte(); bytesReceived += 1; if (sig3 != 0x4E) { deactivate(); return; }
                sig4 = 0xFF & is.readByte(); bytesReceived += 1; if (sig4 != 0x4B) { deactivate(); return; }

                // The peer's version shorts are read only to keep the stream aligned; their values
                // are never compared.
                is.readShort(); bytesReceived += 2;																// MAV (not used)
                is.readShort(); bytesReceived += 2;																// MNV (not used)
                
			}
			catch (Exception e) {
				if (isTrace()) {
					trace("Error in establishing connection: "+e);					
					e.printStackTrace(System.out);
				}
				return;
			}

			if (isTrace()) {
				trace("SocketManager connection opened.");
			}
		} 
		catch (Exception e) {
			if (isTrace()) {
				trace("SocketManager could not connect:"+e);
			}

			try {
				Thread.sleep(1000);
			} catch (Exception ex) {}
		}

	}
	

	
	/**
	 * Each pass handles one message. The loop ends when opened turns false, a read fails
	 * (receiveCommand then yields FAIL_COMMAND), a FAIL_COMMAND code arrives, processCommand
	 * returns false or any exception is thrown.
	 */
	public void run()
	{
		trace("Thread starting...");

		if (opened) {
			try {
				byte[][] parameters = null;
				int command;
				
				while (opened) {
					if (isTrace()) {
						trace("Waiting for command...");										
					}
					command = receiveCommand();
					if (isTrace()) {
						System.out.println("");												
						trace("Command received: "+command);
					}
					// -1 is mapped to DISCONNECT (0) before dispatch.
					if (command == -1) {
						command = 0;
					}
					if (command == FAIL_COMMAND) {
						break;
					}
					if (isTrace()) {
						trace("Waiting for parameters...");										
					}

					parameters = receiveParameters();
					// receiveParameters closes the connection on a read error, so opened being
					// false here means the list could not be read.
					if (!opened) {
						break;
					}
					if (isTrace()) {
						trace("Calling processCommand("+command+", parameters)");										
					}
					if (!processCommand(command, parameters)) {
						break;
					}
					send(command, parameters);					
				}
			}
			catch (Exception e) {
				if (isTrace()) {
					e.printStackTrace(System.out);
				}
			}
		}
		
		// Cleared before deactivate so that deactivate does not stop the thread running this code.
		socketManagerThread = null;
		this.deactivate();
		
		trace("Thread stopped");
	}

	
	
	/**
	 * Frame: the command code (2 bytes if getNumberOfCommandBytes is 2, else 4), a 4-byte
	 * parameter count, then a 4-byte length and the bytes of each parameter. Example: command 8
	 * with 4-byte codes and one 3-byte parameter writes 4+4+4+3 = 15 bytes. A null array goes out
	 * as count 0; any exception, such as a null element, returns false.
	 */
	public synchronized boolean send(int command, byte[][] parameters)
	{
		try {
			if (isTrace()) {
				trace("Sending, command="+command);
			}

			if (getNumberOfCommandBytes() == 2) {
				os.writeShort(command);
				bytesSent += 2;
			}
			else {
				os.writeInt(command);
				bytesSent += 4;
			}
			
			int len = (parameters == null) ? 0 : parameters.length;
			
			if (isTrace()) {
				trace("Number of Parameters="+len);				
			}
			
			os.writeInt(len); 
			bytesSent += 4;
			
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					
					byte[] chs = parameters[i];
					int l = chs.length;
					os.writeInt(l); 
					bytesSent += 4;
					
					os.write(chs, 0, l); 
					bytesSent += l;
				}
			}

			os.flush();
		} 
		catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	

	/**
	 * Writes only the code, sized as in send, with no parameter count after it; any write failure
	 * returns false.
	 */
	public synchronized boolean sendCommand(int command)
	{
		if (getNumberOfCommandBytes() == 2) {
			try {
				if (isTrace()) {
					trace("sendCommand, command="+command);
				}
				os.writeShort(command);
				bytesSent += 2;
				os.flush();
			} 
			catch (Exception e) {
				return false;
			}
		}
		else {
			try {
				if (isTrace()) {
					trace("sendCommand, command="+command);
				}
				os.writeInt(command);
				bytesSent += 4;
				os.flush();
			} 
			catch (Exception e) {
				return false;
			}
		}

		return true;
	}
		
	

	/**
	 * Reads the list layout that send writes. A count of 0 yields null rather than an empty array;
	 * a negative count or any read failure closes the connection and also yields null.
	 */
	public synchronized byte[][] receiveParameters()
	{
		byte[][] parameters = null;
		
		try {
			int len = is.readInt(); bytesReceived += 4;
			if (isTrace()) {
				trace("receiveParameters, number of params="+len);
			}
			if (len == 0) {
				return null;
			}
			if (len < 0) {
				throw new IOException("Invalid number of parameters: " + len);
			}
			
			List<byte[]> received = new ArrayList<byte[]>();
			
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					
					int l = is.readInt();   bytesReceived += 4;
					if (isTrace()) {
						trace("parameter["+i+"] length="+l);
					}
					
					byte[] chars = readBytes(l);     bytesReceived += l;

					received.add(chars);
				}
			}
			
			parameters = received.toArray(new byte[received.size()][]);
		} 
		catch (Exception e) {
			if (isTrace()) {
				e.printStackTrace(System.out);
			}
			parameters = null;
			close();
		}
		
		return parameters;
	}

	
	/**
	 * Reads exactly length bytes in chunks of at most 8192, so a large declared length does not
	 * allocate its full size up front; a stream that ends early throws EOFException. Example:
	 * length 20000 takes three reads of 8192, 8192 and 3616 if each read fills its request.
	 */
	private byte[] readBytes(int length) throws IOException
	{
		if (length < 0) {
			throw new IOException("Invalid parameter length: " + length);
		}
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int n = is.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	
	/**
	 * A 2-byte code is read as a signed short and sign-extended, so 0xFFFF arrives as -1, which
	 * run maps to DISCONNECT. Any Throwable yields FAIL_COMMAND.
	 */
	public int receiveCommand()
	{
		try {
			int command;
			
			if (getNumberOfCommandBytes() == 2) {
				short command_ = is.readShort(); 
				bytesReceived += 2;
				command = command_;
			}
			else {
				command = is.readInt(); 
				bytesReceived += 4;
			}
			
			return command;
		} 
		catch (Throwable e) {
			if (isTrace()) {
				e.printStackTrace(System.out);
			}
			return SocketManager.FAIL_COMMAND;
		}
	}


	
	/**
	 * Only the first call acts, because opened is cleared at once. After a 750 ms pause the
	 * output, input and socket are closed, each in its own try so that one failure does not skip
	 * the rest.
	 */
	public void close()
	{
		if (!opened) return;
		
		opened = false;
		
		if (isTrace()) {
			trace("close()");
		}
		
		try {
			Thread.sleep(750);
		} catch (Exception e) {}
				
		try {
			os.close();
		} 
		catch (Exception e) {
		}

		try {
			is.close();
		} 
		catch (Exception e) {
		}
		
		try {
			socket.close();
		} 
		catch (Exception e) {
		}

	}



	public long getBytesReceived()
	{
		return bytesReceived;
	}

	
	public long getBytesSent()
	{
		return bytesSent;
	}

	
	/**
	 * Treats two chars of s as bytes, each masked to its low 8 bits, big-endian. Example: chars
	 * 0x01 and 0x02 give 0x0102 = 258.
	 */
	protected int getShort(String s, int offset)
	{
		int d1 = s.charAt(offset);     
		d1 = 0xFF & d1; 
		int result = d1 << 8;

		int d2 = s.charAt(offset + 1); 
		d2 = 0xFF & d2;
		result |= d2;
		
		return result;
	}


	/**
	 * Same as getShort over four chars; a first byte of 0x80 or more gives a negative result, e.g.
	 * 0xFF,0,0,0 gives -16777216.
	 */
	protected int getInt(String s, int offset)
	{
		int d1 = s.charAt(offset);     
		d1 = 0xFF & d1; 
		int result = d1 << 24;

		int d2 = s.charAt(offset + 1); 
		d2 = 0xFF & d2; 
		result |= d2 << 16;

		int d3 = s.charAt(offset + 2); 
		d3 = 0xFF & d3; 
		result |= d3 << 8;

		int d4 = s.charAt(offset + 3); 
		d4 = 0xFF & d4; 
		result |= d4;
		
		return result;
	}
	

	/**
	 * Inverse of getShort: 258 becomes chars 0x01 and 0x02; bits above the low 16 are dropped.
	 */
	protected String shortString(int value)
	{
		char[] ch = new char[2];
		
		int sh = (value >> 8) & 0xFF;
		ch[0] = (char)sh;
		sh = value & 0xFF;
		ch[1] = (char)sh;
		
		String result = new String(ch);
		
		return result;
	}
	
	
	/**
	 * Inverse of getInt: each of the four bytes, most significant first, becomes one char in the
	 * range 0 to 255.
	 */
	protected String intString(int value)
	{
		char[] ch = new char[4];
		
		int sh = (value >> 24) & 0xFF;
		ch[0] = (char)sh;
		sh = (value >> 16) & 0xFF;
		ch[1] = (char)sh;
		sh = (value >> 8) & 0xFF;
		ch[2] = (char)sh;
		sh = value & 0xFF;
		ch[3] = (char)sh;
		
		String result = new String(ch);
		
		return result;
	}
	
	
	// abstract methods to be implemented
	
	abstract public boolean processCommand(int command, byte[][] parameters);

	/**
	 * Gates every trace message except run's start and stop messages.
	 */
	abstract public boolean isTrace();
	
	public abstract int getMajorVersion();
	public abstract int getMinorVersion();
	
	/**
	 * Returning 2 selects 16-bit command codes; any other value makes send, sendCommand and
	 * receiveCommand use 32-bit codes.
	 */
	public abstract int getNumberOfCommandBytes();
}
