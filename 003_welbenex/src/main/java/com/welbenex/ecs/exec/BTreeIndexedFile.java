package com.welbenex.ecs.exec;

import java.util.Arrays;

/**
 * The indexed-file engine (ORGANIZATION INDEXED): OPEN, CLOSE, READ (by key and NEXT), START,
 * WRITE, REWRITE, DELETE and UNLOCK over a prime key and alternate keys, with duplicates, record
 * locks and file status. A subclass stores the records and the key trees (the file_* methods).
 * <p>
 * The program describes the record with {@link #describe} before OPEN; every call returns the file
 * status, also kept in {@link #getStatus()}. In I-O mode a READ locks its record until the next
 * READ, a REWRITE or DELETE of it, UNLOCK or CLOSE; a record another opener holds gives status 51.
 */
public abstract class BTreeIndexedFile implements FileConstants {
	int numberOfKeys, maximum, minimum, blockTo;
	boolean isRecords, readOnlyCaching;
	int[] keyLength;
	boolean[] keyDuplicates;
	Object[] keyStartLocation;
	BTreeHandler[] keyBTree;
	LockRecord dataLockRecord, idxLockRecord;
	/** Record size range and the item the size depends on (RECORD VARYING). */
	int recordFrom, recordTo;
	Object dependingOn;
	int keyCompression, dataCompression, idxFormat;
	/** Per key, the pairs offset, length of its parts in the record. */
	int[][] keyOffsets;
	Object keyArray, masterRecord, newModes;

	private int status, mode, keyOfReference, recordLength;
	private String filename, sharing;
	private long transactions;
	private byte[] nextKey;
	private long nextDup;
	private boolean nextStrict, atEnd;
	private Object heldLock;

	abstract boolean file_init(String filename);
	abstract boolean file_setFilename(String filename);
	abstract int file_open(int mode);
	abstract int file_close(int mode);
	abstract int file_close();
	abstract int file_setHeaderInformation();
	abstract boolean file_getHeaderInformation();
	abstract BTreeHandler file_getBTreeHandler();
	abstract Object file_addData(byte[] data);
	abstract Object file_addData(byte[] data, int offset, int length);
	abstract int file_removeData(Object location);
	abstract boolean file_isOpen();
	abstract boolean file_isInput();
	abstract boolean file_isOutput();
	abstract boolean file_isIO();
	abstract boolean file_isExtend();
	abstract boolean file_isWritable();
	abstract boolean file_isReadable();
	abstract boolean file_isNewFile();
	abstract void file_flushCache();
	abstract void file_reset();
	abstract boolean file_deleteFile();
	abstract boolean file_dataLock(Object lockObject);
	abstract boolean file_dataUnlock(Object lockObject);
	abstract int file_mapStatusCode(int status);

	/**
	 * Describes the records: their smallest and largest size, and per key the pairs offset, length
	 * of its parts (key 0 is the prime key) and whether it allows duplicates.
	 */
	public void describe(int minimum, int maximum, int[][] keys, boolean[] duplicates) {
		// minimum and maximum mirror recordFrom and recordTo.
		this.minimum = recordFrom = minimum;
		this.maximum = recordTo = maximum;
		numberOfKeys = keys.length;
		keyOffsets = keys;
		keyDuplicates = duplicates;
		keyLength = new int[numberOfKeys];
		// Key length is the sum of its parts: parts {0, 5, 10, 3} give 8.
		for (int k = 0; k < numberOfKeys; k++)
			for (int p = 1; p < keys[k].length; p += 2)
				keyLength[k] += keys[k][p];
	}

	void setIOStatus(int status) {
		// Negative codes such as -STATUS_NOT_FOUND give the same status as their positive form.
		this.status = Math.abs(file_mapStatusCode(status));
	}

	private int done(int status) {
		setIOStatus(status);
		return this.status;
	}

	/** The status of the last operation as two digits ("00", "23"...). */
	public String getStatus() {
		return String.format("%02d", status);
	}

