/*
 * A one-field preference page that switches data watchpoints on or off in the debug UI plug-in's
 * preference store.
 */
package com.welbenex.ecd.internal.debug.ui;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;

/** COBOL > Debug preferences, kept in the debug UI plug-in's store (which the launcher reads). */
public class CobolDebugPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public CobolDebugPreferencePage() {
		super(GRID);
		// The store is set here so that the field editor loads from it and saves to it.
		setPreferenceStore(CDIDebugUIPlugin.getDefault().getPreferenceStore());
	}

	public static void initDefaults(IPreferenceStore store) {
		// Watchpoints stay off until the user checks the box, because a default that is never
		// overridden reads as false.
		store.setDefault(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS, false);
	}

	@Override
	protected void createFieldEditors() {
		addField(new BooleanFieldEditor(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS,
				"Allow data watchpoints (debug launches weave the watchpoint checks into the program)", getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {
	}
}
