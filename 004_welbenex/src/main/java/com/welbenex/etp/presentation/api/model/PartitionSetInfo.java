package com.welbenex.etp.presentation.api.model;

/** A partition set, described as a form set is: its document element and the controller's object. */
public class PartitionSetInfo extends FormSetInfo
{
	/**
	 * Stored as a form set is; the element is the partition set's own.
	 */
	public PartitionSetInfo(PropertyElementNode documentElement)
	{
		super(documentElement);
	}
}
