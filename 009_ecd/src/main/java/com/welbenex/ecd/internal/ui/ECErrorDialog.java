/*
 * Logs a throwable through the UI plug-in, then shows it in an error dialog whose details list its
 * stack trace, one status entry per line.
 */
package com.welbenex.ecd.internal.ui;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Error dialog whose details show the cause's stack trace, one line per entry.
 */
public class ECErrorDialog {

	public static void openError(String title, String message, Throwable cause) {
		CobolPlugin.log(cause);
		StringWriter sw = new StringWriter();
		cause.printStackTrace(new PrintWriter(sw));
		MultiStatus status = new MultiStatus(CobolPlugin.PLUGIN_ID, IStatus.ERROR, String.valueOf(cause), cause);
		// Splits on any line break (\R) and turns tabs into four spaces, since each line becomes
		// its own status entry.
		for (String line : sw.toString().split("\\R")) { //$NON-NLS-1$
			status.add(new Status(IStatus.ERROR, CobolPlugin.PLUGIN_ID, line.replace("\t", "    "))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ErrorDialog.openError(Display.getDefault().getActiveShell(), title, message, status);
	}
}
