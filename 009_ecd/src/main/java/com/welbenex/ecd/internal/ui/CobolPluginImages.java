/*
 * Builds JFace image descriptors for icon files under the plug-in bundle's icons/ folder and keeps
 * an image registry for keyed images. A static initializer resolves the icons base URL once. Every
 * descriptor constant, create, createManaged and setImageDescriptors then resolve a file name
 * against that URL through makeIconFileURL, and fall back to the missing-image descriptor when no
 * URL can be formed. Keyed descriptors from createManaged wait in a map until getImageRegistry
 * first runs, which copies them into a new registry that get then reads images from.
 */
package com.welbenex.ecd.internal.ui;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Image descriptors and the image registry for the plug-in icons.
 */
public class CobolPluginImages {

	/**
	 * Prefix of every managed image key; IMG_OBJS_GHOST is built from it.
	 */
	private static final String NAME_PREFIX= "com.welbenex.ecd.ui."; //$NON-NLS-1$
	/**
	 * Length cut from a managed key to get its file name, e.g.
	 * "com.welbenex.ecd.ui.ghost.gif" becomes "ghost.gif".
	 */
	private static final int    NAME_PREFIX_LENGTH= NAME_PREFIX.length();
	
	/**
	 * Stays null when the base URL cannot be formed, which makes makeIconFileURL throw so each
	 * descriptor becomes the missing-image descriptor.
	 */
	private static URL fgIconBaseURL;
	
