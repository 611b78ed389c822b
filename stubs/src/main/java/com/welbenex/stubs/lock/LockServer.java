package com.welbenex.stubs.lock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.welbenex.stubs.LoopbackServer;

/**
 * Stands in for the record-lock server that {@code com.welbenex.ecs.exec.LockRecordNetwork} asks
 * (no such server is in the repository): it keeps the record locks of its clients in memory and
 * listens on a port of this machine (127.0.0.1). Each connection is one opener of one file; a lock
 * is refused while another connection holds an overlapping one (two shared ones go together) or
 * the whole file, and a connection's locks end with it.
 * <p>
 * {@code java -cp runtime.jar com.welbenex.stubs.lock.LockServer [port]} (port 6585 by default).
 */
public class LockServer extends LoopbackServer {
	private static final int LOCKED = 0x01;

	private static final class Lock {
		final Object owner;
		final long start, end;
		final boolean shared;

		Lock(Object owner, long start, long howMany, boolean shared) {
			this.owner = owner;
			this.start = start;
			this.end = start + howMany;
			this.shared = shared;
		}
	}

	private final Map<String, List<Lock>> locks = new HashMap<>();
	private final Map<String, Object> exclusive = new HashMap<>();

	public LockServer(int port) throws IOException {
		super(port);
		start("lock");
	}

	public static void main(String[] args) throws Exception {
		LockServer s = new LockServer(args.length > 0 ? Integer.parseInt(args[0]) : 6585);
		System.out.println("lock server on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}

	private synchronized int lock(Object owner, String file, long start, long howMany, boolean shared) {
		Object x = exclusive.get(file);
		if (x != null && x != owner)
			return 0;
		List<Lock> held = locks.computeIfAbsent(file, k -> new ArrayList<>());
		for (Lock l : held) {
			if (l.owner == owner && l.start == start)
				return LOCKED;
			if (l.owner != owner && l.start < start + howMany && start < l.end && !(shared && l.shared))
				return 0;
		}
		held.add(new Lock(owner, start, howMany, shared));
		return LOCKED;
	}

	private synchronized void unlock(Object owner, String file, boolean all, long start) {
		List<Lock> held = locks.get(file);
		if (held != null)
			held.removeIf(l -> l.owner == owner && (all || l.start == start));
	}

	/** The whole file for one owner: refused while another holds it or any lock in it. */
	private synchronized int exclusive(Object owner, String file) {
		Object x = exclusive.get(file);
		if (x != null && x != owner)
			return 0;
		for (Lock l : locks.getOrDefault(file, List.of()))
			if (l.owner != owner)
				return 0;
		exclusive.put(file, owner);
		return LOCKED;
	}

	private synchronized void release(Object owner, String file) {
		unlock(owner, file, true, 0);
		exclusive.remove(file, owner);
	}

	@Override
	protected void serve(Socket socket) {
		Object owner = new Object();
		String file = null;
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				int code = in.readUnsignedByte();
				if (code == 1) {
					file = in.readUTF();
					out.writeByte(0);
					out.flush();
					continue;
				}
				long start = in.readLong(), howMany = in.readLong();
				boolean shared = in.readBoolean();
				int answer = 0;
				switch (code) {
				case 2:
					answer = lock(owner, file, start, howMany, shared);
					break;
				case 3:
				case 4:
					unlock(owner, file, code == 4, start);
					break;
				case 5:
					answer = exclusive(owner, file);
					break;
				case 6:
					synchronized (this) {
						exclusive.remove(file, owner);
					}
					break;
				case 7:
					release(owner, file);
					break;
				default:
					return;
				}
				out.writeByte(answer);
				out.flush();
			}
		} catch (EOFException e) {
			// the client went away
		} catch (IOException e) {
			System.err.println("lock session: " + e);
		} finally {
			if (file != null)
				release(owner, file);
		}
	}
}
