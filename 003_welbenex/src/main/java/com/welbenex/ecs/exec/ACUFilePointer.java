package com.welbenex.ecs.exec;

/**
 * Where a record or an index node stands in an {@link ACUFile}: its number.
 */
public class ACUFilePointer {
	/**
	 * Record slots and index nodes both count from 1, so 0 never names either.
	 */
	private long recordKey;

	public ACUFilePointer(long recordKey) {
		this.recordKey = recordKey;
	}

	public long getRecordKey() {
		return recordKey;
	}

	public void setRecordKey(long recordKey) {
		this.recordKey = recordKey;
	}

	public Object copy() {
		return new ACUFilePointer(recordKey);
	}

	/** Orders by number; with equalOnly, 0 when equal and 1 otherwise. */
	public int compare(ACUFilePointer other, boolean equalOnly) {
		int c = Long.compare(recordKey, other.recordKey);
		return equalOnly ? (c == 0 ? 0 : 1) : c;
	}
}
