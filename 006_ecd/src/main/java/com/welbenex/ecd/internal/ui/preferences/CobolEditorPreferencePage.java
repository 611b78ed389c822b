/*
 * Builds the COBOL editor preference page as a tab folder of three sub-pages, each given the
 * plug-in's preference store. createContents must run before performDefaults or performOk, because
 * those calls go to the sub-pages it creates; the three fields stay null until then.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The COBOL editor's preference page: the General, Tabs and Content Assist tabs in one folder.
 */
public class CobolEditorPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private GeneralPage generalPage;
	private TabsPage tabsPage;
	private MiscPage miscPage;

	public CobolEditorPreferencePage() {
		setPreferenceStore(CobolPlugin.getDefault().getPreferenceStore());
		setDescription(CobolPlugin.getResourceString("CobolEditorPreferencePage.description")); //$NON-NLS-1$
	}

	public void init(IWorkbench workbench) {
	}

	protected Control createContents(Composite parent) {
		generalPage = new GeneralPage(getPreferenceStore());
		tabsPage = new TabsPage(getPreferenceStore());
		miscPage = new MiscPage(getPreferenceStore());
		TabFolder folder = new TabFolder(parent, SWT.NONE);
		tab(folder, GeneralPage.TITLE, generalPage.getControl(folder));
		tab(folder, TabsPage.TITLE, tabsPage.getControl(folder));
		tab(folder, MiscPage.TITLE, miscPage.getControl(folder));
		return folder;
	}

	/**
	 * titleKey is a resource key, so the tab shows the plug-in's resource string for it rather
	 * than the key itself.
	 */
	private static void tab(TabFolder folder, String titleKey, Control control) {
		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(CobolPlugin.getResourceString(titleKey));
		item.setControl(control);
	}

	/**
	 * Each sub-page resets its own controls first, and then the base class's default handling
	 * runs.
	 */
	protected void performDefaults() {
		generalPage.performDefaults();
		tabsPage.performDefaults();
		miscPage.performDefaults();
		super.performDefaults();
	}

	/**
	 * Each sub-page writes its values to the shared store. Returning true lets the dialog close,
	 * and the base performOk is not called.
	 */
	public boolean performOk() {
		generalPage.performApply();
		tabsPage.performApply();
		miscPage.performApply();
		return true;
	}
}