	static {
		// Static initializers run in text order, so this block must stay above the descriptor
		// constants. Their create calls read fgIconBaseURL, and if they ran first they would see
		// null and all resolve to the missing image.
		try {
			fgIconBaseURL= new URL(CobolPlugin.getDefault().getBundle().getEntry("/"), "icons/"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (MalformedURLException e) {
			fgIconBaseURL= null;
		}
	}
	
	// the image registry container
	private static ImageRegistry fgImageRegistry= null;
	
	// Map from image key to image descriptor, moved into the registry when it is first created.
	private static HashMap<String, ImageDescriptor> fgAvoidSWTErrorMap= null;
	
	public static final String IMG_OBJS_GHOST= NAME_PREFIX + "ghost.gif"; //$NON-NLS-1$
	
	/**
	 * A null prefix resolves the name directly under icons/, e.g. "newcblprj_wiz.gif" becomes
	 * icons/newcblprj_wiz.gif at the bundle root.
	 */
	public static final ImageDescriptor DESC_NEWCBLPRJ_WIZ= create(null, "newcblprj_wiz.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_NEWCBLPGM_WIZ= create(null, "createcbl_wiz.gif");  //$NON-NLS-1$
	public static final ImageDescriptor DESC_NEWCBLCPF_WIZ= create(null, "createcpf_wiz.gif");  //$NON-NLS-1$
	public static final ImageDescriptor DESC_NEWJCL_WIZ= create(null, "createjcl.gif"); //$NON-NLS-1$
	
	public static final ImageDescriptor DESC_WIZBAN_COBOL_LAUNCH= create(null, "createcbl.gif");
	public static final ImageDescriptor DESC_CBLEDITOR= create(null, "coboleditor.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_HCI_LOGO = create(null, "logo.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_IMPORT_WIZ= create(null, "import_wiz.gif");  //$NON-NLS-1$
	public static final ImageDescriptor DESC_EXPORT_WIZ= create(null, "export_wiz.gif");  //$NON-NLS-1$
	public static final ImageDescriptor DESC_TOOL_GOTO_PREV_ERROR= create(null, "prev_error_nav.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_TOOL_GOTO_NEXT_ERROR= create(null, "next_error_nav.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_OVR_WARNING= create(null, "warning_co.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_OVR_ERROR= create(null, "error_co.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_NO_BUILD= create(null, "nobuild_co.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_OUTLINE_PROG= create(null, "cblprog.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_OUTLINE_PARA= create(null, "para.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_OUTLINE_SEC= create(null, "sec.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_OUTLINE_ENT= create(null, "ent.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_OUTLINE_COPY= create(null, "copy.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_REFERENCE_LINEMATCH= create(null, "searchm_obj.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_REFERENCE_FILEMATCH= create(null, "file_obj.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_REFERENCE_PROGMATCH= create(null, "cblprog.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_REFERENCE_PROJMATCH= create(null, "cblprj.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_EBP_SORTASCEND = create(null, "sort_ascend.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_EBP_SORTDESCEND = create(null, "sort_descend.gif"); //$NON-NLS-1$
	public static final ImageDescriptor ERROR_IMG = create(null, "error_med.gif"); //$NON-NLS-1$
	
	public static final ImageDescriptor SQLCONN_DEL = create(null, "del.gif"); //$NON-NLS-1$
	public static final ImageDescriptor SQLCONN_DELALL = create(null, "delAll.gif"); //$NON-NLS-1$
	public static final ImageDescriptor SQLCONN_SELECT = create(null, "select.gif"); //$NON-NLS-1$
	public static final ImageDescriptor SQLCONN_LOOKUP = create(null, "lookup.gif"); //$NON-NLS-1$

	
	

	/**
	 * Never throws for a bad URL: a MalformedURLException, including the one raised when the base
	 * URL is null, yields the missing-image descriptor instead.
	 */
	public static ImageDescriptor create(String prefix, String name) {
		try {
			return ImageDescriptor.createFromURL(makeIconFileURL(prefix, name));
		} catch (MalformedURLException e) {
			return ImageDescriptor.getMissingImageDescriptor();
		}
	}
	
	/**
	 * Creates the registry lazily on the first call, copies every pending key and descriptor from
	 * the map into it and drops the map; later calls return the same registry.
	 */
	static ImageRegistry getImageRegistry() {
		if (fgImageRegistry == null) {
			fgImageRegistry= new ImageRegistry();
			if (fgAvoidSWTErrorMap != null) {
				for (String path : fgAvoidSWTErrorMap.keySet()) {
					fgImageRegistry.put(path, fgAvoidSWTErrorMap.get(path));
				}
			}
			fgAvoidSWTErrorMap= null;
		}
		return fgImageRegistry;
	}	
	
	/**
	 * The name must begin with NAME_PREFIX, since that many characters are cut off to form the
	 * file name and a shorter name makes substring throw. The descriptor is stored in the pending
	 * map under the full key.
	 */
	private static ImageDescriptor createManaged(String prefix, String name) {
		try {
			ImageDescriptor result= ImageDescriptor.createFromURL(makeIconFileURL(prefix, name.substring(NAME_PREFIX_LENGTH)));
			if (fgAvoidSWTErrorMap == null) {			
				fgAvoidSWTErrorMap= new HashMap<String, ImageDescriptor>();
			}
			fgAvoidSWTErrorMap.put(name, result);
			// Once the registry exists the pending map is no longer copied into it, so a
			// descriptor added now never reaches the registry; the log line records that case.
			if (fgImageRegistry != null) {
				CobolPlugin.log("Image registry already defined");
			}
			return result;			
		} catch (MalformedURLException e) {
			return ImageDescriptor.getMissingImageDescriptor();
		}
	}
	
	
	/**
	 * Returns the image managed under the given key in this registry.
	 *
	 * @param key the image's key
	 * @return the image managed under the given key
	 */
	public static Image get(String key) {
		// May create the registry on first use; a key with no entry gives null from ImageRegistry.
		return getImageRegistry().get(key);	
	}

	/**
	 * With a prefix the path is prefix, slash, name, e.g. "obj16" and "x.gif" resolve to
	 * icons/obj16/x.gif.
	 */
	private static URL makeIconFileURL(String prefix, String name) throws MalformedURLException {
		if (fgIconBaseURL == null)
			throw new MalformedURLException();
		
		if (prefix == null) {
			return new URL(fgIconBaseURL, name);
		}
		StringBuffer buffer= new StringBuffer(prefix);
		buffer.append('/');
		buffer.append(name);
		return new URL(fgIconBaseURL, buffer.toString());
	}
	
	/**
	 * The disabled, hover and normal images all come from the same relPath. If the URL cannot be
	 * formed, the disabled and hover images are left unset, while the normal image still gets the
	 * missing-image descriptor through create.
	 */
	public static void setImageDescriptors(IAction action, String type, String relPath) {
		try {
			ImageDescriptor id= ImageDescriptor.createFromURL(makeIconFileURL(null, relPath));
			if (id != null) {
				action.setDisabledImageDescriptor(id);
			}
		} catch (MalformedURLException e) {
		}
		
		try {
			ImageDescriptor id= ImageDescriptor.createFromURL(makeIconFileURL(null, relPath));
			if (id != null) {
				action.setHoverImageDescriptor(id);
			}
		} catch (MalformedURLException e) {
		}
		
		action.setImageDescriptor(create(null, relPath));
	}
}
