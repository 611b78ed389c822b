package com.welbenex.ecs.exec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A Vision-style indexed file: the data file holds the records in numbered slots of the largest
 * record size (a live flag, the length, the bytes); the index file {@code <name>.vix} holds the
 * header in node 0 and the key trees' nodes in the slots after it. The header keeps the node size,
 * the keys (length, duplicates, root node, tree height) and the counts of transactions and of splits.
 */
public class ACUFile extends fileOpenMode {
	/**
	 * Written first in node 0; checkHeaderInformation refuses a file whose header does not start
	 * with it.
	 */
	private static final int MAGIC = 0x41435556; // "ACUV"
	private final int nodeSize, nKeys, recordSize, slotSize;
	private final int[] keyLength;
	private final boolean[] keyDups;
	private final Object[] keyStart;
	private final LockRecord dataLock, idxLock;
	private String filename;
	private RandomAccessFile data, index;
	private long currentRecordID;

	public ACUFile(int nodeSize, int nKeys, int recordFrom, int recordTo, Object dependingOn, int keyCompression,
			int dataCompression, int idxFormat, int[] keyLength, boolean[] keyDups, Object[] keyStart,
			int[][] keyOffsets, Object keyArray, Object masterRecord, Object newModes, LockRecord data,
			LockRecord idx) {
		this.nodeSize = nodeSize;
		this.nKeys = nKeys;
		this.recordSize = recordTo;
		this.keyLength = keyLength;
		this.keyDups = keyDups;
		this.keyStart = keyStart;
		this.dataLock = data;
		this.idxLock = idx;
		int longest = 0;
		for (int l : keyLength)
			longest = Math.max(longest, l);
		// a node holds at least three entries and the header fits node 0
		int need = Math.max(11 + 3 * (longest + 16), 64 + 17 * nKeys);
		// A need that is larger than nodeSize is rounded up to whole 512-byte blocks: need 1100
		// with nodeSize 1024 gives 1536.
		slotSize = need <= nodeSize ? nodeSize : (need + 511) / 512 * 512;
	}

	public int setFilename(String filename) {
		this.filename = filename;
		return 0;
	}

	public int open(int mode) {
		if (data != null)
			return STATUS_OPEN;
		File d = new File(filename), x = new File(filename + ".vix");
		String access = mode == OPEN_INPUT ? "r" : "rw";
		try {
			newFile = mode == OPEN_OUTPUT;
			if (newFile) {
				// OUTPUT starts both files afresh; the other modes require both to exist already.
				d.delete();
				x.delete();
			} else if (!d.isFile() || !x.isFile())
				return STATUS_NO_FILE;
			data = new RandomAccessFile(d, access);
			index = new RandomAccessFile(x, access);
			this.mode = mode;
			if (newFile) {
				// A new index is exactly one slot long (the header), so the first node allocated
				// is 1.
				index.setLength(slotSize);
				updateHeaderInformation(keyStart, null, 0, 0);
			}
			// Every data slot is 5 bytes (flag, length) plus recordSize, and deleted slots still
			// count: 1000 bytes with recordSize 95 gives 10.
			currentRecordID = data.length() / (5 + recordSize);
			return 0;
		} catch (IOException e) {
			close();
			return STATUS_PERMANENT;
		}
	}

	@Override
	public int close() {
		if (data == null)
			return STATUS_NOT_OPEN;
		try {
			data.close();
			if (index != null)
				index.close();
			return 0;
		} catch (IOException e) {
			return STATUS_PERMANENT;
		} finally {
			// Cleared even when a close fails, so fileIsOpen reports closed and open can run
			// again.
			data = index = null;
		}
	}

	public int updateHeaderInformation(Object[] keyStart, int[] heights, long nTrans, long nSplitsRedist) {
		// A file opened for input never has its header rewritten.
		if (!isWritable())
			return 0;
		ByteBuffer b = ByteBuffer.allocate(slotSize);
		b.putInt(MAGIC).putInt(nodeSize).putInt(nKeys).putInt(recordSize).putLong(nTrans).putLong(nSplitsRedist);
		for (int k = 0; k < nKeys; k++) {
			b.putInt(keyLength[k]).put((byte) (keyDups[k] ? 1 : 0));
			b.putLong(keyStart[k] == null ? 0 : ((ACUFilePointer) keyStart[k]).getRecordKey());
			b.putInt(heights == null ? 0 : heights[k]);
		}
		writeNode(0, b.array());
		return 0;
	}

