/*
 * Shows a COBOL breakpoint's settings in a dialog and writes them back on OK. createDialogArea
 * fills the controls from the breakpoint and its marker, and okPressed validates the hit count
 * before any value is written.
 */
package com.welbenex.ecd.internal.debug.ui.actions;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

/** Properties of a COBOL breakpoint: enabled, hit count, suspend policy and the COBOL condition. */
public class CobolBreakpointPropertiesDialog extends Dialog {

	private final ICobolBreakpoint breakpoint;
	private Button enabled, hitEnabled, suspendVM;
	private Text hitCount, condition;

	public CobolBreakpointPropertiesDialog(Shell shell, ICobolBreakpoint breakpoint) {
		super(shell);
		this.breakpoint = breakpoint;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("COBOL Breakpoint Properties");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite c = (Composite) super.createDialogArea(parent);
		// Two columns: the check boxes span both, while the hit count and condition each share a
		// row with their label.
		c.setLayout(new GridLayout(2, false));
		try {
			enabled = new Button(c, SWT.CHECK);
			enabled.setText("Enabled");
			enabled.setSelection(breakpoint.isEnabled());
			enabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			hitEnabled = new Button(c, SWT.CHECK);
			hitEnabled.setText("Hit count:");
			// A hit count of 0 means none, so the box is ticked only for a count above 0.
			hitEnabled.setSelection(breakpoint.getHitCount() > 0);
			hitCount = new Text(c, SWT.BORDER);
			hitCount.setText(breakpoint.getHitCount() > 0 ? String.valueOf(breakpoint.getHitCount()) : "");
			hitCount.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			suspendVM = new Button(c, SWT.CHECK);
			suspendVM.setText("Suspend the whole program (not only the thread)");
			suspendVM.setSelection(breakpoint.getSuspendPolicy() == IJavaBreakpoint.SUSPEND_VM);
			suspendVM.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			new Label(c, SWT.NONE).setText("Condition (COBOL):");
			condition = new Text(c, SWT.BORDER);
			// The condition lives as a marker attribute; a breakpoint with none shows an empty
			// field.
			condition.setText(breakpoint.getMarker().getAttribute(CDIDebugTarget.ATTR_CONDITION, ""));
			condition.setLayoutData(new GridData(400, SWT.DEFAULT));
		} catch (CoreException e) {
			CDIDebugUIPlugin.log(e);
		}
		return c;
	}

	@Override
	protected void okPressed() {
		try {
			int hits = 0;
			if (hitEnabled.getSelection()) {
				try {
					// For example "abc" fails here; focus moves to the field and the dialog stays
					// open with nothing written.
					hits = Integer.parseInt(hitCount.getText().trim());
				} catch (NumberFormatException e) {
					hitCount.setFocus();
					return;
				}
			}
			breakpoint.setEnabled(enabled.getSelection());
			// With the box unticked, hits stays 0, which clears any hit count.
			breakpoint.setHitCount(hits);
			breakpoint.setSuspendPolicy(suspendVM.getSelection() ? IJavaBreakpoint.SUSPEND_VM : IJavaBreakpoint.SUSPEND_THREAD);
			// The text is trimmed, so a condition of only spaces is stored as "".
			breakpoint.getMarker().setAttribute(CDIDebugTarget.ATTR_CONDITION, condition.getText().trim());
		} catch (CoreException e) {
			// A failed write is logged, and the dialog still closes.
			CDIDebugUIPlugin.log(e);
		}
		super.okPressed();
	}
}
