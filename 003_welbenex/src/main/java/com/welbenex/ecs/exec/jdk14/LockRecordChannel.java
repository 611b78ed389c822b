package com.welbenex.ecs.exec.jdk14;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;

import com.welbenex.ecs.exec.LockRecord;

/**
 * Record locks as {@link FileChannel} byte-range locks on the file's companion {@code <name>.lck},
 * one byte per lock value. A lock held by another opener, in this run or in another process, is
 * refused.
 */
public class LockRecordChannel extends LockRecord {
	private static final int LOCKED = 0x01, ERROR = 0x08;

	private RandomAccessFile raf;
	private FileChannel channel;
	private final Map<Long, FileLock> locks = new HashMap<>();
	private FileLock exclusiveLock;
	private int status;
	private Object fileObject;

	@Override
	public boolean isStatusLocked() {
		return isStatusLocked(status);
	}

	@Override
	public boolean isStatusRejected() {
		return isStatusRejected(status);
	}

	@Override
	public boolean isStatusRejectedNoErrors() {
		return isStatusRejected(status) && isStatusNoErrors(status);
	}

	@Override
	public boolean isStatusFileChanged() {
		return isStatusFileChanged(status);
	}

	@Override
	public boolean isStatusRecordChanged() {
		return isStatusRecordChanged(status);
	}

	@Override
	public boolean isStatusErrorUnknown() {
		return isStatusErrorUnknown(status);
	}

	@Override
	public boolean isStatusTooMany() {
		return isStatusTooMany(status);
	}

	@Override
	public void open(String filename, int openMode) {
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
	public void setFileObject(Object fileObject) {
		this.fileObject = fileObject;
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

	private boolean take(long start, long howMany, boolean shared, boolean wait) {
		status = 0;
		if (channel == null) {
			status = ERROR;
			return false;
		}
		if (locks.containsKey(start)) {
			status = LOCKED;
			return true;
		}
		try {
			FileLock l;
			while (true) {
				try {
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
	public boolean lock(long start, long howMany) {
		return take(start, howMany, false, false);
	}

	@Override
	public void unlock(long start, long howMany) {
		FileLock l = locks.remove(start);
		if (l != null)
			release(l);
	}

	@Override
	public boolean writeLock(long start, long howMany) {
		return take(start, howMany, false, false);
	}

	@Override
	public void writeUnlock(long start, long howMany) {
		unlock(start, howMany);
	}

	@Override
	public boolean readLock(long start, long howMany) {
		return take(start, howMany, true, false);
	}

	@Override
	public void readUnlock(long start, long howMany) {
		unlock(start, howMany);
	}

	@Override
	public boolean blockingReadLock(long start, long howMany) {
		return take(start, howMany, true, true);
	}

	@Override
	public boolean blockingWriteLock(long start, long howMany) {
		return take(start, howMany, false, true);
	}
}
