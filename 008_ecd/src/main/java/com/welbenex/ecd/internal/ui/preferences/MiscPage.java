/*
 * Builds the content assist settings: a check box that turns automatic activation on or off, and a
 * text field for its delay. Both are read from the store when getControl first runs. The check
 * box's state decides whether the delay label and field are enabled, both on load and on each
 * toggle. performApply parses the delay and writes both values to the store. performDefaults only
 * resets the widgets and works on them directly, so getControl must have run before it is called.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Class that represents the "Misc" preference page
 */
class MiscPage {
	private static final String PREF_NAME = "MiscPage"; //$NON-NLS-1$
	public static final String TITLE = PREF_NAME + ".title"; //$NON-NLS-1$
	public static final String AUTO_DELAY = PREF_NAME + ".auto_delay"; //$NON-NLS-1$
	public static final String AUTO_ACTIVATED = PREF_NAME + ".auto_enabled"; //$NON-NLS-1$
	public static final String CONTENT_ASSIST = PREF_NAME + ".content_assist"; //$NON-NLS-1$
	/**
	 * Width hint in pixels for the delay field, which accepts at most five characters.
	 */
	private static final int FIELD_WIDTH = 40;
		
	private IPreferenceStore store;
	private Composite mainPanel;
	private Text autoDelayField;
	private Button autoActivated;
	private Label autoDelayLabel;
	
	MiscPage(IPreferenceStore store) {
		this.store = store;
	}
	
	void performDefaults() {
		// Only the widgets change here; the values reach the store when performApply runs.
		autoDelayField.setText("500"); //$NON-NLS-1$
		autoActivated.setSelection(false);
		autoDelayLabel.setEnabled(false);
		autoDelayField.setEnabled(false);
	}
	
