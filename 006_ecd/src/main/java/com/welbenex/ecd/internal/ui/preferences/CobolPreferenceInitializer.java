package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.text.CobolTextTools;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;

/**
 * Default values of the UI plug-in's preferences: the pages' own defaults and the COBOL editor's
 * keys (tabs, content assist, text font, colours).
 */
public class CobolPreferenceInitializer extends AbstractPreferenceInitializer {

	private static final String EDITOR = "CobolEditorPreferencePage."; //$NON-NLS-1$

	public void initializeDefaultPreferences() {
		initDefaults(CobolPlugin.getDefault().getPreferenceStore());
	}

	/**
	 * Public and static so that any store can be seeded. setDefault replaces an earlier default,
	 * so a key set by one of the first three calls and again below keeps the later value.
	 */
	public static void initDefaults(IPreferenceStore store) {
		MiscPrefsPage.initDefaults(store);
		JESServerPrefsPage.initDefaults(store);
		CobolTextTools.initDefaults(store);
		store.setDefault("CobolIDEFontsPrefPage.ContextViewFont", "Monospace::10::0"); //$NON-NLS-1$ the debugger's COBOL Context view: name::height::style
		store.setDefault(EDITOR + "tab_width", 4); //$NON-NLS-1$
		store.setDefault(EDITOR + "tabs_are_spaces", true); //$NON-NLS-1$
		store.setDefault(EDITOR + "auto_enabled", false); //$NON-NLS-1$
		store.setDefault(EDITOR + "auto_delay", 500); //$NON-NLS-1$
		store.setDefault(EDITOR + "highlighting_enabled", true); //$NON-NLS-1$
		// JFace's text font key, with its default set in this plug-in's store.
		PreferenceConverter.setDefault(store, JFaceResources.TEXT_FONT, new FontData("Monospace", 10, SWT.NORMAL)); //$NON-NLS-1$
		color(store, "cbl_ml_comment", new RGB(63, 127, 95)); //$NON-NLS-1$
		color(store, "cbl_sl_comment", new RGB(63, 127, 95)); //$NON-NLS-1$
		color(store, "cbl_debug_line", new RGB(128, 128, 0)); //$NON-NLS-1$
		color(store, "cbl_numerics", new RGB(0, 0, 192)); //$NON-NLS-1$
		color(store, "cbl_string", new RGB(42, 0, 255)); //$NON-NLS-1$
		color(store, "cbl_processing", new RGB(128, 0, 128)); //$NON-NLS-1$
		color(store, "cbl_sequence", new RGB(128, 128, 128)); //$NON-NLS-1$
		color(store, "cbl_id", new RGB(128, 128, 128)); //$NON-NLS-1$
		color(store, "cbl_default", new RGB(0, 0, 0)); //$NON-NLS-1$
		color(store, "cbl_gen_block", new RGB(96, 96, 96)); //$NON-NLS-1$
	}

	/**
	 * The key is the page prefix, the name and "_rgb". For example, "cbl_string" becomes
	 * "CobolEditorPreferencePage.cbl_string_rgb".
	 */
	private static void color(IPreferenceStore store, String name, RGB rgb) {
		PreferenceConverter.setDefault(store, EDITOR + name + "_rgb", rgb); //$NON-NLS-1$
	}
}