	/** True when the file was made with the same record size and keys. */
	public boolean checkHeaderInformation() {
		ByteBuffer b = ByteBuffer.wrap(readNode(0));
		if (b.getInt() != MAGIC || b.getInt() != nodeSize || b.getInt() != nKeys || b.getInt() != recordSize)
			return false;
		b.getLong();
		b.getLong();
		for (int k = 0; k < nKeys; k++) {
			if (b.getInt() != keyLength[k] || (b.get() == 1) != keyDups[k])
				return false;
			long root = b.getLong();
			// Root 0 means no tree, since node 0 always holds the header.
			keyStart[k] = root == 0 ? null : new ACUFilePointer(root);
			b.getInt();
		}
		return true;
	}

	public Object getKeyStartLocation(int key) {
		return keyStart[key];
	}

	int getNodeSlotSize() {
		return slotSize;
	}

	long allocateNode() {
		try {
			// Never 0, which is the header. A node must be written before the next call, or both
			// calls get the same number.
			return Math.max(1, index.length() / slotSize);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	void writeNode(long n, byte[] bytes) {
		try {
			index.seek(n * slotSize);
			index.write(bytes);
			// Padding keeps the index length a multiple of slotSize, which allocateNode divides
			// by.
			if (bytes.length < slotSize)
				index.write(new byte[slotSize - bytes.length]);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	byte[] readNode(long n) {
		try {
			byte[] b = new byte[slotSize];
			index.seek(n * slotSize);
			index.readFully(b);
			return b;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes a record in the slot after the last one; returns its number (from 1), or -1. */
	public long addDataRecord(byte[] bytes, int offset, int length) {
		try {
			// Always appends: slot id sits at (id - 1) * (5 + recordSize), and deleted slots are
			// not reused.
			long id = data.length() / (5 + recordSize) + 1;
			ByteBuffer b = ByteBuffer.allocate(5 + recordSize);
			// Bytes past recordSize are not stored, though the full length is.
			b.put((byte) 1).putInt(length).put(bytes, offset, Math.min(length, recordSize));
			data.seek((id - 1) * (5 + recordSize));
			data.write(b.array());
			return id;
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}

	public void increaseCurrentRecordID() {
		currentRecordID++;
	}

	public long getCurrentRecordID() {
		return currentRecordID;
	}

	/** The live record in slot id, or null. */
	byte[] readDataRecord(long id) {
		try {
			byte[] b = new byte[5 + recordSize];
			data.seek((id - 1) * (5 + recordSize));
			data.readFully(b);
			// Flag 1 marks a live slot. Reading past the end throws EOFException and gives null.
			if (b[0] != 1)
				return null;
			byte[] r = new byte[ByteBuffer.wrap(b).getInt(1)];
			System.arraycopy(b, 5, r, 0, r.length);
			return r;
		} catch (IOException e) {
			return null;
		}
	}

	public int deleteDataRecord(long id) {
		if (readDataRecord(id) == null)
			return -STATUS_NOT_FOUND;
		try {
			data.seek((id - 1) * (5 + recordSize));
			// Only the flag byte is cleared; the slot keeps its place and its number.
			data.write(0);
			return 0;
		} catch (IOException e) {
			return -STATUS_PERMANENT;
		}
	}

	public int getIndexNodeRecordSize() {
		return nodeSize;
	}

	@Override
	public boolean fileIsOpen() {
		return data != null;
	}

	public void flushCache() {
	}

	/** Empties the file: its records and its key trees go. */
	public void reset() {
		try {
			if (isWritable()) {
				data.setLength(0);
				// Keeps node 0 for the header written next.
				index.setLength(slotSize);
				Arrays.fill(keyStart, null);
				updateHeaderInformation(keyStart, null, 0, 0);
				currentRecordID = 0;
			}
		} catch (IOException e) {
		}
	}

	public boolean deleteFile() {
		close();
		// The lock companion goes with the index and the data.
		new File(filename + ".lck").delete();
		new File(filename + ".vix").delete();
		return new File(filename).delete();
	}
}
