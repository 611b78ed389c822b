/*
 * Plug-in activator that keeps the last constructed instance in a static field for getDefault. It
 * also provides static helpers that find the active workbench shell and log a throwable as an
 * error status.
 */
package com.welbenex.ece.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The screen (BMS) plug-in's activator: log and the active workbench shell.
 */
public class UIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.welbenex.ece"; //$NON-NLS-1$

	private static UIPlugin plugin;

	public UIPlugin() {
		plugin = this;
	}

	public static UIPlugin getDefault() {
		return plugin;
	}

	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// There is no active window, for example when this is called off the UI thread, so null is
		// returned.
		return window == null ? null : window.getShell();
	}

	public static void log(Throwable e) {
		// String.valueOf turns a null message into the text "null" instead of failing.
		IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, String.valueOf(e.getMessage()), e);
		// Before the activator exists, the status goes to standard error.
		if (plugin != null) plugin.getLog().log(status);
		else System.err.println(status);
	}
}
