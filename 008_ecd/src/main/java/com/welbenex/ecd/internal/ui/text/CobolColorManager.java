package com.welbenex.ecd.internal.ui.text;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.text.IColorManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jdt.ui.text.IColorManagerExtension;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Maps names to RGB values, and RGB values to one Color per Display, creating each Color on
 * demand.
 */
public class CobolColorManager implements IColorManager, IColorManagerExtension {

    /** Table mapping Display instances to (Display -> (RGB -> Color)) tables */
    protected Map<Display,Map<RGB,Color>> myDisplayTable;
    /** Table mapping String keys to RGB instances */
    protected Map<String,RGB> myKeyTable;
    /** Whether this color manager should dispose itself upon display disposal */
    protected boolean fAutoDisposeOnDisplayDispose= true;

    public CobolColorManager() {
	this(true);
    }
    public CobolColorManager(boolean autoDisposeOnDisplayDispose) {
	myDisplayTable= new HashMap<Display,Map<RGB,Color>>(2);
	myKeyTable= new HashMap<String,RGB>(10);
	this.fAutoDisposeOnDisplayDispose= autoDisposeOnDisplayDispose; // default is yes
	initializeColorMapping();
    }

    /**
     * Disposes all of the items in this manager unless automatic disposal is enabled.
     */
    public void dispose() {
	// With auto-dispose on, the colors are freed by the disposeExec hook when the display goes
	// away, so freeing them here as well is skipped.
	if (!fAutoDisposeOnDisplayDispose) {
	    dispose(Display.getCurrent());
	}
    }

    /**
     * Disposes all items on the specified <code>Display</code>.
     *
     * @param display the given <code>Display</code>
     */
    private void dispose(Display display) {
	// The table for the display is kept, so a later getColor on it would return disposed colors.
	Map<RGB, Color> c = myDisplayTable.get(display);
        if (c != null) {
            Iterator<Color> e = c.values().iterator();
            while(e.hasNext()) {
        	Color color = e.next();
        	if (color != null) {
        	    if (!color.isDisposed()) {
        		color.dispose();
        	    }
        	}
            }
        }
    }

    /**
     * Returns the color bound to the given key, or null if there is none.
     */
    public Color getColor(String key) {
	// An unknown key also gives null, because the RGB lookup yields null.
	if (key == null) return null;
	return getColor(myKeyTable.get(key));
    }

    /**
     * Returns the color for the given RGB on the current display, creating it if needed.
     */
    public Color getColor(RGB rgb) {
	// handle null gracefully
	if (rgb == null) return null;
	// get the current display from the instance
	final Display display= Display.getCurrent();
	// check to see if this display has already requested colors.
	// in other words, if there is a mapping for this display
	Map<RGB,Color> colorTable = myDisplayTable.get(display);
	// The first request on a display registers a one-time hook that frees every color created for
	// it.
	if (colorTable == null) {
	    // no table for the Display, so create a Color table
	    colorTable= new HashMap<RGB,Color>(10);
	    myDisplayTable.put(display,colorTable);
	    // add a disposal listener which will dispose of the colors allocated
	    // on this display automatically when it is disposed.
	    display.disposeExec(new Runnable() {
		public void run() {
		    dispose(display);
		}});
	}
	// Look for a color.
	Color color= colorTable.get(rgb);
	if (color == null) {
	    // No color allocated yet, so create one
	    // then add to the table of colors maintained
	    // for this display.
	    color= new Color(Display.getCurrent(), rgb);
	    colorTable.put(rgb, color);
	}
	return color;
    }

    /**
     * Loads the key to color mapping from the plugin preference store.
     */
    protected void initializeColorMapping() {
	IPreferenceStore store;

	// The color table is left empty if the plugin or its store is unavailable.
	try {
	    store = CobolPlugin.getDefault().getPreferenceStore();
	} catch (Exception e) {
	    store=null;
	}
	if (store!=null) {
	    put("cbl_ml_comment",    PreferenceConverter.getColor(store,"CobolEditorPreferencePage.cbl_ml_comment_rgb")); //$NON-NLS-1$ //$NON-NLS-2$
	    put("cbl_sl_comment",    PreferenceConverter.getColor(store,"CobolEditorPreferencePage.cbl_sl_comment_rgb")); //$NON-NLS-1$ //$NON-NLS-2$
	    put("cbl_debug_line",    PreferenceConverter.getColor(store,"CobolEditorPreferencePage.cbl_debug_line_rgb")); //$NON-NLS-1$ //$NON-NLS-2$
	    put("cbl_numerics",      PreferenceConverter.getColor(store,"CobolEditorPreferencePage.cbl_numerics_rgb")); //$NON-NLS-1$ //$NON-NLS-2$
	    put("cbl_string",        PreferenceConverter.getColor(store,"CobolEditorPreferencePage.cbl_string_rgb")); //$NON-NLS-1$ //$NON-NLS-2$
	    put("cbl_processing",    PreferenceConverter.getColor(store,"CobolEditorPreferencePage.cbl_processing_rgb")); //$NON-NLS-1$ //$NON-NLS-2$
	    put("cbl_sequence",      PreferenceConverter.getColor(store,"CobolEditorPreferencePage.cbl_sequence_rgb")); //$NON-NLS-1$ //$NON-NLS-2$
	    put("cbl_id",            PreferenceConverter.getColor(store,"CobolEditorPreferencePage.cbl_id_rgb")); //$NON-NLS-1$ //$NON-NLS-2$

	    // handle the keywords
	    String keyPrefName = "CobolEditorPreferencePage.num_keyword_classes"; //$NON-NLS-1$
	    // Each keyword class i reads its preference base name from keyword_class_i and appends
	    // "_rgb"; for example class 0 with name "kw_verbs" reads "kw_verbs_rgb" into key
	    // "cbl_kywrds_0".
	    int c=store.getInt(keyPrefName);
	    String prefname=null;
	    for (int i=0; i < c; ++i) {
		keyPrefName = "CobolEditorPreferencePage.keyword_class_"+i; //$NON-NLS-1$
		prefname=store.getString(keyPrefName);
		prefname += "_rgb"; //$NON-NLS-1$
		put("cbl_kywrds_"+i, PreferenceConverter.getColor(store,prefname)); //$NON-NLS-1$
	    }
	    put("cbl_default",       PreferenceConverter.getColor(store,"CobolEditorPreferencePage.cbl_default_rgb")); //$NON-NLS-1$ //$NON-NLS-2$
	    put("cbl_gen_block",     PreferenceConverter.getColor(store,"CobolEditorPreferencePage.cbl_gen_block_rgb")); //$NON-NLS-1$ //$NON-NLS-2$
	}
    }

    /**
     * Overwrites any existing binding, unlike bindColor.
     */
    public void put(String key, RGB rgb) {
	myKeyTable.put(key,rgb);
    }

    public void bindColor(String key, RGB newColor) {
	// Rebinding a key that already has an RGB is refused; unbind it first.
	if (myKeyTable.get(key)!=null) {
	    throw new UnsupportedOperationException();
	}
	else {
	    myKeyTable.put(key, newColor);
	}
    }

    public void unbindColor(String key) {
	myKeyTable.remove(key);
    }

}
