package com.welbenex.etp.presentation.api;

/**
 * A rendered partition set as returned by PartitionSetProducer.
 */
public interface PartitionSet {
	/**
	 * Get object representation of partition.
	 * 
	 * @return The display object.
	 */
	public Object getDisplayObject();
}
