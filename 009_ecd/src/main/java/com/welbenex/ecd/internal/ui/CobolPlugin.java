package com.welbenex.ecd.internal.ui;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.welbenex.ecd.internal.ui.viewsupport.ProblemMarkerManager;

import org.eclipse.core.runtime.FileLocator;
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

	private static ResourceBundle resourceBundle;

	private ProblemMarkerManager problemMarkerManager;

	public CobolPlugin() {
		plugin = this;
	}

	public static CobolPlugin getDefault() {
		return plugin;
	}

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
		if (plugin != null) plugin.getLog().log(status);
		else System.err.println(status);
	}

	public static void log(String msg) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, msg));
	}

	public static void log(Throwable e) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, String.valueOf(e.getMessage()), e));
	}

	/** The string for key in CobolPluginResources.properties, or the key itself when it is missing. */
	public static String getResourceString(String key) {
		try {
			if (resourceBundle == null) resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/** The bundle's install directory in the file system (holds icons/ and tools/). */
	public String getPluginDir() {
		try {
			URL url = FileLocator.toFileURL(getBundle().getEntry("/")); //$NON-NLS-1$
			return new File(url.getPath()).getAbsolutePath();
		} catch (IOException e) {
			log(e);
			return null;
		}
	}

	public synchronized ProblemMarkerManager getProblemMarkerManager() {
		if (problemMarkerManager == null) problemMarkerManager = new ProblemMarkerManager();
		return problemMarkerManager;
	}

	protected ImageRegistry createImageRegistry() {
		return CobolPluginImages.getImageRegistry();
	}
}
