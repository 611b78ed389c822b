package com.welbenex.ecs.exec;

import java.nio.ByteBuffer;

/**
 * A node of a {@link bTree}: up to {@code capacity} entries of key, duplicate number and location
 * (a data location in a leaf, a child node in an inner node, whose entry keys are the least key
 * under each child). Leaves are chained by {@code next}. A subclass keeps the node's bytes in its
 * file and reads data records for its handler.
 */
public abstract class bTreeNode {
	boolean leaf = true;
	int count;
	byte[][] keys;
	long[] dups;
	Object[] locs;
	Object next;
	final int keyLength, capacity;
	Object location;

	protected bTreeNode(int capacity, int keyLength) {
		// At least 3 entries, so each half of a split is non-empty.
		this.capacity = Math.max(3, capacity);
		this.keyLength = keyLength;
		// One spare slot for the entry that overfills a node before it is split.
		keys = new byte[this.capacity + 1][];
		dups = new long[this.capacity + 1];
		locs = new Object[this.capacity + 1];
	}

	/** Bytes one location takes in a node. */
	abstract int locationSize();

	abstract void putLocation(ByteBuffer b, Object location);

	abstract Object getLocation(ByteBuffer b);

	/** Writes the node's bytes at its location, or at a new one when it has none; returns it. */
	abstract Object store(byte[] bytes, Object location);

	abstract byte[] fetch(Object location);

	/** The data record at a location of this node's file. */
	abstract byte[] readData(Object dataLocation);

	/**
	 * One leaf flag byte, 2 count bytes and the next location, then per entry the key, an 8-byte
	 * number and a location. For example, capacity 3, key 10 and location 8 give 3 + 8 + 3 * 26 =
	 * 89.
	 */
	int byteSize() {
		return 3 + locationSize() + capacity * (keyLength + 8 + locationSize());
	}

	Object write() {
		ByteBuffer b = ByteBuffer.allocate(byteSize());
		b.put((byte) (leaf ? 1 : 0)).putShort((short) count);
		putLocation(b, next);
		for (int i = 0; i < count; i++) {
			// Keys must be exactly keyLength bytes, or the layout shifts.
			b.put(keys[i]).putLong(dups[i]);
			putLocation(b, locs[i]);
		}
		location = store(b.array(), location);
		return location;
	}

	protected void load(Object location) {
		ByteBuffer b = ByteBuffer.wrap(fetch(location));
		this.location = location;
		leaf = b.get() == 1;
		// The count is read back as a signed short, so it must stay below 32768.
		count = b.getShort();
		next = getLocation(b);
		for (int i = 0; i < count; i++) {
			keys[i] = new byte[keyLength];
			b.get(keys[i]);
			dups[i] = b.getLong();
			locs[i] = getLocation(b);
		}
	}
}
