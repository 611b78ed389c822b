/*
 * Compiler-option version of ResourceProperties: the base class does all the work, and this
 * subclass only supplies the shared CompilerOptions default as its option source and a fixed page
 * id.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.core.CompilerOptions;
import com.welbenex.ecd.core.ResourceOptions;
import com.welbenex.ecd.internal.ui.dialogs.IStatusChangeListener;

/**
 * Implements the UI page for Compiler Preferences and properties.
 */
public class PERCobolCompilerProperties extends ResourceProperties {

	private static final String PAGE_ID = "PERCobolCompilerProperties";

	public PERCobolCompilerProperties(IStatusChangeListener listener, boolean isWorkspace) {
		super(listener, isWorkspace);
	}

	protected ResourceOptions getResourceOptions() {
		return CompilerOptions.getDefault();
	}

	protected String getPageId() {
		return PAGE_ID;
	}
}
