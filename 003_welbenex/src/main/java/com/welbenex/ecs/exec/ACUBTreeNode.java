package com.welbenex.ecs.exec;

import java.nio.ByteBuffer;

/**
 * An index node of an {@link ACUFile}, kept in one node slot of its index file.
 */
public class ACUBTreeNode extends bTreeNode {
	private final ACUFile file;

	/** A new node, stored in a new slot when first written. */
	public ACUBTreeNode(ACUFile file, int order, comparableByteArray keyTemplate, int index, int maxKey) {
		// Keys per node are (slot size - 11) / (maxKey + 16), capped at order - 1. With a 512-byte
		// slot and maxKey 20 that is 13; with order 10 it is 9.
		super(Math.min(order - 1, (file.getNodeSlotSize() - 11) / (maxKey + 16)), maxKey);
		this.file = file;
	}

	/** The node in slot recKey. */
	public ACUBTreeNode(ACUFile file, int order, long recKey, comparableByteArray keyTemplate, int index, int maxKey) {
		this(file, order, keyTemplate, index, maxKey);
		// Reads the node's bytes from slot recKey.
		load(new ACUFilePointer(recKey));
	}

	@Override
	int locationSize() {
		// 8 bytes, matching putLong and getLong below.
		return 8;
	}

	@Override
	void putLocation(ByteBuffer b, Object location) {
		// null is written as 0 and 0 is read back as null, so record key 0 cannot be told apart
		// from no location.
		b.putLong(location == null ? 0 : ((ACUFilePointer) location).getRecordKey());
	}

	@Override
	Object getLocation(ByteBuffer b) {
		long n = b.getLong();
		return n == 0 ? null : new ACUFilePointer(n);
	}

	@Override
	Object store(byte[] bytes, Object location) {
		// With no location the node gets a new slot; otherwise its own slot is overwritten.
		long n = location == null ? file.allocateNode() : ((ACUFilePointer) location).getRecordKey();
		file.writeNode(n, bytes);
		return new ACUFilePointer(n);
	}

	@Override
	byte[] fetch(Object location) {
		return file.readNode(((ACUFilePointer) location).getRecordKey());
	}

	@Override
	byte[] readData(Object dataLocation) {
		return file.readDataRecord(((ACUFilePointer) dataLocation).getRecordKey());
	}
}
