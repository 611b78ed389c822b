/*
 * Declares a peer that connects to a host and port, trades integer command codes and byte-array
 * parameter lists, and handles each command it receives; the constants are the shared command
 * codes.
 */
package com.welbenex.viewj.remote;

public interface DataCommunicator
{
	int getMinorVersion();
	int getMajorVersion();
	String getHost();
	void setHost(String host);
	int getPort();
	void setPort(int port);
	boolean activate();
	boolean deactivate();
	boolean send(int command, byte[][] parameters);
	boolean sendCommand(int command);
	int receiveCommand();
	byte[][] receiveParameters();
	int getNumberOfCommandBytes();
	boolean processCommand(int command, byte[][] parameters);
	
	public static final int DISCONNECT = 0;
	public static final int CONNECT = 4;
	public static final int OK_COMMAND = 8;
	public static final int FAIL_COMMAND = 12;
	public static final int UNKNOWN_COMMAND = 20;
}
