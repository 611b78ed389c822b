/*
 * Keeps one channel on the companion lock file for each opener, maps each lock it takes by its
 * start byte, and leaves the outcome of each call in status (0, LOCKED or ERROR). Call open before
 * take or exclusive, since both need the channel. close releases every record lock and the
 * whole-file lock before closing the file.
 */
package com.welbenex.ecs.exec.jdk14;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;

import com.welbenex.ecs.exec.LockRecordBase;

/**
 * Record locks as {@link FileChannel} byte-range locks on the file's companion {@code <name>.lck},
 * one byte per lock value. A lock held by another opener, in this run or in another process, is
 * refused.
 */
public class LockRecordChannel extends LockRecordBase {
	private RandomAccessFile raf;
	private FileChannel channel;
	private final Map<Long, FileLock> locks = new HashMap<>();
	private FileLock exclusiveLock;

	@Override
	public void open(String filename, int openMode) {
		// Reopening first drops the channel and every lock of the previous open.
		close();
		try {
			raf = new RandomAccessFile(filename + ".lck", "rw");
			channel = raf.getChannel();
			status = 0;
		} catch (IOException e) {
			status = ERROR;
		}
	}

	@Override
	public void unlockAll() {
		for (FileLock l : locks.values())
			release(l);
		locks.clear();
	}

	@Override
	public void close() {
		unlockAll();
		unexclusive();
		try {
			if (raf != null)
				raf.close();
		} catch (IOException e) {
		}
		raf = null;
		channel = null;
	}

	private static void release(FileLock l) {
		try {
			l.release();
		} catch (IOException e) {
		}
	}

	@Override
	protected boolean take(long start, long howMany, boolean shared, boolean wait) {
		status = 0;
		if (channel == null) {
			status = ERROR;
			return false;
		}
		// A repeated take at a start this opener already holds succeeds without a new lock,
		// because the map is keyed on start alone; howMany and shared are not compared.
		if (locks.containsKey(start)) {
			status = LOCKED;
			return true;
		}
		try {
			FileLock l;
			while (true) {
				try {
					// Within one JVM an overlapping lock throws instead of blocking, so a waiting
					// caller retries every 10 ms until the other opener of this run lets go.
					l = wait ? channel.lock(start, howMany, shared) : channel.tryLock(start, howMany, shared);
					break;
				} catch (OverlappingFileLockException e) {
					// held by another opener of this run
					if (!wait)
						return false;
					Thread.sleep(10);
				}
			}
			if (l == null)
				return false;
			locks.put(start, l);
			status = LOCKED;
			return true;
		} catch (IOException | InterruptedException e) {
			status = ERROR;
			return false;
		}
	}

	@Override
	public boolean exclusive() {
		status = 0;
		try {
			// Covers bytes 0 up to but not including SHARING_POSITION, so any record lock blocks
			// it, but the sharing byte never does.
			exclusiveLock = channel == null ? null : channel.tryLock(0, LockFileChannel.SHARING_POSITION, false);
		} catch (OverlappingFileLockException e) {
			exclusiveLock = null;
		} catch (IOException e) {
			status = ERROR;
		}
		if (exclusiveLock != null)
			status = LOCKED;
		return exclusiveLock != null;
	}

	@Override
	public void unexclusive() {
		if (exclusiveLock != null)
			release(exclusiveLock);
		exclusiveLock = null;
	}

	@Override
	public void unlock(long start, long howMany) {
		// Releases only a lock taken at exactly this start; howMany is ignored.
		FileLock l = locks.remove(start);
		if (l != null)
			release(l);
	}
}
