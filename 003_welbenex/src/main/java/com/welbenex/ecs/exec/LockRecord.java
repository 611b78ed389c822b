package com.welbenex.ecs.exec;

/**
 * Abstract base for record locking implementations. The implementation is
 * selected from the LOCK-RECORD global parameter, or else the first known
 * implementation found on the classpath.
 */
public abstract class LockRecord implements FileConstants {
	private static final String LOCK_RECORD_CHANNEL = "com.welbenex.ecs.exec.jdk14.LockRecordChannel";
	private static final String LOCK_RECORD_NETWORK = "com.welbenex.ecs.exec.LockRecordNetwork";

	private static String[] lockRecordImplementations = new String[] { LOCK_RECORD_NETWORK, LOCK_RECORD_CHANNEL };
	private static Class<?> constructorClass = null;

	/**
	 * Resolves LOCK-RECORD the same way LockFile resolves LOCK-FILE, but returns the class rather
	 * than an instance, so that create() can make a fresh instance every time; returns null when
	 * nothing loads.
	 */
	private static Class<?> findConstructorClass() {
		String lockRecordExtension = RuntimeEnvironment.getGlobalParameter("LOCK-RECORD");
		try {
			if (lockRecordExtension != null) {
				if (lockRecordExtension.equalsIgnoreCase("JDK11")) {
					lockRecordExtension = LOCK_RECORD_NETWORK;
				} else if (lockRecordExtension.equalsIgnoreCase("JDK14")) {
					lockRecordExtension = LOCK_RECORD_CHANNEL;
				}

				lockRecordExtension = lockRecordExtension.replace('/', '.');
				if (lockRecordExtension.endsWith(".class")) {
					lockRecordExtension = lockRecordExtension.substring(0, lockRecordExtension.length() - 6);
				}
			}
		} catch (Throwable t0) {
		}

		// if the extension is a name, not a full class spec, add locking prefix
		if (lockRecordExtension != null && lockRecordExtension.indexOf('.') < 0) {
			try {
				// Only loadability is checked here; a class that is not a LockRecord passes this
				// step and fails later in create().
				Class<?> result = Class.forName("com.welbenex.ecs.exec.LockRecord" + lockRecordExtension);
				if (result != null)
					return result;
			} catch (Throwable e) { // intentionally ignore exceptions while checking this, proceed to the next
									// check
			}
		}

		// if the extension is a fully-qualified class spec, attempt to use it
		if (lockRecordExtension != null) {
			try {
				Class<?> result = Class.forName(lockRecordExtension);
				if (result != null)
					return result;
			} catch (Throwable t0) {
			}
		}

		// if a single construction failed, then try them all until one works
		if (lockRecordImplementations != null) {
			int length = lockRecordImplementations.length;
			for (int i = 0; i < length; i++) {
				try {
					Class<?> result = Class.forName(lockRecordImplementations[i]);
					if (result != null)
						return result;
				} catch (Throwable t0) {
				}
			}
		}

		return null;
	}

	/**
	 * Get a new instance of the selected implementation of LockRecord.
	 * 
	 * @return an instance of the specific implementation of LockRecord, or null
	 *         when none could be created
	 */
	public static LockRecord create() {
		// The class is resolved once and cached; if no class was found the lookup is repeated on
		// every call, because the cache stays null.
		if (constructorClass == null) {
			constructorClass = findConstructorClass();
			if (RuntimeEnvironment.isGlobalParameter("LOCK_RECORD_VERBOSE")) {
				System.out.println("Lock Record Driver in use: class=" + constructorClass);
			}
		}

		try {
			// A null constructorClass throws NullPointerException here, which is caught, so
			// create() returns null instead of failing.
			return (LockRecord) constructorClass.newInstance();
		} catch (Throwable t0) {
			return null;
		}
	}

	/**
	 * Get a new instance of the selected implementation of LockRecord.
	 * 
	 * @param fileObject is the file object to associate with the instance
	 * 
	 * @return an instance of the specific implementation of LockRecord, or null
	 *         when none could be created
	 */
	public static LockRecord create(Object fileObject) {
		LockRecord result = create();
		if (result != null)
			result.setFileObject(fileObject);
		return result;
	}

	/**************************************************************************************************************
	 * STATIC UTILITY METHODS
	 **************************************************************************************************************/

	/**
	 * Returns true if the STATUS_* return code indicates no access or system
	 * errors of any kind.
	 * 
	 * @param n is a STATUS_* return code.
	 */
	public static boolean isStatusNoErrors(int n) {
		// Bits 0x08 (unknown error) and 0x10 (too many) are the error bits; for example 0x05 has
		// no errors, while 0x09 has one.
		return (n & 0x18) == 0;
	}

