/*
 * Preference page with a checkbox for the active SQL connection prompt and a checkbox that unlocks
 * three actions for an automatically triggered full build. createContents builds the widgets and
 * loads them from the plugin store, performOk writes them back, and initDefaults supplies the
 * store's fallback values. doEnforcerSelection enables the radio buttons and their labels only
 * while the override checkbox is ticked. It runs after loading, after restoring defaults and on
 * each click of that checkbox.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MiscPrefsPage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Preference keys. The SQL prompt key holds a boolean, while both enforcer keys hold strings:
	 * "true" or "false", and "PROMPT", "FULL" or "MOD".
	 */
	public static final String SQLCONN_ACTIVE_SETTINGS_PROMPT = "SQLCONN_ACTIVE_SETTINGS_PROMPT";
	public static final String HCI_BUILD_ENFORCER = "HCI_BUILD_ENFORCER";
	public static final String HCI_BUILD_ENFORCER_OPTION = "HCI_BUILD_ENFORCER_OPTION";

	private Button activeSqlConnPrompt;
	private Button hciBuildEnforcer;
	private Button promptBttn;
	private Button buildBttn;
	private Button modBttn;
	private Label lblNewLabel_1;
	private Label lblNewLabel_2;

	/**
	 * Values are read from and written to the plugin's own preference store rather than a store
	 * private to this page.
	 */
	public MiscPrefsPage() {
		setPreferenceStore(CobolPlugin.getDefault().getPreferenceStore());
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	/**
	 * This method is static so the store can get its defaults before any page exists. The values
	 * match the checkbox state that performDefaults restores and the radio that createContents
	 * preselects.
	 */
	public static void initDefaults(IPreferenceStore store) {

		store.setDefault(SQLCONN_ACTIVE_SETTINGS_PROMPT, true);
		store.setDefault(HCI_BUILD_ENFORCER, "true");
		store.setDefault(HCI_BUILD_ENFORCER_OPTION, "PROMPT");
	}

	@Override
	protected void performDefaults() {
		super.performDefaults();
		// Checkbox defaults are set by hand to match initDefaults, then the radios are re-enabled
		// to follow the enforcer checkbox.
		activeSqlConnPrompt.setSelection(true);
		hciBuildEnforcer.setSelection(true);
		doEnforcerSelection();
	}

	@Override
	public boolean performOk() {
		IPreferenceStore ps = getPreferenceStore();
		ps.setValue(SQLCONN_ACTIVE_SETTINGS_PROMPT, activeSqlConnPrompt.getSelection());
		// The enforcer flag is saved as the string "true" or "false", matching its string default,
		// not as a boolean.
		ps.setValue(HCI_BUILD_ENFORCER, hciBuildEnforcer.getSelection() ? "true" : "false");

		// Radios are tested in the order prompt, then full. Any state with neither of them
		// selected saves MOD. The choice is saved even while the radios are disabled.
		if (promptBttn.getSelection())
			ps.setValue(HCI_BUILD_ENFORCER_OPTION, "PROMPT");
		else if (buildBttn.getSelection())
			ps.setValue(HCI_BUILD_ENFORCER_OPTION, "FULL");
		else
			ps.setValue(HCI_BUILD_ENFORCER_OPTION, "MOD");

		return true;
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// The grid has two columns. Both checkboxes span the full width, while the spacer label
		// and the option group each fill one cell.
		composite.setLayout(new GridLayout(2, false));

		activeSqlConnPrompt = new Button(composite, SWT.CHECK);
		activeSqlConnPrompt.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		activeSqlConnPrompt.setText("Prompt for active SQL connection:");

		// spacer
		new Label(composite, SWT.NONE);

		hciBuildEnforcer = new Button(composite, SWT.CHECK);
		hciBuildEnforcer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		hciBuildEnforcer.setText("Override automatically triggered Full Build");
		hciBuildEnforcer.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				doEnforcerSelection();
			}
		});

		Group group = new Group(composite, SWT.CHECK);
		GridLayout agd = new GridLayout(1, false);
		agd.marginHeight = 0;
		group.setLayout(agd);

		GridData gd_group = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		group.setLayoutData(gd_group);

		lblNewLabel_2 = new Label(group, SWT.NONE);
		lblNewLabel_2.setText("Select an action below when a Full Build is automatically triggered:");

		Composite composite_1 = new Composite(group, SWT.NONE);
		composite_1.setLayout(new GridLayout(1, false));
		GridData gd_C1 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		composite_1.setLayoutData(gd_C1);

		promptBttn = new Button(composite_1, SWT.RADIO);
		promptBttn.setSelection(true);
		promptBttn.setText("Prompt user");

		// spacer
		new Label(composite_1, SWT.NONE);

		buildBttn = new Button(composite_1, SWT.RADIO);
		buildBttn.setText("Continue with Full Build");

		// spacer
		new Label(composite_1, SWT.NONE);

		modBttn = new Button(composite_1, SWT.RADIO);
		modBttn.setText("Build modified/requested sources only ");

		lblNewLabel_1 = new Label(composite_1, SWT.WRAP);
		GridData gd_lblNewLabel_1 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		lblNewLabel_1.setLayoutData(gd_lblNewLabel_1);
		lblNewLabel_1.setText("    This might result in source files and compile units that are out of sync");

		// Stored values are loaded only after every widget exists, because doEnforcerSelection at
		// the end reads the checkbox and toggles the radios and labels.
		IPreferenceStore ps = getPreferenceStore();
		activeSqlConnPrompt.setSelection(ps.getBoolean(SQLCONN_ACTIVE_SETTINGS_PROMPT));
		// Any stored value other than exactly "false" ticks the checkbox, so an unexpected value
		// leaves the override on.
		hciBuildEnforcer.setSelection(!ps.getString(HCI_BUILD_ENFORCER).equals("false"));

		String selection = ps.getString(HCI_BUILD_ENFORCER_OPTION);
		// An empty value or "PROMPT" selects Prompt user and "FULL" selects the full build. Every
		// other value falls to the modified-only option, and each branch clears the other two
		// radios explicitly.
		if (selection.isEmpty() || selection.equals("PROMPT")) {
			promptBttn.setSelection(true);
			buildBttn.setSelection(false);
			modBttn.setSelection(false);
		} else if (selection.equals("FULL")) {
			buildBttn.setSelection(true);
			modBttn.setSelection(false);
			promptBttn.setSelection(false);
		} else {
			modBttn.setSelection(true);
			promptBttn.setSelection(false);
			buildBttn.setSelection(false);
		}
		doEnforcerSelection(); // build enforcer sub options list

		return null;
	}

	/**
	 * The enabled state of the three radios and both labels mirrors the enforcer checkbox.
	 * Selections inside the group are kept and only greyed out.
	 */
	void doEnforcerSelection() {
		if (hciBuildEnforcer.getSelection()) {
			promptBttn.setEnabled(true);
			buildBttn.setEnabled(true);
			modBttn.setEnabled(true);
			lblNewLabel_1.setEnabled(true);
			lblNewLabel_2.setEnabled(true);
		} else {
			promptBttn.setEnabled(false);
			buildBttn.setEnabled(false);
			modBttn.setEnabled(false);
			lblNewLabel_1.setEnabled(false);
			lblNewLabel_2.setEnabled(false);
		}
	}
}
