/*
 * Property page for the execution options of a project or resource, following the same pattern as
 * the compiler options page but without a build step. createContents shows a closed-project
 * notice, a non-COBOL notice or the controls of a PERCobolExecutionProperties helper, and only the
 * last case leaves execProperties non-null. OK and Apply bind the helper again to the current
 * element and run its save runnable as a workspace operation under a progress dialog. Restore
 * Defaults is passed on to the helper.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.core.ICobolProject;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.dialogs.IStatusChangeListener;
import com.welbenex.ecd.internal.ui.dialogs.StatusTool;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.dialogs.PropertyPage;

public class PERCobolExecutionOptionsPropertyPage extends PropertyPage
	implements IStatusChangeListener
{
	private static final String PREFIX = "PERCobolExecutionOptionsPropertyPage";
	private static final String PROJECT_CLOSED = PREFIX + ".project_closed";
	private static final String PROJECT_NOT_COBOL = PREFIX + ".project_not_cobol";
	private static final String PROJECT_ERROR = PREFIX + ".project_error";

	/**
	 * Null whenever a notice layout was built, which limits performDefaults to the superclass step
	 * and makes performOk return true without saving.
	 */
	private PERCobolExecutionProperties execProperties;
	
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);	
		composite.setLayout(new FillLayout());
		IProject project = getProject();
		// The open check comes before the nature check, so a closed project never reaches
		// hasNature.
		if (!project.isOpen())
			createForClosedProject(composite);
		else if (!isCobolProject(project))
			createWithoutCobol(composite);
		else
			createWithCobol(composite);
		return composite;
	}

	private void createForClosedProject(Composite parent) {
		Label label = new Label(parent, SWT.LEFT);
		label.setText(CobolPlugin.getResourceString(PROJECT_CLOSED));
		label.setFont(parent.getFont());
		// A notice has nothing to save or validate, so the helper is dropped and the page is
		// marked valid.
		execProperties = null;
		setValid(true);
	}

	private void createWithCobol(Composite parent) {
		execProperties = new PERCobolExecutionProperties(this, false);
		// The helper is bound to the project and the selected resource, which is null for a
		// non-resource element, before its controls are created.
		execProperties.init(getProject(), getResource(), false);
		execProperties.createControl(parent);
	}

	private void createWithoutCobol(Composite parent) {
		Label label = new Label(parent, SWT.LEFT);
		label.setText(CobolPlugin.getResourceString(PROJECT_NOT_COBOL));
		label.setFont(parent.getFont());
		execProperties = null;
		setValid(true);
	}

	private IResource getResource() {
		IAdaptable adaptable = getElement();
		if (adaptable instanceof IResource)
			return (IResource) adaptable;
		else
			return null;
	}
	
	private IProject getProject() {
		IAdaptable adaptable = getElement();

		if (adaptable instanceof IProject)
			return (IProject) adaptable;
		else if (adaptable instanceof ICobolProject)
			return ((ICobolProject) adaptable).getProject();
		else if (adaptable instanceof IResource)
			return ((IResource) adaptable).getProject();
		else
			return null;
	}

	private boolean isCobolProject(IProject project) {
		try {
			return project.hasNature("com.welbenex.ecd.core.cobolnature");
		}
		catch (CoreException e) {
			// A failed nature lookup is shown to the user and then treated as a non-COBOL project.
			ErrorDialog.openError(getControl().getShell(),
				CobolPlugin.getResourceString(PROJECT_ERROR), null,
					e.getStatus());
			return false;
		}
	}

	protected void performDefaults() {
		super.performDefaults();
		if (execProperties != null)
			execProperties.performDefaults();
	}

	public void performApply() {
		// Apply uses the same save path as OK.
		performOk();
	}

	public boolean performOk() {
		if (execProperties != null) {
			// The helper is bound again so the runnable saves for the element this page was opened
			// on.
			execProperties.init(getProject(), getResource(), false);
			IRunnableWithProgress runnable = execProperties.getRunnable();
			WorkspaceModifyDelegatingOperation projectOperation =
				new WorkspaceModifyDelegatingOperation(runnable);
			Shell shell = getControl().getShell();
			try {
				ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
				// Unlike the compiler page, the save runs forked (first argument true) off the UI
				// thread and can be cancelled; the wrapping operation batches its workspace
				// changes.
				dialog.run(true, true, projectOperation);
			}
			catch (InvocationTargetException e) {
				MessageDialog.openError(shell,
					CobolPlugin.getResourceString(PROJECT_ERROR), e.getMessage());
				// An error or a cancel returns false so the dialog stays open; only an error shows
				// a message.
				return false;
			}
			catch (InterruptedException ignoreForNow) {
				return false;
			}		
		}
		return true;
	}

	public void statusChanged(IStatus status) {
		// An ERROR status from the helper makes the page invalid; other severities keep it valid
		// and are only shown on the status line.
		setValid(!status.matches(IStatus.ERROR));
		StatusTool.applyToStatusLine(this, status);
	}
}
