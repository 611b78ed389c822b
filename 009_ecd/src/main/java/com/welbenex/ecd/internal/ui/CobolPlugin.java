package com.welbenex.ecd.internal.ui;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.viewsupport.ProblemMarkerManager;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.ICobolReservedWords;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The UI plug-in's activator: log, the active window, page and shell, the plug-in's images,
 * preference store, resource strings and install directory.
 */
public class CobolPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.welbenex.ecd.ui"; //$NON-NLS-1$

	private static final String RESOURCE_BUNDLE = "com.welbenex.ecd.internal.ui.CobolPluginResources"; //$NON-NLS-1$

	private static CobolPlugin plugin;

	private ProblemMarkerManager problemMarkerManager;

	private CobolTextTools textTools;

	public CobolPlugin() {
		// The framework creates the activator; getDefault returns null until then.
		plugin = this;
	}

	public static CobolPlugin getDefault() {
		return plugin;
	}

	/**
	 * Null when no window is active or when called off the UI thread; getActivePage and
	 * getActiveWorkbenchShell pass that null on.
	 */
	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	public static IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		return window == null ? null : window.getActivePage();
	}

	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		return window == null ? null : window.getShell();
	}

	public static void log(IStatus status) {
		// Before the activator exists, statuses go to standard error instead of the log.
		if (plugin != null) plugin.getLog().log(status);
		else System.err.println(status);
	}

	public static void log(String msg) {
		// Unlike CobolCore.log(String), a plain message is logged here as an error.
		log(new Status(IStatus.ERROR, PLUGIN_ID, msg));
	}

	public static void log(Throwable e) {
		// String.valueOf turns a null message into "null".
		log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, String.valueOf(e.getMessage()), e));
	}

	/** The string for key in CobolPluginResources.properties, or the key itself when it is missing. */
	public static String getResourceString(String key) {
		return CobolCore.getResourceString(CobolPlugin.class, RESOURCE_BUNDLE, key);
	}

	/** The bundle's install directory in the file system (holds icons/ and tools/). */
	public String getPluginDir() {
		return CobolCore.getBundleDir(getBundle());
	}

	/** True when the upper-case word is reserved in standard COBOL or a known dialect. */
	public static boolean isReservedWord(String upperWord) {
		return ICobolReservedWords.Words.isReserved(upperWord);
	}

	/**
	 * Synchronized lazy creation keeps one instance even with concurrent first callers.
	 */
	public synchronized CobolTextTools getCobolTextTools() {
		if (textTools == null) textTools = new CobolTextTools();
		return textTools;
	}

	public synchronized ProblemMarkerManager getProblemMarkerManager() {
		if (problemMarkerManager == null) problemMarkerManager = new ProblemMarkerManager();
		return problemMarkerManager;
	}

	protected ImageRegistry createImageRegistry() {
		// The registry comes from CobolPluginImages instead of the empty one the base class would
		// create.
		return CobolPluginImages.getImageRegistry();
	}
}
