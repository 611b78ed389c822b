/*
 * Builds image descriptors for icon files under the bundle's icons/ folder and keeps a lazily
 * created image registry. create resolves a file through makeIconFileURL and falls back to the
 * missing-image descriptor on failure. createManaged also stores each descriptor in a map under
 * its full prefixed key. getImageRegistry copies that map into the registry the first time it is
 * called and then drops it. get looks images up by that key.
 */
package com.welbenex.ece.internal.ui;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ece.ui.UIPlugin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Plugin image management.
 * Keys are image names, values are SWT images.
 */
public class ETPPluginImages {

	/**
	 * Registry keys carry this prefix. createManaged strips it to find the icon file, e.g.
	 * "com.welbenex.ltp.ui.ghost.gif" becomes "ghost.gif".
	 */
	private static final String NAME_PREFIX = "com.welbenex.ltp.ui."; //$NON-NLS-1$
	private static final int NAME_PREFIX_LENGTH = NAME_PREFIX.length();
	
	private static URL fgIconBaseURL;
	private static ImageRegistry fgImageRegistry;  
	
	static {
		String pathSuffix= "icons/";
		try {
			// If this URL cannot be built, fgIconBaseURL stays null and makeIconFileURL throws
			// every time, so each descriptor becomes the missing-image descriptor.
			fgIconBaseURL= new URL(UIPlugin.getDefault().getBundle().getEntry("/"), pathSuffix);
		} catch (MalformedURLException e) {
		}
	}
	/**
	 * Holds descriptors registered before the registry exists; set back to null once they are
	 * copied into it.
	 */
	private static HashMap<String,ImageDescriptor> fgAvoidSWTErrorMap;
	
	public static ImageDescriptor create(String prefix, String name) {
		try {
			return ImageDescriptor.createFromURL(makeIconFileURL(prefix, name));
		} catch (MalformedURLException e) {
			return ImageDescriptor.getMissingImageDescriptor();
		}
	}
	/**
	 * Descriptors managed after this point are not added to the registry, only logged.
	 */
	static ImageRegistry getImageRegistry() {
		if (fgImageRegistry == null) {
			fgImageRegistry= new ImageRegistry();
			if (fgAvoidSWTErrorMap != null)
			for (String key : fgAvoidSWTErrorMap.keySet()) {
				fgImageRegistry.put(key, fgAvoidSWTErrorMap.get(key));
			}
			fgAvoidSWTErrorMap= null;
		}
		return fgImageRegistry;
	}
	private static ImageDescriptor createManaged(String prefix, String name) {
		try {
			// name must begin with NAME_PREFIX; a shorter name makes substring throw.
			ImageDescriptor result= ImageDescriptor.createFromURL(makeIconFileURL(prefix, name.substring(NAME_PREFIX_LENGTH)));
			if (fgAvoidSWTErrorMap == null) {
				fgAvoidSWTErrorMap= new HashMap<String,ImageDescriptor>();
			}
			fgAvoidSWTErrorMap.put(name, result);
			if (fgImageRegistry != null) {
				// The descriptor only lands in the pending map, which has already been copied and
				// cleared, so it never reaches the registry.
				CobolPlugin.log("Image registry already defined"); //$NON-NLS-1$
			}
			return result;
		} catch (MalformedURLException e) {
			return ImageDescriptor.getMissingImageDescriptor();
		}
	}	
	
	
	/**
	 * Image constants
	 */
	public static final String IMG_OBJS_GHOST= NAME_PREFIX + "ghost.gif"; //$NON-NLS-1$

	/**
	 * New project wizard icon handle
	 */
	public static final ImageDescriptor DESC_NEWETPPRJ_WIZ= create(null,"newetpprj_wiz.gif"); //$NON-NLS-1$
	/**
	 * Export Wizard Icon Handle
	 */
	public static final ImageDescriptor DESC_EXPORT_WIZ= create(null,"export_wiz.gif"); //$NON-NLS-1$
	
	/**
	 * The registry builds the Image from its descriptor on first request; an unknown key yields
	 * null.
	 */
	public static Image get(String key) { 
 		return getImageRegistry().get(key);

	}
	
	private static URL makeIconFileURL(String prefix, String name) throws MalformedURLException {
		if (fgIconBaseURL == null)
			throw new MalformedURLException();
		
		if (prefix != null) {
			// With a prefix the path nests under it, e.g. prefix "obj16" and name "x.gif" resolve
			// to icons/obj16/x.gif.
			StringBuffer buffer= new StringBuffer(prefix);
			buffer.append('/');
			buffer.append(name);
			return new URL(fgIconBaseURL, buffer.toString());
		}
		return new URL(fgIconBaseURL, name);
	}
	
	public static void setImageDescriptors(IAction action, String type, String relPath) {
		try {
			ImageDescriptor id= ImageDescriptor.createFromURL(makeIconFileURL(null, relPath));
			if (id != null)
				action.setDisabledImageDescriptor(id);
		} catch (MalformedURLException e) {
		}

		try {
		
			ImageDescriptor id= ImageDescriptor.createFromURL(makeIconFileURL(null, relPath));
			if (id != null)
				action.setHoverImageDescriptor(id);
		} catch (MalformedURLException e) {
		}

		// create never throws; on a bad URL the action gets the missing-image descriptor.
		action.setImageDescriptor(ETPPluginImages.create(null, relPath));
	}
}
