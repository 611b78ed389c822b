/*
 * Detail pane that edits the break condition of a selected CobolWatchpoint through three radio
 * buttons and a value field. createControl must run before display, because display writes into
 * the widgets it builds. display then loads the watchpoint into cwp and sets the buttons from its
 * break type, and the button and focus listeners write changes back to that same watchpoint. Type
 * 0 breaks on a write, 1 on a change of value and 2 when the value equals the text field, which is
 * enabled only for type 2.
 */
package com.welbenex.ecd.internal.debug.ui.display;

import com.welbenex.ecd.internal.debug.core.breakpoints.CobolWatchpoint;

import org.eclipse.debug.ui.IDetailPane2;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Watchpoint Details Pane for Debug View
 *
 */
public class CobolWatchpointDetailPane implements IDetailPane2 {
	
	public static final String ID = "CobolWatchpointDetailPane";
	public static final String NAME = "COBOL Watchpoint Detail Pane";
	public static final String DESCRIPTION = "Pane that displays the attributes of a COBOL Pane";
	
	Composite selectionGroup;
	/**
	 * The watchpoint from the last display call. The listeners read and write it, so a watchpoint
	 * must be displayed before any button or field is used.
	 */
	CobolWatchpoint cwp;
	Button writeBreakButton;
	Button changeBreakButton;
	Button valueBreakButton;
	Text valueText;
	Color editColor;
	Color greyColor;
	
	public void init(IWorkbenchPartSite partSite) {
		// do nothing
	}

	public Control createControl(Composite parent) {
		// Pale yellow shown while the value field has focus. This pane creates it and frees it in
		// dispose.
		editColor = new Color(parent.getDisplay(), 255, 255, 204);
		selectionGroup = new Composite(parent, SWT.NONE);
		GridLayout sellayout = new GridLayout();
		sellayout.numColumns = 2;
		selectionGroup.setLayout(sellayout);
		selectionGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
	
		writeBreakButton = new Button(selectionGroup, SWT.RADIO);
		writeBreakButton.setText("break when written to");
		writeBreakButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The watchpoint is updated only when the chosen type differs from its current
				// one.
				if (cwp.getBreakType() != 0) {
					cwp.setBreakType(0);
				}
				valueText.setEnabled(false);
			}
		});
		
		// This empty label fills the second grid column so the next radio button starts a new row.
		// Only the value button shares its row with the text field.
		new Label(selectionGroup, SWT.SINGLE);

		changeBreakButton = new Button(selectionGroup, SWT.RADIO);
		changeBreakButton.setText("break when value changes");
		changeBreakButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (cwp.getBreakType() != 1) {
					cwp.setBreakType(1);
				}
				valueText.setEnabled(false);
			}
		});
		
		new Label(selectionGroup, SWT.SINGLE);

		valueBreakButton = new Button(selectionGroup, SWT.RADIO);
		valueBreakButton.setText("break when value equals:");
		valueBreakButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (cwp.getBreakType() != 2) {
					cwp.setBreakType(2);
				}
				valueText.setEnabled(true);
				valueText.setFocus();
			}
		});
		
		valueText = new Text(selectionGroup, SWT.BORDER);
		valueText.setEnabled(false);
		valueText.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				// Saves the current background so that focusLost can restore it.
				greyColor = valueText.getBackground();
				valueText.setBackground(editColor);
			}
			@Override
			public void focusLost(FocusEvent e) {
				valueText.setBackground(greyColor);
				// The typed text is stored only when focus leaves the field and the text differs.
				// getBreakValue is compared directly, so it must not return null.
				if (!cwp.getBreakValue().equals(valueText.getText())) { // if the value has changed
					cwp.setBreakValue(valueText.getText());
				}
			}
		});
		Color bgColor = new Color(parent.getDisplay(), 255, 255, 255);
		selectionGroup.setBackground(bgColor);
		bgColor.dispose();
		
		return selectionGroup;
	}

	public void dispose() {
		// Frees editColor, the color this pane creates and keeps.
		editColor.dispose();
	}

	/**
	 * A selection that is neither a watchpoint nor empty leaves the pane as it was. An empty
	 * selection hides the pane.
	 */
	public void display(IStructuredSelection selection) {
		
		if(selection.getFirstElement() instanceof CobolWatchpoint ){
			valueText.setSize(100, 23);
			selectionGroup.setVisible(true);
			cwp = ((CobolWatchpoint) selection.getFirstElement());
			
			valueText.setText(cwp.getBreakValue());
			// A var type of "DataPointer" allows only the write break, so the other two buttons
			// are disabled.
			if (cwp.getVarType().equals("DataPointer")) {
				changeBreakButton.setEnabled(false);
				valueBreakButton.setEnabled(false);
			} else {
				changeBreakButton.setEnabled(true);
				valueBreakButton.setEnabled(true);
			}
			// Every radio is set explicitly, because setSelection on one SWT radio does not clear
			// the others. A break type outside 0 to 2 keeps the earlier selection.
			if (cwp.getBreakType() == 0) {
				writeBreakButton.setSelection(true);
				changeBreakButton.setSelection(false);
				valueBreakButton.setSelection(false);
				valueText.setEnabled(false);
			}
				
			if (cwp.getBreakType() == 1) {
				changeBreakButton.setSelection(true);
				writeBreakButton.setSelection(false);
				valueBreakButton.setSelection(false);
				valueText.setEnabled(false);
			}
				
			if (cwp.getBreakType() == 2) {
				valueBreakButton.setSelection(true);
				writeBreakButton.setSelection(false);
				changeBreakButton.setSelection(false);
				valueText.setEnabled(true);
			}
		} else if (selection.isEmpty()){
			selectionGroup.setVisible(false);
		}
	}

	/**
	 * Returns false to report that the pane took no focus.
	 */
	public boolean setFocus() {
		return false;
	}

	public String getID() {
		return ID;
	}

	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

	/**
	 * The pane offers no selection provider.
	 */
	public ISelectionProvider getSelectionProvider() {
		return null;
	}
}