	/** The length of the record last read. */
	public int getRecordLength() {
		return recordLength;
	}

	long getTotalNumberOfTransactions() {
		return transactions;
	}

	String getCharsetName() {
		String name = RuntimeEnvironment.getGlobalParameter("FILE-CHARSET");
		return name != null ? name : java.nio.charset.Charset.defaultCharset().name();
	}

	/** The bytes of key k in a record. */
	public byte[] keyOf(int k, byte[] record) {
		byte[] key = new byte[keyLength[k]];
		// Parts are concatenated. A part running past the record's end copies only what is there,
		// and the rest stays zero: offset 8, length 4 on a 10-byte record copies 2 bytes.
		for (int p = 0, at = 0; p < keyOffsets[k].length; at += keyOffsets[k][p + 1], p += 2)
			System.arraycopy(record, keyOffsets[k][p], key, at, Math.max(0,
					Math.min(keyOffsets[k][p + 1], record.length - keyOffsets[k][p])));
		return key;
	}

	public int open(String filename, int mode) {
		if (file_isOpen())
			return done(STATUS_OPEN);
		this.filename = filename;
		keyStartLocation = new Object[numberOfKeys];
		try {
			sharing = mode == OPEN_INPUT ? LockFile.sharingAllOthers(this, filename, mode)
					: mode == OPEN_IO ? LockFile.sharingAllOthers(this, filename, mode)
							: LockFile.sharingNoOthers(this, filename, mode);
		} catch (LockedFileException e) {
			return done(STATUS_FILE_LOCKED);
		}
		file_init(filename);
		int s = file_open(mode);
		// An existing file whose header differs from the description is closed again and gives
		// STATUS_CONFLICT.
		if (s == 0 && !file_isNewFile() && !file_getHeaderInformation()) {
			file_close();
			s = STATUS_CONFLICT;
		}
		if (s != 0) {
			// Sharing taken above is released on every failure after it.
			LockFile.releaseSharing(this, sharing);
			return done(s);
		}
		this.mode = mode;
		keyBTree = new BTreeHandler[numberOfKeys];
		for (int k = 0; k < numberOfKeys; k++) {
			keyBTree[k] = file_getBTreeHandler();
			// For an existing file, file_getHeaderInformation has filled keyStartLocation with the
			// stored roots.
			keyBTree[k].open(keyLength[k], keyDuplicates[k], file_isNewFile() ? null : keyStartLocation[k]);
			// Roots are collected before a new file's header is written from them.
			keyStartLocation[k] = keyBTree[k].rootLocation;
		}
		if (file_isNewFile())
			file_setHeaderInformation();
		if (dataLockRecord == null)
			dataLockRecord = LockRecord.create(this);
		if (dataLockRecord != null)
			dataLockRecord.open(filename, mode);
		keyOfReference = 0;
		// An empty key with the lowest duplicate number, not strict: the first READ NEXT gives the
		// lowest prime key.
		nextKey = new byte[0];
		nextDup = Long.MIN_VALUE;
		nextStrict = atEnd = false;
		return done(0);
	}

	public int close() {
		if (!file_isOpen())
			return done(STATUS_NOT_OPEN);
		// The record lock goes before the lock record is closed; the header then saves the roots.
		unlock();
		if (dataLockRecord != null)
			dataLockRecord.close();
		file_setHeaderInformation();
		int s = file_close();
		LockFile.releaseSharing(this, sharing);
		return done(s);
	}

	/** Releases the record lock this opener holds. */
	public void unlock() {
		if (heldLock != null && dataLockRecord != null)
			file_dataUnlock(heldLock);
		heldLock = null;
	}

	/** Locks the whole file against other openers' record locks; false when one is held. */
	public boolean lockFile() {
		unlock();
		return dataLockRecord != null && dataLockRecord.exclusive();
	}

	public void unlockFile() {
		if (dataLockRecord != null)
			dataLockRecord.unexclusive();
	}

