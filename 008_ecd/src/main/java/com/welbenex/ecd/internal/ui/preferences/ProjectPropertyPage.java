/*
 * Builds the Properties page for a project's COBOL settings. createContents picks one of three
 * bodies: a notice for a closed project, a notice for a project without the COBOL nature, or a
 * CobolProjectProperties editor for a COBOL project. Only the last leaves cobolProjectProperties
 * non-null, and performOk uses that field to decide whether anything is saved. performOk
 * re-initializes the editor and runs its runnable as a workspace operation under a progress
 * dialog, while statusChanged keeps OK enabled unless the status is an error.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.ICobolProject;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.dialogs.IStatusChangeListener;
import com.welbenex.ecd.internal.ui.dialogs.StatusTool;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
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

public class ProjectPropertyPage extends PropertyPage implements IStatusChangeListener {

    private static final String  PGM="ProjectPropertyPage"; //$NON-NLS-1$
    private static final String  PREFIX="ProjectPropertyPage"; //$NON-NLS-1$
    /**
     * Resource keys passed to CobolPlugin.getResourceString for the two notice labels and the
     * error dialog titles.
     */
    private static final String PROJECT_CLOSED= PREFIX+".project_closed";  //$NON-NLS-1$
    private static final String PROJECT_NOT_COBOL= PREFIX+".project_not_cobol";  //$NON-NLS-1$
    private static final String PROJECT_ERROR= PREFIX+".project_error";

    /**
     * Null for closed or non-COBOL projects, so performOk skips saving and returns true.
     */
    private CobolProjectProperties cobolProjectProperties;
    /**
     * The constructor.
     */
    public ProjectPropertyPage() {
    }

    /**  {@inheritDoc}
     * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
     */
    protected Control createContents(Composite parent) {
	// Removes the Restore Defaults and Apply buttons, so changes are committed only through OK and
	// performOk.
	noDefaultAndApplyButton();

	Composite composite= new Composite(parent, SWT.NONE);
	composite.setLayout(new FillLayout());
	IProject project= getProject();
	// The open check comes first because hasNature throws CoreException for a closed project.
	if (!project.isOpen()) {
	    createForClosedProject(composite);
	} else if (!isCobolProject(project)) {
	    createWithoutCobol(composite);
	} else {
	    createWithCobol(composite);
	}
	return composite;
    }

    private void createForClosedProject(Composite   composite) {
	Label label= new Label(composite, SWT.LEFT);
	label.setText(CobolPlugin.getResourceString(PROJECT_CLOSED));
	label.setFont(composite.getFont());
	// clear element to not  call performOk
	cobolProjectProperties= null;
	// Keeps OK enabled although there is nothing to edit.
	setValid(true);
    }

    private void createWithCobol(Composite composite) {
	cobolProjectProperties= new CobolProjectProperties(this, false);
	cobolProjectProperties.createControl(composite);
	cobolProjectProperties.init(getProject(),false);
    }

    private void createWithoutCobol(Composite composite) {
	Label label= new Label(composite, SWT.LEFT);
	label.setText(CobolPlugin.getResourceString(PROJECT_NOT_COBOL));
	label.setFont(composite.getFont());
	// clear element to not  call performOk
	cobolProjectProperties= null;
	setValid(true);
    }

    /**
     * Resolves the page element, which may be a plain IProject or an ICobolProject wrapping one;
     * any other element kind gives null.
     */
    private IProject getProject() {
	IAdaptable element= getElement();
	if (element instanceof IProject) {
	    return (IProject) element;
	}
	if (element instanceof ICobolProject) {
	    return ((ICobolProject) element).getProject();
	}
	return null;
    }

    private boolean isCobolProject(IProject project) {
	try {
	    return project.hasNature("com.welbenex.ecd.core.cobolnature"); //$NON-NLS-1$
	} catch (CoreException e) {
	    // After the error dialog the method falls through to false, so the page shows the
	    // non-COBOL notice.
	    ErrorDialog.openError(getControl().getShell(), CobolPlugin.getResourceString(PROJECT_ERROR), null, e.getStatus());
	}
	return false;
    }

    /**  Save changes and update the model
     *  {@inheritDoc}
     * @see org.eclipse.jface.preference.IPreferencePage#performOk()
     */
    public boolean performOk() {

	final String procName="performOk()"; //$NON-NLS-1$
	if (CobolCore.debugMode) CobolCore.debug(PGM+"."+procName+": "); //$NON-NLS-1$ //$NON-NLS-2$

	if (cobolProjectProperties != null) {
	    // make sure we use the current page's project
	    cobolProjectProperties.init(getProject(), false);
	    IRunnableWithProgress runnable= cobolProjectProperties.getRunnable();

	    WorkspaceModifyDelegatingOperation operation= new WorkspaceModifyDelegatingOperation(runnable);
	    Shell shell= getControl().getShell();
	    try {
		// fork=true runs the operation off the UI thread and cancelable=true lets the user stop
		// it, which surfaces as InterruptedException.
		new ProgressMonitorDialog(shell).run(true, true, operation);
	    } catch (InvocationTargetException e) {
		MessageDialog.openError(shell, CobolPlugin.getResourceString(PROJECT_ERROR), e.getMessage());
		// Returning false keeps the properties dialog open so the user can retry or cancel.
		return false;
	    } catch (InterruptedException e) {
		// User pressed cancel
		return false;
	    }
	}
	return true;
    }

    /**
     * Show the user any information messages
     */
    public void statusChanged(IStatus status) {
	// Only ERROR severity disables OK; warnings and information leave the page valid.
	setValid(!status.matches(IStatus.ERROR)); // disable OK
	StatusTool.applyToStatusLine(this, status);
    }

}
