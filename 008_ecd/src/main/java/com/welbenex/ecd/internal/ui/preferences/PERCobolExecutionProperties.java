/*
 * Execution-option version of ResourceProperties: all behaviour comes from the base class, with
 * the shared ExecutionOptions default as the option source and a fixed page id.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.core.ExecutionOptions;
import com.welbenex.ecd.core.ResourceOptions;
import com.welbenex.ecd.internal.ui.dialogs.IStatusChangeListener;

public class PERCobolExecutionProperties extends ResourceProperties {

	private static final String PAGE_ID = "PERCobolExecutionProperties";

	public PERCobolExecutionProperties(IStatusChangeListener listener, boolean isWorkspace) {
		super(listener, isWorkspace);
	}

	protected ResourceOptions getResourceOptions() {
		return ExecutionOptions.getDefault();
	}

	protected String getPageId() {
		return PAGE_ID;
	}
}