	private boolean lock(Object location) {
		// Only I-O mode locks records.
		if (!file_isIO() || dataLockRecord == null)
			return true;
		// The record already held is not locked again. Any other held lock is released first, so
		// an opener holds at most one lock.
		if (heldLock != null && keyBTree[0].compareLocation(heldLock, location, true) == 0)
			return true;
		unlock();
		if (!file_dataLock(location))
			return false;
		heldLock = location;
		return true;
	}

	/** Gives the record at the cursor of key k to the program and remembers where READ NEXT goes on. */
	private int deliver(int k, byte[] record) {
		BTreeHandler h = keyBTree[k];
		Object location = h.getCurrentLocation();
		// On status 51 the READ NEXT position is unchanged, so the next READ NEXT tries the same
		// record again.
		if (!lock(location))
			return done(STATUS_RECORD_LOCKED);
		byte[] data = h.readData(location);
		if (data == null)
			return done(STATUS_PERMANENT);
		// A record longer than the area is cut, but recordLength keeps its full length.
		System.arraycopy(data, 0, record, 0, Math.min(data.length, record.length));
		recordLength = data.length;
		keyOfReference = k;
		nextKey = h.tree.getCurrentKey();
		nextDup = h.tree.getCurrentDup();
		// Strict: the next READ NEXT moves past this entry.
		nextStrict = true;
		atEnd = false;
		return done(0);
	}

	/** READ by key: the record whose key k equals that key in the record area. */
	public int read(byte[] record, int k) {
		if (!file_isReadable())
			return done(file_isOpen() ? STATUS_NOT_READABLE : STATUS_NOT_OPEN);
		byte[] key = keyOf(k, record);
		bTree t = keyBTree[k].tree;
		if (!t.seek(key, Long.MIN_VALUE, false) || !t.atKey(key))
			return done(STATUS_NOT_FOUND);
		return deliver(k, record);
	}

	/** READ NEXT in the order of the key of reference. */
	public int readNext(byte[] record) {
		if (!file_isReadable())
			return done(file_isOpen() ? STATUS_NOT_READABLE : STATUS_NOT_OPEN);
		// After AT END, READ NEXT gives STATUS_NO_NEXT until a READ or START sets a position.
		if (atEnd)
			return done(STATUS_NO_NEXT);
		if (!keyBTree[keyOfReference].tree.seek(nextKey, nextDup, nextStrict)) {
			atEnd = true;
			return done(STATUS_AT_END);
		}
		return deliver(keyOfReference, record);
	}

	/** START key k EQUAL, GREATER or NOT LESS than that key in the record area. */
	public int start(byte[] record, int k, int condition) {
		if (!file_isReadable())
			return done(file_isOpen() ? STATUS_NOT_READABLE : STATUS_NOT_OPEN);
		byte[] key = keyOf(k, record);
		bTree t = keyBTree[k].tree;
		// GREATER seeks past every duplicate of the key (Long.MAX_VALUE, strict). NOT LESS takes
		// the first entry not below it, and EQUAL also needs that entry to have the key.
		boolean found = condition == START_GREATER ? t.seek(key, Long.MAX_VALUE, true)
				: t.seek(key, Long.MIN_VALUE, false) && (condition != START_EQUAL || t.atKey(key));
		if (!found) {
			// A failed START also makes READ NEXT give STATUS_NO_NEXT.
			atEnd = true;
			return done(STATUS_NOT_FOUND);
		}
		keyOfReference = k;
		nextKey = t.getCurrentKey();
		nextDup = t.getCurrentDup();
		// Not strict: READ NEXT delivers the very entry START found.
		nextStrict = atEnd = false;
		return done(0);
	}

	private boolean exists(int k, byte[] key, Object except) {
		BTreeHandler h = keyBTree[k];
		for (boolean f = h.tree.seek(key, Long.MIN_VALUE, false); f && h.tree.atKey(key); f = h.tree.next())
			if (except == null || h.compareLocation(h.getCurrentLocation(), except, true) != 0)
				return true;
		return false;
	}

