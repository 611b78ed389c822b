package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Tab width and "tabs are spaces" settings, read from and written to the shared editor preference
 * keys.
 */
class TabsPage {

    private static final String PREF_NAME="TabsPage"; //$NON-NLS-1$

    // constants for preferences names
    public static final String TITLE           = PREF_NAME + ".title"; //$NON-NLS-1$
    public static final String TAB_WIDTH       = PREF_NAME + ".tab_width"; //$NON-NLS-1$
    public static final String TABS_ARE_SPACES = PREF_NAME + ".tabs_are_spaces"; //$NON-NLS-1$


    private static final int LABEL_WIDTH = 80;
    private static final int FIELD_WIDTH = 40;

    // the preference store edited by this page
    private IPreferenceStore store;

    // controls for this page
    private Composite mainPanel;

    private Text    tabWidthField;
    private Button  tabsAreSpacesButton;

    /**
     * Constructor
     */
    TabsPage(IPreferenceStore store) {
	this.store=store;
	return;
    }

    /**
     * Set the tab field to the default tab width
     */
    void performDefaults() {
	// Reads the CobolEditorPreferencePage keys, not the TabsPage-prefixed names, which are only
	// used as resource string keys for labels.
	tabWidthField.setText(""+store.getDefaultInt("CobolEditorPreferencePage.tab_width")); //$NON-NLS-1$ //$NON-NLS-2$
	tabsAreSpacesButton.setSelection(store.getDefaultBoolean("CobolEditorPreferencePage.tabs_are_spaces")); //$NON-NLS-1$
	return;
    }

    /**
     * Update the model with the contents of the editable fields
     */
    void performApply() {
	// Apply can be called after the controls are disposed; dispose() nulls them, so both null and
	// disposed mean nothing to save.
	if (tabWidthField == null || tabWidthField.isDisposed()) {
	    return;
	}
	if (tabsAreSpacesButton == null || tabsAreSpacesButton.isDisposed()) {
	    return;
	}
	// clamp the values input by the user to the range 0..20
	String widthString=tabWidthField.getText();
	int widthValue;
	try {
	    widthValue=Integer.parseInt(widthString);
	} catch (NumberFormatException n) {
	    // Any non-numeric text, including an empty field, is handled like an out-of-range value.
	    widthValue=-1; // force reset
	}
	// Values outside 0..20 are not stored; the field is reset to the stored width instead, so 25
	// shows the old value again while 7 is saved.
	if (widthValue < 0 || widthValue > 20) { // force reset
	    tabWidthField.setText(""+store.getInt("CobolEditorPreferencePage.tab_width")); //$NON-NLS-1$ //$NON-NLS-2$
	} else {
	    store.setValue("CobolEditorPreferencePage.tab_width",widthValue); //$NON-NLS-1$
	}
	// save the spaces status
	store.setValue("CobolEditorPreferencePage.tabs_are_spaces",tabsAreSpacesButton.getSelection()); //$NON-NLS-1$
	return;
    }

    /**
     * cleanup
     */
    private void dispose() {
	store=null;
	mainPanel=null;
	tabWidthField=null;
	tabsAreSpacesButton=null;
    }

    /**
     * Utility for subordinate pages.
     * @param c The candidate control
     * @param parent The parent component
     */
    protected void checkParent(Control c, Composite parent) {
	Assert.isTrue(c.getParent()==parent, "Different parents"); //$NON-NLS-1$
    }

    /**
     * Get the UI component for this page
     * @param parent The parent component to use
     * @return The UI component
     */
    Control getControl(Composite parent) {
	// The panel is built once; a later call must pass the same parent, or the assert fails.
	if (mainPanel != null) {
	    checkParent(mainPanel,parent);
	    return mainPanel;
	}

	// create the UI component
	mainPanel=new Composite(parent,SWT.NONE);

	GridLayout layout = new GridLayout();
	layout.numColumns=1;
	layout.marginWidth=20;
	layout.marginHeight=20;
	layout.verticalSpacing=10;
	mainPanel.setLayout(layout);

	// create multiple columns and labels for each page
	Composite subPanel=new Composite(mainPanel,SWT.NONE);

	layout = new GridLayout();
	layout.numColumns=2;
	layout.marginWidth=0;
	layout.marginHeight=0;
	layout.horizontalSpacing=20;
	subPanel.setLayout(layout);

	Label label = new Label(subPanel,SWT.NONE|SWT.LEFT);
	label.setText(CobolPlugin.getResourceString(TAB_WIDTH)+":"); //$NON-NLS-1$
	GridData gd = new GridData();
	gd.grabExcessVerticalSpace=true;
	gd.verticalAlignment=GridData.CENTER;
	gd.horizontalAlignment=GridData.BEGINNING;
	gd.widthHint=LABEL_WIDTH;
	label.setLayoutData(gd);

	// the field
	tabWidthField=new Text(subPanel, SWT.SINGLE|SWT.BORDER);
	tabWidthField.setText(""+store.getInt("CobolEditorPreferencePage.tab_width")); //$NON-NLS-1$ //$NON-NLS-2$
	// Two characters allow at most 99, and apply still rejects anything above 20.
	tabWidthField.setTextLimit(2);

	gd=new GridData();
	gd.grabExcessHorizontalSpace=false;
	gd.verticalAlignment=GridData.CENTER;
	gd.horizontalAlignment=GridData.BEGINNING;
	gd.widthHint=FIELD_WIDTH;
	tabWidthField.setLayoutData(gd);

	gd = new GridData();
	gd.verticalAlignment=GridData.CENTER;
	gd.horizontalAlignment=GridData.BEGINNING;
	subPanel.setLayoutData(gd);

	// the 'use spaces instead of tabs' button, within the main panel
	tabsAreSpacesButton=new Button(mainPanel,SWT.CHECK);
	tabsAreSpacesButton.setText(CobolPlugin.getResourceString(TABS_ARE_SPACES));
	tabsAreSpacesButton.setSelection(store.getBoolean("CobolEditorPreferencePage.tabs_are_spaces")); //$NON-NLS-1$

	gd=new GridData();
	gd.horizontalAlignment=GridData.FILL;
	gd.verticalAlignment=GridData.CENTER;
	tabsAreSpacesButton.setLayoutData(gd);

	// clean up
	mainPanel.addDisposeListener(new DisposeListener(){
	    public void widgetDisposed(DisposeEvent e) {
		dispose();
	    }});
	// return the UI component
	return mainPanel;
    }
}
