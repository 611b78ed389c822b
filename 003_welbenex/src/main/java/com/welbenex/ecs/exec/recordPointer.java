package com.welbenex.ecs.exec;

/**
 * Where a record stands in a {@link recordBlockFile}: its block and its key within the block.
 */
public class recordPointer {
	private final long block;
	private final int key;

	public recordPointer(long block, int key) {
		this.block = block;
		this.key = key;
	}

	public long getBlockNumber() {
		return block;
	}

	public int getRecordKey() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		// Equal when block and key match, so a pointer can serve as a hash key.
		return o instanceof recordPointer && ((recordPointer) o).block == block && ((recordPointer) o).key == key;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(block) * 31 + key;
	}
}
