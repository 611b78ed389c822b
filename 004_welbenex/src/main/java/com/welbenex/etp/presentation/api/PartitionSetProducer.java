package com.welbenex.etp.presentation.api;

import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;

/**
 * Builds and looks up PartitionSet renderers from PartitionSetInfo, paralleling FormProducer for
 * forms.
 */
public interface PartitionSetProducer {
	/**
	 * Retrieve a converter for partition set bundles to the native partition
	 * set bundle type.
	 * 
	 */
	public PartitionSetInfoProducer getPartitionSetInfoProducer();

	/**
	 * Create PartitionSets for the type supported by PartitionSetProducer. This should
	 * be your default PartitionSetProducer constructor.
	 * 
	 * @param psInfo
	 *            The PartitionSet information.
	 * @return The PartitionSet.
	 */
	public PartitionSet createPartitionSet(PartitionSetInfo psInfo);

	/**
	 * Retrieve renderer instance representing a given partition set
	 * 
	 * @param psInfo
	 *            The PartitionSet information.
	 * @return The partition set representation such as an HTML string.
	 */
	public PartitionSet getPartitionSet(PartitionSetInfo psInfo);
}
