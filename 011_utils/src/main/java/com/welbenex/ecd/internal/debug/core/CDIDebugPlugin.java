package com.welbenex.ecd.internal.debug.core;

import org.eclipse.core.runtime.Plugin;

/**
 * The COBOL debug model plug-in. Its id is the model id of COBOL debug elements and breakpoints.
 */
public class CDIDebugPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.welbenex.ecd.debug.core";

	/** Preference (of the debug UI store): debug launches weave data watchpoints into the program. */
	public static final String PREF_ALLOW_DATA_WATCHPOINTS = PLUGIN_ID + ".allowDataWatchpoints";

	private static CDIDebugPlugin plugin;

	public CDIDebugPlugin() {
		// The framework sets the singleton when it constructs the plug-in. Before that, getDefault
		// returns null.
		plugin = this;
	}

	public static CDIDebugPlugin getDefault() {
		return plugin;
	}

	public static String getUniqueIdentifier() {
		return PLUGIN_ID;
	}
}
