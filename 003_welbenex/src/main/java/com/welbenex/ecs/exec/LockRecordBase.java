package com.welbenex.ecs.exec;

/**
 * What the record-lock implementations share: the STATUS_* bits of the last request, and the lock
 * calls, which all come down to {@link #take} and {@link #unlock(long, long)}.
 */
public abstract class LockRecordBase extends LockRecord {
	/**
	 * ERROR is the status used when a request cannot be made.
	 */
	protected static final int LOCKED = 0x01, ERROR = 0x08;

	/**
	 * status holds the answer to the latest request only; each request overwrites it.
	 */
	protected int status;
	protected Object fileObject;

	/** Asks for a lock of howMany values from start, shared or not, waiting for it when wait is set; sets status. */
	protected abstract boolean take(long start, long howMany, boolean shared, boolean wait);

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
	public void setFileObject(Object fileObject) {
		this.fileObject = fileObject;
	}

	@Override
	public boolean lock(long start, long howMany) {
		// lock and writeLock make the same request: not shared and not waiting.
		return take(start, howMany, false, false);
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
		// Read locks are shared. Only the blocking forms pass wait as true.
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
