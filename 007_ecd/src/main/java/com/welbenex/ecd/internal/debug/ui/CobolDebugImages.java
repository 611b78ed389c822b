/*
 * Loads the COBOL debugger's icons from the plugin bundle's icons folder when the class is first
 * initialized. Static fields run in textual order: the base URL and the registry on the standard
 * display must exist before the descriptor constants use them. Managed descriptors are also put in
 * the registry under their prefixed key for lookup by get. Plain descriptors are only returned. A
 * failure to build a URL is logged, and the missing-image descriptor is used in its place.
 */
package com.welbenex.ecd.internal.debug.ui;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Images used by the COBOL debugger
 */
public class CobolDebugImages {
	
	private static final String NAME_PREFIX= "com.welbenex.ecd.debug.ui."; //$NON-NLS-1$
	private static final int NAME_PREFIX_LENGTH= NAME_PREFIX.length();
	
	private static URL fgIconBaseURL= null;
	static {
		String pathSuffix= "icons/"; //$NON-NLS-1$
		try {
			Bundle bundle= CDIDebugUIPlugin.getDefault().getBundle();
			// The trailing slash in the suffix makes later relative names resolve inside the icons
			// folder rather than replacing it.
			fgIconBaseURL = new URL(bundle.getEntry("/"), pathSuffix); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			CDIDebugUIPlugin.log(e);
		}
	}	
	private final static ImageRegistry IMAGE_REGISTRY= new ImageRegistry(CDIDebugUIPlugin.getStandardDisplay());
	
	public static final String IMG_OBJS_BREAKPOINT_INSTALLED= NAME_PREFIX + "installed_ovr.gif"; //$NON-NLS-1$
	public static final String IMG_OBJS_BREAKPOINT_INSTALLED_DISABLED= NAME_PREFIX + "installed_ovr_disabled.gif"; //$NON-NLS-1$
	public static final String IMG_OBJS_CONDITIONAL_BREAKPOINT= NAME_PREFIX + "conditional_ovr.gif"; //$NON-NLS-1$
	public static final String IMG_OBJS_CONDITIONAL_BREAKPOINT_DISABLED= NAME_PREFIX + "conditional_ovr_disabled.gif"; //$NON-NLS-1$

	public static final ImageDescriptor DESC_OBJS_BREAKPOINT_INSTALLED= createManaged(null, IMG_OBJS_BREAKPOINT_INSTALLED);
	public static final ImageDescriptor DESC_OBJS_BREAKPOINT_INSTALLED_DISABLED= createManaged(null, IMG_OBJS_BREAKPOINT_INSTALLED_DISABLED);
	public static final ImageDescriptor DESC_OBJS_CONDITIONAL_BREAKPOINT= createManaged(null, IMG_OBJS_CONDITIONAL_BREAKPOINT);
	public static final ImageDescriptor DESC_OBJS_CONDITIONAL_BREAKPOINT_DISABLED= createManaged(null, IMG_OBJS_CONDITIONAL_BREAKPOINT_DISABLED);	
	public static final ImageDescriptor DESC_OVR_IS_OUT_OF_SYNCH= create(null, "error_co.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_OVR_MAY_BE_OUT_OF_SYNCH= create(null, "warning_co.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_RUNTIME_SETTINGS= create(null, "createcbl.gif"); //$NON-NLS-1$
	public static final ImageDescriptor SET_HITCOUNT_ENABLED= create(null, "sethitcount_co_c.gif"); //$NON-NLS-1$
	public static final ImageDescriptor SET_HITCOUNT_DISABLED= create(null, "sethitcount_co_d.gif"); //$NON-NLS-1$
	/**
	 * Retrieve images from the repository.
	 */
	public static Image get(String key) {
		return IMAGE_REGISTRY.get(key);
	}	
	
	static ImageRegistry getImageRegistry(){
		return IMAGE_REGISTRY;
	}
	
	private static ImageDescriptor createManaged(String prefix, String name) {
		try {
			// The prefix is stripped only to find the file: IMG_OBJS_BREAKPOINT_INSTALLED loads
			// icons/installed_ovr.gif but is registered under its full prefixed key, so
			// get(IMG_OBJS_BREAKPOINT_INSTALLED) finds it.
			ImageDescriptor result= ImageDescriptor.createFromURL(makeIconFileURL(prefix, name.substring(NAME_PREFIX_LENGTH)));
			IMAGE_REGISTRY.put(name, result);
			return result;			
		} catch (MalformedURLException e) {
			CDIDebugUIPlugin.log(e);
		}
		return ImageDescriptor.getMissingImageDescriptor();
	}
	
	/**
	 * Descriptors from here are not registered, so get() cannot return an image for them.
	 */
	private static ImageDescriptor create(String prefix, String name) {
		try {
			return ImageDescriptor.createFromURL(makeIconFileURL(prefix, name));
		} catch (MalformedURLException e) {
			CDIDebugUIPlugin.log(e);
		}
		return ImageDescriptor.getMissingImageDescriptor();
	}	
	
	private static URL makeIconFileURL(String prefix, String name) throws MalformedURLException {
		// A missing base URL is reported as MalformedURLException so callers take their
		// log-and-missing-image path.
		if (fgIconBaseURL == null)
			throw new MalformedURLException();
		// Every caller here passes a null prefix, so names resolve directly under the icons
		// folder.
		if(prefix!=null) {
			StringBuffer buffer= new StringBuffer(prefix);
			buffer.append('/');
			buffer.append(name);
			return new URL(fgIconBaseURL, buffer.toString());
		}else {
			return new URL(fgIconBaseURL, name);
		}
	}
	
}
