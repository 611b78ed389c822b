package com.welbenex.ecs.exec.jdk14;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

import com.welbenex.ecs.exec.LockFileBase;
import com.welbenex.ecs.exec.LockedFileException;

/**
 * File sharing through {@link java.nio.channels.FileChannel} locks on the file's companion
 * {@code <name>.lck}: a shared lock for openers that let others in, an exclusive one for those that
 * do not. The JVM holds one lock per file, so the openers of this JVM are counted here.
 */
public class LockFileChannel extends LockFileBase {
	/** Byte of the lock file that sharing locks take; record locks use the bytes below it. */
	public static final long SHARING_POSITION = Long.MAX_VALUE - 1;

	private static final class Held {
		RandomAccessFile raf;
		FileLock lock;
		int shared;
		boolean exclusive;
	}

	private static final Map<String, Held> held = new HashMap<>();

	/**
	 * The canonical path gives one entry for each file however its name is spelt. The absolute
	 * path is used when it cannot be resolved.
	 */
	private static String key(String filename) {
		try {
			return new File(filename).getCanonicalPath();
		} catch (IOException e) {
			return new File(filename).getAbsolutePath();
		}
	}

	private static synchronized String take(String filename, boolean exclusive) throws LockedFileException {
		String k = key(filename);
		Held h = held.get(k);
		// The JVM cannot hold two overlapping locks on one file. An exclusive opener therefore
		// conflicts with any other opener of this run, and is refused here.
		if (h != null && (exclusive || h.exclusive))
			throw new LockedFileException(filename + " is open in this run");
		if (h == null) {
			h = new Held();
			try {
				h.raf = new RandomAccessFile(k + ".lck", "rw");
				// A conflicting lock held by another process makes tryLock return null. An I/O
				// failure is treated as the same refusal.
				h.lock = h.raf.getChannel().tryLock(SHARING_POSITION, 1, !exclusive);
			} catch (IOException e) {
				h.lock = null;
			}
			if (h.lock == null) {
				close(h);
				throw new LockedFileException(filename + " is locked by another process");
			}
			h.exclusive = exclusive;
			held.put(k, h);
		}
		// Counts the openers of this run that share the one lock.
		h.shared++;
		return k;
	}

	private static void close(Held h) {
		try {
			if (h.raf != null)
				h.raf.close();
		} catch (IOException e) {
		}
	}

	@Override
	protected String share(String filename, boolean exclusive) throws LockedFileException {
		return take(filename, exclusive);
	}

	@Override
	public boolean releaseSharing(Object file, String lockRetObj) {
		synchronized (LockFileChannel.class) {
			Held h = lockRetObj == null ? null : held.get(lockRetObj);
			if (h == null)
				return false;
			// Only the last opener closes the file, and closing its channel releases the lock.
			if (--h.shared <= 0) {
				held.remove(lockRetObj);
				close(h);
			}
			return true;
		}
	}

	@Override
	public void releaseSharing() {
		synchronized (LockFileChannel.class) {
			for (Held h : held.values())
				close(h);
			held.clear();
		}
	}
}
