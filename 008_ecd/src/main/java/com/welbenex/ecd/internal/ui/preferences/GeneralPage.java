/*
 * Shows the editor text font and lets the user pick another one in a font dialog. The chosen font
 * is held in chosenFont until performApply writes it to the store under the JFace text font key.
 * getControl must run first: it builds the widgets once, loads the stored font, and returns the
 * same panel on later calls after checking the parent. performDefaults reloads the store's default
 * font into the label. Disposing the panel clears the held references, so later calls to
 * performDefaults or performApply do nothing.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;

/**
 * Class that represents the "General" preference page.
 */
public class GeneralPage {
	/**
	 * The resource keys below are built from this prefix, e.g. TEXT_FONT is
	 * "GeneralPage.text_font", and are looked up through CobolPlugin.getResourceString.
	 */
	private static final String PREF_NAME = "GeneralPage"; //$NON-NLS-1$
	public static final String TITLE = PREF_NAME + ".title"; //$NON-NLS-1$
	public static final String TEXT_FONT = PREF_NAME + ".text_font"; //$NON-NLS-1$
	public static final String CHANGE = PREF_NAME + ".change"; //$NON-NLS-1$
	/**
	 * Width hints in pixels for the three columns of the font row.
	 */
	private static final int LABEL_WIDTH = 70;
	private static final int FONT_TYPE_LABEL_WIDTH = 120;
	private static final int BUTTON_WIDTH = 70;
		
	private IPreferenceStore store;
	
	private Composite mainPanel;
	private Button changeButton;
	private Label fontTypeLabel; 
	private SelectionAdapter buttonListener;
	/**
	 * Font picked on this page but not yet stored; it stays null until getControl reads the store,
	 * and only performApply writes it back.
	 */
	private FontData chosenFont;
	
	GeneralPage(IPreferenceStore store) {
		this.store = store;
	}
	
	/**
	 * Does nothing before getControl has built the label or after disposal; otherwise it replaces
	 * the pending font with the store's default, which reaches the store only on performApply.
	 */
	void performDefaults() {
		if (fontTypeLabel == null || fontTypeLabel.isDisposed()) {
			return;
		}
		chosenFont = PreferenceConverter.getDefaultFontData(store, "org.eclipse.jface.textfont"); //$NON-NLS-1$
		if (chosenFont != null) {
			fontTypeLabel.setText(StringConverter.asString(chosenFont));
		}		
	}
	
	void performApply() {
		// A null font means the panel was never built or has been disposed, so the stored font is
		// left as it is.
		if (chosenFont != null) {
			PreferenceConverter.setValue(store, "org.eclipse.jface.textfont", chosenFont); //$NON-NLS-1$
		}
	}
	
	/**
	 * Releases resources and performs disposal
	 */
	private void dispose() {
		// Runs from the panel's dispose listener. With the label and font nulled, performDefaults
		// returns at its first check and performApply writes nothing.
		store = null;
		mainPanel = null;
		fontTypeLabel = null;
		chosenFont = null;
	}
	
	/**
	 * Checks that the specified control is the child of the given parent
	 * 
	 * @param control The control to check
	 * @param parent The parent control to check
	 */
	protected void checkParent(Control control, Composite parent) {
		// Fails with an assertion error when the cached panel was created under a different parent
		// than the one now passed in.
		Assert.isTrue((control.getParent() == parent), "Different parents"); //$NON-NLS-1$
	}

	/**
	 * Creates the "General" preference page
	 * 
	 * @param parent The parent control
	 * @return The created control
	 */
	Control getControl(Composite parent) {
		// Later calls return the same panel, so the widgets and the pending font are set up only
		// once.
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
		
		// Editor panel
		Composite panel = new Composite(mainPanel, SWT.NONE);
		GridLayout panelLayout = new GridLayout();
		// Three columns: the caption, the current font description and the Change button.
		panelLayout.numColumns = 3;
		panelLayout.marginWidth = 0;
		panelLayout.marginHeight = 0;
		panelLayout.horizontalSpacing = 20;
		panel.setLayout(panelLayout);
		
		Label textFont = new Label(panel, SWT.LEFT);
		textFont.setText(CobolPlugin.getResourceString(TEXT_FONT) + ":"); //$NON-NLS-1$
		GridData labelData = new GridData();
		labelData.grabExcessVerticalSpace = true;
		labelData.verticalAlignment = GridData.CENTER;
		labelData.horizontalAlignment = GridData.BEGINNING;
		labelData.widthHint = LABEL_WIDTH;
		textFont.setLayoutData(labelData);

		fontTypeLabel = new Label(panel, SWT.LEFT);
		GridData fontLabelData = new GridData();
		fontLabelData.grabExcessVerticalSpace = true;
		fontLabelData.grabExcessHorizontalSpace = true;
		fontLabelData.verticalAlignment = GridData.CENTER;
		fontLabelData.horizontalAlignment = GridData.FILL;
		fontLabelData.widthHint = FONT_TYPE_LABEL_WIDTH;
		fontTypeLabel.setLayoutData(fontLabelData);
				
		changeButton = new Button(panel, SWT.PUSH);
		changeButton.setText(CobolPlugin.getResourceString(CHANGE) + "..."); //$NON-NLS-1$
		GridData buttonData = new GridData();
		buttonData.grabExcessVerticalSpace = true;
		buttonData.verticalAlignment = GridData.CENTER;
		buttonData.horizontalAlignment = GridData.END;
		buttonData.widthHint = BUTTON_WIDTH;		
		changeButton.setLayoutData(buttonData);
	
		
		GridData layoutData = new GridData();
		layoutData.verticalAlignment = GridData.CENTER;
		layoutData.horizontalAlignment = GridData.FILL;
		panel.setLayoutData(layoutData);
		
		// Initialize with the stored text font
		chosenFont = PreferenceConverter.getFontData(store, "org.eclipse.jface.textfont"); //$NON-NLS-1$
		if (chosenFont != null) {
			fontTypeLabel.setText(StringConverter.asString(chosenFont));
		}
		
		buttonListener = new SelectionAdapter() {
			public void widgetSelected (SelectionEvent ev) {
				if (ev == null) {
					return;
				}
				FontDialog fontDlg = new FontDialog(changeButton.getShell());
				// The dialog opens on the pending font; open returns null when it is cancelled,
				// which leaves the font and label unchanged.
				fontDlg.setFontList(new FontData[] {chosenFont});
				FontData newFont = fontDlg.open();
				// Picking the same font again skips the label update.
				if (newFont != null && !newFont.equals(chosenFont)) {
					chosenFont = newFont;
					fontTypeLabel.setText(StringConverter.asString(chosenFont));
				}
			}
		};
		changeButton.addSelectionListener(buttonListener);
		// Detaches the selection listener when the button is disposed; nulling both fields makes a
		// second call do nothing.
		changeButton.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent ev) {
				if (buttonListener != null && changeButton != null && !changeButton.isDisposed()) {
					changeButton.removeSelectionListener(buttonListener);
					buttonListener = null;
					changeButton = null;
				}
			}				
		});
		
		mainPanel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent ev) {
				dispose();
			}
		});
		
		return mainPanel;
	}
}