	/** Refuses a record whose key refusing duplicates another record has; 2 when a duplicate is kept. */
	private int checkKeys(byte[] record, Object except) {
		int s = 0;
		for (int k = 0; k < numberOfKeys; k++)
			if (exists(k, keyOf(k, record), except)) {
				if (!keyDuplicates[k])
					return STATUS_DUPLICATE;
				// The loop goes on, since a later key may refuse duplicates.
				s = STATUS_DUPLICATE_OK;
			}
		return s;
	}

	public int write(byte[] record, int length) {
		if (!file_isWritable())
			return done(file_isOpen() ? STATUS_NOT_WRITABLE : STATUS_NOT_OPEN);
		// Keys are checked before the data is added, so a refused WRITE leaves the file unchanged.
		int s = checkKeys(record, null);
		if (s == STATUS_DUPLICATE)
			return done(s);
		Object location = file_addData(record, 0, length);
		if (location == null)
			return done(STATUS_PERMANENT);
		for (int k = 0; k < numberOfKeys; k++)
			keyBTree[k].insertKey(bTree.key(keyOf(k, record)), location);
		transactions++;
		return done(s);
	}

	/** Finds the record with the prime key of the record area, locked for this opener. */
	private Object locate(byte[] record) {
		byte[] key = keyOf(0, record);
		bTree t = keyBTree[0].tree;
		if (!t.seek(key, Long.MIN_VALUE, false) || !t.atKey(key)) {
			setIOStatus(STATUS_NOT_FOUND);
			return null;
		}
		Object location = keyBTree[0].getCurrentLocation();
		if (!lock(location)) {
			setIOStatus(STATUS_RECORD_LOCKED);
			return null;
		}
		return location;
	}

	/** REWRITE the record with the prime key of the record area. */
	public int rewrite(byte[] record, int length) {
		if (!file_isIO())
			return done(file_isOpen() ? STATUS_NOT_IO : STATUS_NOT_OPEN);
		Object old = locate(record);
		// locate has already set status 23 or 51.
		if (old == null)
			return status;
		int s = checkKeys(record, old);
		if (s == STATUS_DUPLICATE)
			return done(s);
		// The old record is read before removal, since its keys are needed to find the entries.
		byte[] before = keyBTree[0].readData(old);
		file_removeData(old);
		Object location = file_addData(record, 0, length);
		if (location == null)
			return done(STATUS_PERMANENT);
		for (int k = 0; k < numberOfKeys; k++) {
			byte[] was = keyOf(k, before), now = keyOf(k, record);
			// An unchanged key keeps its entry and only points it at the new location. A changed
			// key has its old entry removed and a new one inserted.
			if (Arrays.equals(was, now)) {
				keyBTree[k].setDataForKey(bTree.key(now), old, location);
			} else {
				keyBTree[k].deleteKey(bTree.key(was), old);
				keyBTree[k].insertKey(bTree.key(now), location);
			}
		}
		// REWRITE and DELETE release the record's lock.
		unlock();
		transactions++;
		return done(s);
	}

	/** DELETE the record with the prime key of the record area. */
	public int delete(byte[] record) {
		if (!file_isIO())
			return done(file_isOpen() ? STATUS_NOT_IO : STATUS_NOT_OPEN);
		Object location = locate(record);
		if (location == null)
			return status;
		// Keys are removed before the data, while the old record can still be read.
		byte[] before = keyBTree[0].readData(location);
		for (int k = 0; k < numberOfKeys; k++)
			keyBTree[k].deleteKey(bTree.key(keyOf(k, before)), location);
		int s = file_removeData(location);
		unlock();
		transactions++;
		return done(s);
	}

	/** Removes the file (and its lock companion). */
	public boolean deleteFile(String filename) {
		if (!file_isOpen()) {
			keyStartLocation = new Object[numberOfKeys]; // file_init writes the header from it
			file_init(filename);
		}
		return file_deleteFile();
	}
}