	void performApply() {
		// Returns without writing when the page was never built or its widgets are gone; dispose
		// nulls the field and check box, so both checks hold after disposal.
		if (autoDelayField == null || autoDelayField.isDisposed()) {
			return;
		}
		if (autoActivated == null || autoActivated.isDisposed()) {
			return;
		}
		String delayStr = autoDelayField.getText();
		// -1 marks text that did not parse, and a typed negative number is handled the same way.
		// For example, "abc" or "-3" refill the field from the stored delay and leave the store
		// unchanged, while "750" is stored as 750.
		int delay = -1;
		try {
			delay = Integer.parseInt(delayStr);
		}
		catch (NumberFormatException e) {
			// Not a number; the stored value is shown again below
		}
		if (delay >= 0) {
			store.setValue("CobolEditorPreferencePage.auto_delay", delay); //$NON-NLS-1$
		}
		else {
			autoDelayField.setText(""  + store.getInt("CobolEditorPreferencePage.auto_delay")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The check box state is written whether or not the delay was accepted.
		store.setValue("CobolEditorPreferencePage.auto_enabled", autoActivated.getSelection()); //$NON-NLS-1$
	}
	
	/**
	 * Releases resources and performs disposal
	 */
	private void dispose() {
		store = null;
		mainPanel = null;
		autoDelayField = null;
		autoActivated = null;
	}
	
	/**
	 * Checks that the specified control is the child of the given parent
	 * 
	 * @param control The control to check
	 * @param parent The parent control to check
	 */
	protected void checkParent(Control control, Composite parent) {
		Assert.isTrue((control.getParent() == parent), "Different parents"); //$NON-NLS-1$
	}

	/**
	 * Creates the "Misc" preference page
	 * 
	 * @param parent The parent control
	 * @return The created control
	 */
	Control getControl(Composite parent) {
		// Later calls return the same panel after checking that it belongs to this parent.
		if (mainPanel != null) {
			checkParent(mainPanel, parent);
			return mainPanel;
		}
		
		mainPanel = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 20;
		layout.marginHeight = 20;
		layout.verticalSpacing = 10;
		mainPanel.setLayout(layout);
		
		Composite contentPanel = new Composite(mainPanel, SWT.NONE);
		GridLayout contentLayout = new GridLayout();
		contentLayout.numColumns = 1;
		contentLayout.marginWidth = 0;
		contentLayout.marginHeight = 0;
		contentPanel.setLayout(contentLayout);
		
		// Automatic activation
		Group autoActivateGroup = new Group(contentPanel, SWT.NONE);
		autoActivateGroup.setText(CobolPlugin.getResourceString(CONTENT_ASSIST) + ":"); //$NON-NLS-1$
		GridLayout autoLayout = new GridLayout();
		// Two columns: the check box with an empty filler on the first row, then the delay caption
		// and field on the second.
		autoLayout.numColumns = 2;
		autoLayout.marginWidth = 0;
		autoLayout.marginHeight = 0;
		autoLayout.horizontalSpacing = 20;
		autoActivateGroup.setLayout(autoLayout);
		GridData autoData = new GridData();
		autoData.verticalAlignment = GridData.CENTER;
		autoData.horizontalAlignment = GridData.BEGINNING;
		autoActivateGroup.setLayoutData(autoData);
		
		autoActivated = new Button(autoActivateGroup, SWT.CHECK);
		autoActivated.setText(CobolPlugin.getResourceString(AUTO_ACTIVATED)); 
		GridData lineData = new GridData();
		lineData.horizontalAlignment = GridData.FILL;
		lineData.verticalAlignment = GridData.CENTER;
		autoActivated.setLayoutData(lineData);
		
		// Filler cell that pushes the delay caption onto the next row of the two-column grid.
		Label invisibleLabel = new Label(autoActivateGroup, SWT.LEFT);
		invisibleLabel.setText(""); //$NON-NLS-1$
		
		autoDelayLabel = new Label(autoActivateGroup, SWT.LEFT);
		// The leading spaces indent the delay caption under the check box.
		autoDelayLabel.setText("      " + CobolPlugin.getResourceString(AUTO_DELAY) + ":"); //$NON-NLS-1$
		GridData delayLabelData = new GridData();
		delayLabelData.grabExcessVerticalSpace = true;
		delayLabelData.verticalAlignment = GridData.CENTER;
		delayLabelData.horizontalAlignment = GridData.BEGINNING;
		autoDelayLabel.setLayoutData(delayLabelData);
		
		autoDelayField = new Text(autoActivateGroup, SWT.SINGLE | SWT.BORDER);
		// Shows the stored delay. The five-character limit caps typed values at 99999, which
		// always fits an int when parsed.
		autoDelayField.setText(""  + store.getInt("CobolEditorPreferencePage.auto_delay")); //$NON-NLS-1$ //$NON-NLS-2$
		autoDelayField.setTextLimit(5);
		GridData fieldData = new GridData();
		fieldData.grabExcessHorizontalSpace = false;
		fieldData.verticalAlignment = GridData.CENTER;
		fieldData.horizontalAlignment = GridData.BEGINNING;
		fieldData.widthHint = FIELD_WIDTH;
		autoDelayField.setLayoutData(fieldData);
		
		// Keeps the delay label and field enabled exactly while the box is ticked.
		autoActivated.addSelectionListener(new SelectionListener() {
			public void widgetSelected (SelectionEvent ev) {
				if (autoActivated.getSelection()) {
					autoDelayLabel.setEnabled(true);
					autoDelayField.setEnabled(true);
				}
				else {
					autoDelayLabel.setEnabled(false);
					autoDelayField.setEnabled(false);
				}
			}
			public void widgetDefaultSelected (SelectionEvent ev) {
				
			}
		});

		// The initial enabled state is set here directly, because setSelection does not fire the
		// selection listener.
		boolean autoSelected = store.getBoolean("CobolEditorPreferencePage.auto_enabled"); //$NON-NLS-1$
		autoActivated.setSelection(autoSelected);
		if (autoSelected) {
			autoDelayLabel.setEnabled(true);
			autoDelayField.setEnabled(true);
		}
		else {
			autoDelayLabel.setEnabled(false);
			autoDelayField.setEnabled(false);
		}
		
		// Clears the references when the panel is disposed, which makes performApply return early.
		mainPanel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent ev) {
				dispose();
			}
		});
		
		return mainPanel;
	}
}
