/*
 * Stores B-tree index nodes as ordinary records in the data file. Node writes each location as a
 * 12-byte block-and-record pair, puts a new node into a block the file finds room in and rewrites
 * an existing one in place; the handler sizes the order from the file's block size and leaves
 * cursor work to the shared tree.
 */
package com.welbenex.ecs.exec;

import java.nio.ByteBuffer;

/**
 * Keeps a key's tree in the same {@link recordBlockFile} as the data: each node is a record of a
 * fixed size, rewritten in place; locations are {@link recordPointer}s.
 */
public class RecordBlockFileBTreeHandler extends BTreeHandler {
	private final recordBlockFile file;
	private final int index;

	public RecordBlockFileBTreeHandler(recordBlockFile file, int index) {
		this.file = file;
		this.index = index;
	}

	private final class Node extends bTreeNode {
		Node() {
			// A node holds one key fewer than the order.
			super(getBTreeOrder() - 1, getMaximumKeySize());
		}

		@Override
		int locationSize() {
			return 12;
		}

		@Override
		void putLocation(ByteBuffer b, Object location) {
			recordPointer p = (recordPointer) location;
			// A null location is written as block -1 and key 0; getLocation turns any negative
			// block back into null.
			b.putLong(p == null ? -1 : p.getBlockNumber()).putInt(p == null ? 0 : p.getRecordKey());
		}

		@Override
		Object getLocation(ByteBuffer b) {
			long blk = b.getLong();
			int key = b.getInt();
			return blk < 0 ? null : new recordPointer(blk, key);
		}

		@Override
		Object store(byte[] bytes, Object location) {
			if (location != null) {
				recordPointer p = (recordPointer) location;
				// A stored node keeps its location, so a non-zero status from the rewrite means
				// the record is gone and the node cannot be saved.
				if (file.replaceRecord(p.getBlockNumber(), p.getRecordKey(), bytes) != 0)
					throw new IllegalStateException("index node lost at block " + p.getBlockNumber());
				return p;
			}
			long blk = file.findRecordBlock(bytes.length);
			// When no block has room the block number is negative, key becomes -1 and the check
			// below throws.
			int key = blk < 0 ? -1 : file.addRecord(blk, bytes, 0, bytes.length);
			if (key < 0)
				throw new IllegalStateException("no room for an index node");
			return new recordPointer(blk, key);
		}

		@Override
		byte[] fetch(Object location) {
			recordPointer p = (recordPointer) location;
			return file.readRecord(p.getBlockNumber(), p.getRecordKey());
		}

		@Override
		byte[] readData(Object dataLocation) {
			// Data records live in the same file as the nodes, so they are read the same way.
			return fetch(dataLocation);
		}
	}

	@Override
	int getBTreeType() {
		return 1;
	}

	/** As many entries as a block holds (block and record headers take 41 bytes), plus one. */
	@Override
	int getBTreeOrder() {
		int entry = getMaximumKeySize() + 8 + 12;
		// Each entry is the key plus 20 bytes; for a 4096-byte block and 20-byte keys, (4096 - 56)
		// / 40 = 101, so the order is 102.
		return (file.getBlockSize() - 41 - 15) / entry + 1;
	}

	@Override
	int compareLocation(Object location1, Object location2, boolean equalOnly) {
		recordPointer p1 = (recordPointer) location1, p2 = (recordPointer) location2;
		int c = Long.compare(p1.getBlockNumber(), p2.getBlockNumber());
		// Orders by block number, then by record key within the block.
		return c != 0 ? c : Integer.compare(p1.getRecordKey(), p2.getRecordKey());
	}

	@Override
	bTreeNode getBTreeNode(comparableByteArray keyTemplate) {
		return new Node();
	}

	@Override
	bTreeNode getBTreeNode(comparableByteArray keyTemplate, Object location) {
		Node n = new Node();
		n.load(location);
		return n;
	}

	@Override
	Object getCurrentLocation() {
		return tree.getCurrentNodeDataLocation();
	}

	@Override
	int insertKey(comparableByteArray currentKey, Object location) {
		return insertKeyAtCursor(currentKey, location, -1);
	}

	@Override
	int setDataForKey(comparableByteArray currentKey, Object oldLocation, Object newLocation) {
		// The cursor must first stand on this key's entry at its old location; a failure status is
		// returned unchanged and nothing is set.
		int status = align(currentKey, oldLocation);
		if (status != 0)
			return status;
		return tree.setCurrentNodeDataLocation(newLocation) ? 0 : -FileConstants.STATUS_NOT_FOUND;
	}
}