	/**
	 * Returns true if the STATUS_* return code indicates success (as opposed to
	 * being rejected for some reason).
	 * 
	 * @param n is a STATUS_* return code.
	 */
	public static boolean isStatusLocked(int n) {
		// Bit 0x01 set means the lock was granted; isStatusRejected is its exact complement.
		return (n & 0x01) != 0;
	}

	/**
	 * Returns true if the STATUS_* return code indicates access was rejected for
	 * some reason, false otherwise.
	 * 
	 * @param n is a STATUS_* return code.
	 */
	public static boolean isStatusRejected(int n) {
		return (n & 0x01) == 0;
	}

	/**
	 * Returns true if the STATUS_* return code indicates the file has changed.
	 * 
	 * @param n is a STATUS_* return code.
	 */
	public static boolean isStatusFileChanged(int n) {
		return (n & 0x02) != 0;
	}

	/**
	 * Returns true if the STATUS_* return code indicates the record has changed.
	 * 
	 * @param n is a STATUS_* return code.
	 */
	public static boolean isStatusRecordChanged(int n) {
		return (n & 0x04) != 0;
	}

	/**
	 * Returns true if the STATUS_* return code indicates a system error of
	 * unknown type.
	 * 
	 * @param n is a STATUS_* return code.
	 */
	public static boolean isStatusErrorUnknown(int n) {
		return (n & 0x08) != 0;
	}

	/**
	 * Returns true if the STATUS_* return code indicates that too many locks have
	 * been acquired.
	 * 
	 * @param n is a STATUS_* return code.
	 */
	public static boolean isStatusTooMany(int n) {
		return (n & 0x10) != 0;
	}

	/**************************************************************************************************************
	 * DEFAULT LOCK RECORD METHODS
	 **************************************************************************************************************/

	/**
	 * This is a convenience method for lock(start, 1).
	 * 
	 * @param start        is the offset in the file at which the lock transaction
	 *                     begins.
	 */
	public boolean lock(long start) {
		return lock(start, 1);
	}

	/**
	 * This is a convenience method for unlock(start, 1).
	 * 
	 * @param start        is the offset in the file at which the lock transaction
	 *                     begins.
	 */
	public void unlock(long start) {
		unlock(start, 1);
	}

	/**
	 * This is a convenience method for writeLock(start, 1).
	 * 
	 * @param start        is the offset in the file at which the lock transaction
	 *                     begins.
	 */
	public boolean writeLock(long start) {
		return writeLock(start, 1);
	}

	/**
	 * This is a convenience method for writeUnlock(start, 1).
	 * 
	 * @param start        is the offset in the file at which the lock transaction
	 *                     begins.
	 */
	public void writeUnlock(long start) {
		writeUnlock(start, 1);
	}

	/**
	 * This is a convenience method for readLock(start, 1).
	 * 
	 * @param start        is the offset in the file at which the lock transaction
	 *                     begins.
	 */
	public boolean readLock(long start) {
		return readLock(start, 1);
	}

	/**
	 * This is a convenience method for readUnlock(start, 1).
	 * 
	 * @param start        is the offset in the file at which the lock transaction
	 *                     begins.
	 */
	public void readUnlock(long start) {
		readUnlock(start, 1);
	}

	/**
	 * This is a convenience method for blockingReadLock(start, 1).
	 * 
	 * @param start        is the offset in the file at which the lock transaction
	 *                     begins.
	 */
	public boolean blockingReadLock(long start) {
		return blockingReadLock(start, 1);
	}

	/**
	 * This is a convenience method for blockingWriteLock(start, 1).
	 * 
	 * @param start        is the offset in the file at which the lock transaction
	 *                     begins.
	 */
	public boolean blockingWriteLock(long start) {
		return blockingWriteLock(start, 1);
	}

	/**************************************************************************************************************
	 * LOCK RECORD METHODS
	 **************************************************************************************************************/

	public abstract boolean isStatusLocked();

	public abstract boolean isStatusRejected();

	public abstract boolean isStatusRejectedNoErrors();

	public abstract boolean isStatusFileChanged();

	public abstract boolean isStatusRecordChanged();

	public abstract boolean isStatusErrorUnknown();

	public abstract boolean isStatusTooMany();

	public abstract void open(String filename, int openMode);

	public abstract void setFileObject(Object fileObject);

	public abstract void unlockAll();

	public abstract void close();

	public abstract boolean exclusive();

	public abstract void unexclusive();

	public abstract boolean lock(long start, long howMany);

	public abstract void unlock(long start, long howMany);

	public abstract boolean writeLock(long start, long howMany);

	public abstract void writeUnlock(long start, long howMany);

	public abstract boolean readLock(long start, long howMany);

	public abstract void readUnlock(long start, long howMany);

	public abstract boolean blockingReadLock(long start, long howMany);

	public abstract boolean blockingWriteLock(long start, long howMany);

}
