/*
 * Edits a few plugin-wide options: two check boxes stored as booleans, and a build enforcer stored
 * as the string "true" or "false" with an option of "PROMPT", "FULL" or "MOD". createContents
 * builds the widgets and loads them from the store, and performOk writes them back.
 * performDefaults only resets the widgets, so nothing reaches the store until OK.
 * doEnforcerSelection enables the option group's radio buttons and labels only while the enforcer
 * check box is on, and it runs after every change to that box, whether made by the user or in
 * code.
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

public class MiscPrefsPage extends PreferencePage implements
		IWorkbenchPreferencePage {

	// preference page attributes
	public final static String SQLCONN_ACTIVE_SETTINGS_PROMPT = "SQLCONN_ACTIVE_SETTINGS_PROMPT";
	public final static String     PRJEXPLORER_OUTLINE_EXPAND = "PRJEXPLORER_OUTLINE_EXPAND";
	
	// HCI mods:  full build enforcer...
	public final static String HCI_BUILD_ENFORCER = "HCI_BUILD_ENFORCER" ;
	public final static String HCI_BUILD_ENFORCER_OPTION = "HCI_BUILD_ENFORCER_OPTION" ;

	
	private Button activeSqlConnPrompt;
	private Button prjExplOutline;
	private Button hciBuildEnforcer ;
	private Button promptBttn ;
	private Button buildBttn ;
	private Button modBttn ;
	private Label  outOfSyncLabel ;
	private Label  actionLabel ;
	
	/**
	 * use the plugin preference store
	 */
	public MiscPrefsPage() {
		setPreferenceStore(CobolPlugin.getDefault().getPreferenceStore());
	}

	public void init(IWorkbench workbench) {
		// do nothing
	}

	/**
	 * register the default preference values
	 * @param store
	 */
	public static void initDefaults(IPreferenceStore store) {
		// PRJEXPLORER_OUTLINE_EXPAND gets no default here, so until it is set it reads as false.
		store.setDefault(SQLCONN_ACTIVE_SETTINGS_PROMPT, true);
		store.setDefault(HCI_BUILD_ENFORCER, "true");						// Default is true to indicate enforcement on
		store.setDefault(HCI_BUILD_ENFORCER_OPTION, "PROMPT");				//   Default is that user is prompted
	}

	@Override
	protected void performDefaults() {
		super.performDefaults();
		activeSqlConnPrompt.setSelection(true);
		prjExplOutline.setSelection(true);
		
		// HCI mods
		hciBuildEnforcer.setSelection(true);
		// Setting the selection in code fires no selection event, so the radio group is enabled or
		// disabled here by hand.
		doEnforcerSelection();
	}

	@Override
	public boolean performOk() {
		IPreferenceStore store = getPreferenceStore();

		store.setValue(SQLCONN_ACTIVE_SETTINGS_PROMPT, activeSqlConnPrompt.getSelection());
		store.setValue(PRJEXPLORER_OUTLINE_EXPAND, prjExplOutline.getSelection());
		
		// HCI mods
		store.setValue(HCI_BUILD_ENFORCER, hciBuildEnforcer.getSelection() ? "true" : "false") ;
		// The radio buttons share one parent and so exclude each other; when neither prompt nor
		// full build is chosen, the option is saved as MOD.
		if (promptBttn.getSelection())
			store.setValue(HCI_BUILD_ENFORCER_OPTION, "PROMPT") ;
		else if (buildBttn.getSelection())
			store.setValue(HCI_BUILD_ENFORCER_OPTION, "FULL") ;
		else
			store.setValue(HCI_BUILD_ENFORCER_OPTION, "MOD") ;

		return true;
	}

	/**
	 *  widget to store misc preferences
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));

		activeSqlConnPrompt = new Button(comp, SWT.CHECK);
		activeSqlConnPrompt.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		activeSqlConnPrompt.setText("Prompt for active SQL connection:");

		prjExplOutline = new Button(comp, SWT.CHECK);
		prjExplOutline.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		prjExplOutline.setText("Alert when COBOL program outline in Project Explorer View  is disabled");
		
		// HCI mods:  build enforcer
		new Label (comp, SWT.NONE) ;
		hciBuildEnforcer = new Button (comp, SWT.CHECK) ;
		hciBuildEnforcer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		hciBuildEnforcer.setText("Override automatically triggered Full Build");
		hciBuildEnforcer.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doEnforcerSelection();
			}
		});
		
		// build enforcer option group
		final Group  group = new Group (comp, SWT.SHADOW_NONE) ;
		GridLayout gl = new GridLayout (1, false) ;
		gl.marginHeight = 0 ;
		group.setLayout(gl);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		actionLabel = new Label (group, SWT.NONE) ;
		actionLabel.setText("Select an action below when a Full Build is automatically triggered:");
		
		// The radio buttons share this composite, which makes them one exclusive group; the empty
		// labels between them only add space.
		final Composite buttonGroup = new Composite (group, SWT.NONE) ;
		buttonGroup.setLayout(new GridLayout(1, false));
		buttonGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		promptBttn = new Button (buttonGroup, SWT.RADIO) ;
		promptBttn.setSelection(true) ;
		promptBttn.setText("Prompt user") ;
		
		new Label (buttonGroup, SWT.NONE) ;
		buildBttn = new Button (buttonGroup, SWT.RADIO) ;
		buildBttn.setText("Continue with Full Build") ;
		
		new Label (buttonGroup, SWT.NONE) ;
		modBttn = new Button (buttonGroup, SWT.RADIO) ;
		modBttn.setText("Build modified/requested sources only ");
		outOfSyncLabel = new Label (buttonGroup, SWT.WRAP) ;
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1) ;
		outOfSyncLabel.setLayoutData(gd);
		outOfSyncLabel.setText("    This might result in source files and compile units that are out of sync") ;

		// set preference page attributes
		IPreferenceStore store = getPreferenceStore();
		activeSqlConnPrompt.setSelection(store.getBoolean(SQLCONN_ACTIVE_SETTINGS_PROMPT));
		prjExplOutline.setSelection(store.getBoolean(PRJEXPLORER_OUTLINE_EXPAND));
		
		// HCI mods
		hciBuildEnforcer.setSelection(!store.getString(HCI_BUILD_ENFORCER).equals("false"));
		String option = store.getString(HCI_BUILD_ENFORCER_OPTION) ;
		// An empty value shows as PROMPT, and any value other than PROMPT or FULL shows as MOD.
		if (option.isEmpty() || option.equals("PROMPT")) {
			promptBttn.setSelection(true) ;
			buildBttn.setSelection(false) ;
			modBttn.setSelection(false) ;
		}
		else if (option.equals("FULL")) {
			buildBttn.setSelection(true) ;
			modBttn.setSelection(false) ;
			promptBttn.setSelection(false) ;
		}
		else {
			modBttn.setSelection(true) ;
			promptBttn.setSelection(false) ;
			buildBttn.setSelection(false) ;
		}
		// Brings the group's enabled state in line with the loaded check box, since the
		// setSelection calls above fired no event.
		doEnforcerSelection() ;

		return null;
	} // widget createContents



	/**
	 * doEnforcerSelection
	 * Based on state of hciBuildEnforcer button, enable/disable radio buttons for user options
	 */
	void doEnforcerSelection () {
		// Enables or disables all five option widgets together; their selections are kept, so
		// performOk still saves them while they are disabled.
		if (hciBuildEnforcer.getSelection()) {
			promptBttn.setEnabled(true) ;
			buildBttn.setEnabled(true) ;
			modBttn.setEnabled(true) ;
			outOfSyncLabel.setEnabled(true) ;
			actionLabel.setEnabled(true) ;
		}
		else {
			promptBttn.setEnabled(false) ;
			buildBttn.setEnabled(false) ;
			modBttn.setEnabled(false) ;
			outOfSyncLabel.setEnabled(false) ;
			actionLabel.setEnabled(false) ;
		}
	}

} // class MiscPrefsPage
