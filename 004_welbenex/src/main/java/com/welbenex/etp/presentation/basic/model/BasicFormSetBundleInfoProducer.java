package com.welbenex.etp.presentation.basic.model;

import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;

/** Makes in-memory ("basic") form set bundles, whose form sets hold their documents themselves. */
public class BasicFormSetBundleInfoProducer implements FormSetBundleInfoProducer
{
	/**
	 * Every call makes a new, empty bundle; nothing is shared between calls.
	 */
	public FormSetBundleInfo createFormSetBundleInfo()
	{
		return new FormSetBundleInfo();
	}
}
