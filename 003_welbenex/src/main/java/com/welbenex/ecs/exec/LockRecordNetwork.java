package com.welbenex.ecs.exec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Record locks kept by a lock server (LOCK-RECORD alias JDK11, the first implementation LockRecord
 * tries). Each opener holds its own connection to the server named by the globals
 * LOCK-RECORD-HOST (default 127.0.0.1) and LOCK-RECORD-PORT (default 6585); the server grants a
 * lock that no other connection holds and drops a connection's locks when it ends. A request is a
 * one-byte code, then the file's path (open) or start, count and shared flag; the answer is a
 * STATUS_* byte. Without a reachable server every lock is refused with the unknown-error status.
 */
public class LockRecordNetwork extends LockRecordBase {
	private static final int OPEN = 1, LOCK = 2, UNLOCK = 3, UNLOCK_ALL = 4, EXCLUSIVE = 5, UNEXCLUSIVE = 6,
			CLOSE = 7;

	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	@Override
	public void open(String filename, int openMode) {
		// Any earlier connection is closed first, so one object never holds more than one
		// connection.
		close();
		String host = RuntimeEnvironment.getGlobalParameter("LOCK-RECORD-HOST");
		String port = RuntimeEnvironment.getGlobalParameter("LOCK-RECORD-PORT");
		try {
			// A port that is not a number is handled like an unreachable server.
			socket = new Socket(host != null ? host : "127.0.0.1", port != null ? Integer.parseInt(port.trim()) : 6585);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			out.writeByte(OPEN);
			// The canonical path lets openers who name the file differently meet at the same
			// locks.
			out.writeUTF(new File(filename).getCanonicalPath());
			out.flush();
			status = in.readUnsignedByte();
		} catch (IOException | NumberFormatException e) {
			// With null streams, every later request answers ERROR without using the network.
			disconnect();
			status = ERROR;
		}
	}

	/** Sends one request and returns the server's answer, or ERROR when it cannot be asked. */
	private int ask(int code, long start, long howMany, boolean shared) {
		if (out == null)
			return ERROR;
		try {
			// Every request has the same shape, including fields that it does not use.
			out.writeByte(code);
			out.writeLong(start);
			out.writeLong(howMany);
			out.writeBoolean(shared);
			out.flush();
			return in.readUnsignedByte();
		} catch (IOException e) {
			// After one failed exchange the connection is dropped, and later requests answer ERROR
			// until open is called again.
			disconnect();
			return ERROR;
		}
	}

	private void disconnect() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
		in = null;
		out = null;
	}

	@Override
	protected boolean take(long start, long howMany, boolean shared, boolean wait) {
		// Only an answer of 0 is retried while waiting, every 10 ms; any other answer ends the
		// loop.
		while ((status = ask(LOCK, start, howMany, shared)) == 0 && wait) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// The interrupt flag is restored so callers can still see it.
				Thread.currentThread().interrupt();
				status = ERROR;
				break;
			}
		}
		return isStatusLocked(status);
	}

	@Override
	public void unlockAll() {
		ask(UNLOCK_ALL, 0, 0, false);
	}

	@Override
	public void close() {
		// CLOSE is sent before the socket is closed; without a connection, ask returns at once.
		ask(CLOSE, 0, 0, false);
		disconnect();
	}

	@Override
	public boolean exclusive() {
		status = ask(EXCLUSIVE, 0, 0, false);
		return isStatusLocked(status);
	}

	@Override
	public void unexclusive() {
		ask(UNEXCLUSIVE, 0, 0, false);
	}

	@Override
	public void unlock(long start, long howMany) {
		ask(UNLOCK, start, howMany, false);
	}
}
