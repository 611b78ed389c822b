package com.welbenex.ecs.exec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A file of power-of-two blocks holding variable-length records. Block 0 holds the 32-byte file
 * header (magic "SXRB", major, minor, header size, block size, block count) and the caller's extended
 * header. Every other block has a 33-byte block header (bytes used, next record key) followed by its
 * records, each as record key (4), length (4) and the bytes. A record is found by its block and key.
 */
public class recordBlockFile extends fileOpenMode {
	/**
	 * A block header is 33 bytes: bytes used at offset 0, the next record key at 4. Records start
	 * at byte 33.
	 */
	private static final int BLOCK_HEADER = 33, RECORD_HEADER = 8;
	private static final byte[] MAGIC = { 'S', 'X', 'R', 'B' };

	private final byte major, minor;
	private final short headerSize;
	private int blockSize;
	private byte[] extHeader;
	private final LockRecord dataLock, idxLock;
	private String filename, charsetName;
	private boolean readOnlyCaching;
	private RandomAccessFile raf;
	private long blocks, freeHint = 1;
	private final Map<Long, byte[]> cache = new HashMap<>();

	public recordBlockFile(byte major, byte minor, short headerSize, int blockSize, byte[] extHeader, LockRecord data,
			LockRecord idx) {
		this.major = major;
		this.minor = minor;
		this.headerSize = headerSize;
		this.blockSize = blockSize;
		this.extHeader = extHeader;
		this.dataLock = data;
		this.idxLock = idx;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setReadOnlyCaching(boolean state) {
		readOnlyCaching = state;
	}

	public void setCharsetName(String name) {
		charsetName = name;
	}

	/** @return 0, or the status of the failure (35 no file, 39 not such a file, 30 I/O error) */
	public int open(int mode) {
		// A second open is refused while the file is open.
		if (raf != null)
			return STATUS_OPEN;
		File f = new File(filename);
		newFile = false;
		try {
			if (mode == OPEN_OUTPUT) {
				raf = new RandomAccessFile(f, "rw");
				// Output empties the file. One block means only the header, which is written next.
				raf.setLength(0);
				blocks = 1;
				newFile = true;
				this.mode = mode;
				return updateHeaderInformation();
			}
			if (!f.isFile())
				return STATUS_NO_FILE;
			raf = new RandomAccessFile(f, mode == OPEN_INPUT ? "r" : "rw");
			this.mode = mode;
			byte[] h = new byte[32];
			raf.seek(0);
			raf.readFully(h);
			for (int i = 0; i < 4; i++)
				if (h[i] != MAGIC[i]) {
					close();
					return STATUS_CONFLICT;
				}
			// Only the major version must match; the minor version is not checked.
			if (h[4] != major) {
				close();
				return STATUS_CONFLICT;
			}
			int hs = ByteBuffer.wrap(h).getShort(6);
			blockSize = ByteBuffer.wrap(h).getInt(8);
			blocks = ByteBuffer.wrap(h).getLong(12);
			// The stored header size includes the 32 fixed bytes.
			extHeader = new byte[hs - 32];
			raf.readFully(extHeader);
			freeHint = 1;
			return 0;
		} catch (IOException e) {
			close();
			return STATUS_PERMANENT;
		}
	}

	@Override
	public int close() {
		// The cache is cleared even when the file is not open.
		cache.clear();
		if (raf == null)
			return STATUS_NOT_OPEN;
		try {
			raf.close();
		} catch (IOException e) {
			return STATUS_PERMANENT;
		} finally {
			// The handle is dropped even when closing fails.
			raf = null;
		}
		return 0;
	}

	public void setExtendedHeader(byte[] extHeader) {
		this.extHeader = extHeader;
	}

	public byte[] getExtendedHeader() {
		return extHeader;
	}

	/** Writes the file header and the extended header to block 0. */
	public int updateHeaderInformation() {
		if (!isWritable())
			return 0;
		// Layout: magic at 0, major at 4, minor at 5, header size at 6, block size at 8, block
		// count at 12.
		byte[] h = new byte[32 + extHeader.length];
		System.arraycopy(MAGIC, 0, h, 0, 4);
		h[4] = major;
		h[5] = minor;
		ByteBuffer.wrap(h).putShort(6, (short) (32 + extHeader.length));
		ByteBuffer.wrap(h).putInt(8, blockSize);
		ByteBuffer.wrap(h).putLong(12, blocks);
		System.arraycopy(extHeader, 0, h, 32, extHeader.length);
		try {
			raf.seek(0);
			raf.write(h);
			return 0;
		} catch (IOException e) {
			return STATUS_PERMANENT;
		}
	}

	private byte[] readBlock(long blk) throws IOException {
		// Blocks are cached only for input opens, where nothing rewrites them.
		byte[] b = readOnlyCaching && mode == OPEN_INPUT ? cache.get(blk) : null;
		if (b != null)
			return b;
		b = new byte[blockSize];
		raf.seek(blk * blockSize);
		raf.readFully(b);
		if (readOnlyCaching && mode == OPEN_INPUT)
			cache.put(blk, b);
		return b;
	}

	private void writeBlock(long blk, byte[] b) throws IOException {
		raf.seek(blk * blockSize);
		raf.write(b);
	}

	/** @return a block with room for a record of len bytes (a new one if none has), or -1 */
	public long findRecordBlock(int len) {
		// For example, with 512-byte blocks the largest record is 512 - 33 - 8 = 471 bytes.
		int need = len + RECORD_HEADER;
		if (need > blockSize - BLOCK_HEADER || !isWritable())
			return -1;
		try {
			for (long blk = freeHint; blk < blocks; blk++) {
				if (blockSize - ByteBuffer.wrap(readBlock(blk)).getInt(0) >= need)
					return blk;
				// The hint moves only past a full block at the hint, and never past the last
				// block.
				if (blk == freeHint && blk < blocks - 1)
					freeHint++;
			}
			byte[] b = new byte[blockSize];
			// A new block starts with only its header used.
			ByteBuffer.wrap(b).putInt(0, BLOCK_HEADER);
			// The new block is written at the end, which extends the file. The header then records
			// the new count.
			writeBlock(blocks, b);
			blocks++;
			updateHeaderInformation();
			return blocks - 1;
		} catch (IOException e) {
			return -1;
		}
	}

	/** @return the key of the new record in the block, or a negative status */
	public int addRecord(long blk, byte[] data, int offset, int length) {
		try {
			byte[] b = readBlock(blk);
			// Record keys come from the block's counter. It only grows, so a key is never reused
			// in its block.
			int used = ByteBuffer.wrap(b).getInt(0), key = ByteBuffer.wrap(b).getInt(4);
			// A negative status keeps failures apart from keys, which start at 0.
			if (blockSize - used < length + RECORD_HEADER)
				return -STATUS_PERMANENT;
			ByteBuffer.wrap(b).putInt(used, key);
			ByteBuffer.wrap(b).putInt(used + 4, length);
			System.arraycopy(data, offset, b, used + RECORD_HEADER, length);
			ByteBuffer.wrap(b).putInt(0, used + RECORD_HEADER + length);
			ByteBuffer.wrap(b).putInt(4, key + 1);
			writeBlock(blk, b);
			return key;
		} catch (IOException e) {
			return -STATUS_PERMANENT;
		}
	}

	private int find(byte[] b, int key) {
		int used = ByteBuffer.wrap(b).getInt(0);
		// Walks the records by their stored lengths.
		for (int at = BLOCK_HEADER; at < used; at += RECORD_HEADER + ByteBuffer.wrap(b).getInt(at + 4))
			if (ByteBuffer.wrap(b).getInt(at) == key)
				return at;
		return -1;
	}

	/** @return the record's bytes, or null when the block holds no such record */
	public byte[] readRecord(long blk, int key) {
		try {
			if (blk < 1 || blk >= blocks)
				return null;
			byte[] b = readBlock(blk);
			int at = find(b, key);
			if (at < 0)
				return null;
			byte[] r = new byte[ByteBuffer.wrap(b).getInt(at + 4)];
			System.arraycopy(b, at + RECORD_HEADER, r, 0, r.length);
			return r;
		} catch (IOException e) {
			return null;
		}
	}

	/** Overwrites a record with bytes of the same length. */
	public int replaceRecord(long blk, int key, byte[] data) {
		try {
			byte[] b = readBlock(blk);
			int at = find(b, key);
			// A record can only be replaced by bytes of the same length; anything else returns not
			// found.
			if (at < 0 || ByteBuffer.wrap(b).getInt(at + 4) != data.length)
				return -STATUS_NOT_FOUND;
			System.arraycopy(data, 0, b, at + RECORD_HEADER, data.length);
			writeBlock(blk, b);
			return 0;
		} catch (IOException e) {
			return -STATUS_PERMANENT;
		}
	}

	/** Removes a record, moving the records after it down. */
	public int deleteRecord(long blk, int key) {
		try {
			if (blk < 1 || blk >= blocks)
				return -STATUS_NOT_FOUND;
			byte[] b = readBlock(blk);
			int at = find(b, key);
			if (at < 0)
				return -STATUS_NOT_FOUND;
			int used = ByteBuffer.wrap(b).getInt(0), len = RECORD_HEADER + ByteBuffer.wrap(b).getInt(at + 4);
			// Moves later records down and zeroes the freed tail, so the block stays packed.
			System.arraycopy(b, at + len, b, at, used - at - len);
			java.util.Arrays.fill(b, used - len, used, (byte) 0);
			ByteBuffer.wrap(b).putInt(0, used - len);
			writeBlock(blk, b);
			// Freed space lets the search start again at this block.
			freeHint = Math.min(freeHint, blk);
			return 0;
		} catch (IOException e) {
			return -STATUS_PERMANENT;
		}
	}

	public int getBlockSize() {
		return blockSize;
	}

	@Override
	public boolean fileIsOpen() {
		return raf != null;
	}

	public void flushCache() {
		cache.clear();
	}

	/** Empties the file: all its records go, the header stays. */
	public void reset() {
		try {
			if (isWritable()) {
				// Truncates to block 0, keeping the header.
				raf.setLength(blockSize);
				blocks = 1;
				freeHint = 1;
				updateHeaderInformation();
			}
		} catch (IOException e) {
		}
	}

	public boolean deleteFile() {
		close();
		// The companion lock file is removed with the data file.
		new File(filename + ".lck").delete();
		return new File(filename).delete();
	}
}
