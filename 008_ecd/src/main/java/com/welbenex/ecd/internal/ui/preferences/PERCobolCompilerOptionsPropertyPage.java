/*
 * Property page that edits compiler options for a project or for one resource inside it, handing
 * the controls and their storage to a PERCobolCompilerProperties helper. createContents builds one
 * of three layouts: a notice for a closed project, a notice for a project without the COBOL
 * nature, or the helper's controls. On OK or Apply, the helper is bound again to the current
 * element and its save runnable runs as a workspace operation under a progress dialog. If the
 * helper then reports a change, the user is asked whether to rebuild. The compilerProperties field
 * is null for both notice layouts, and each later action checks it before use.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.core.ICobolProject;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.dialogs.IStatusChangeListener;
import com.welbenex.ecd.internal.ui.dialogs.StatusTool;
import com.welbenex.ecd.internal.ui.util.ExceptionHandler;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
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

public class PERCobolCompilerOptionsPropertyPage extends PropertyPage
	implements IStatusChangeListener
{

	/**
	 * Prefix for keys looked up through CobolPlugin.getResourceString; each message key below is
	 * this prefix plus a dotted suffix.
	 */
	private static final String PREFIX = "PERCobolCompilerOptionsPropertyPage";
	private static final String PROJECT_CLOSED = PREFIX + ".project_closed";
	private static final String PROJECT_NOT_COBOL = PREFIX + ".project_not_cobol";
	private static final String PROJECT_ERROR = PREFIX + ".project_error";
	private static final String BUILD_ERROR_TITLE = PREFIX + ".build_error.title";
	private static final String BUILD_ERROR_MSG = PREFIX + ".build_error.msg";
	private static final String NEEDS_BUILD_TITLE = PREFIX + ".needs_build.title";
	private static final String NEEDS_FULL_BUILD_TITLE = PREFIX + ".needs_full_build.title";
	private static final String NEEDS_BUILD_MSG = PREFIX + ".needs_build.msg";
	private static final String NEEDS_FULL_BUILD_MSG = PREFIX + ".needs_full_build.msg";

	/**
	 * Helper that owns the option controls. Only createWithCobol sets it, and the two notice
	 * layouts reset it to null, which makes performDefaults and performOk skip the helper there.
	 */
	private PERCobolCompilerProperties compilerProperties;

	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FillLayout());

		// The open check comes before the nature check, so hasNature is only asked of an open
		// project.
		IProject project = getProject();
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

		compilerProperties = null;
		// A notice layout has nothing to validate, so the page is marked valid and OK can close
		// it.
		setValid(true);
	}

	private void createWithCobol(Composite parent) {
		// The helper is built with isWorkspace false and then bound to the project and the
		// selected resource before its controls exist. The resource is null when the element is
		// not itself a resource.
		compilerProperties = new PERCobolCompilerProperties(this, false);
		compilerProperties.init(getProject(), getResource(), false);
		compilerProperties.createControl(parent);
	}

	private void createWithoutCobol(Composite parent) {
		Label label = new Label(parent, SWT.LEFT);
		label.setText(CobolPlugin.getResourceString(PROJECT_NOT_COBOL));
		label.setFont(parent.getFont());

		compilerProperties = null;
		setValid(true);
	}

	/**
	 * Returns the element only when it is itself a resource. An ICobolProject element gives null
	 * here, even though getProject can still resolve it.
	 */
	private IResource getResource() {
		IAdaptable adaptable = getElement();
		if (adaptable instanceof IResource)
			return (IResource) adaptable;
		else
			return null;
	}
	
	/**
	 * Resolves the owning project. A project element is returned as is, a COBOL project goes
	 * through its own getProject, any other resource goes to its enclosing project, and anything
	 * else gives null.
	 */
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
			// A failed nature lookup is shown in an error dialog and then treated as not COBOL, so
			// the page falls back to the notice layout.
			ErrorDialog.openError(getControl().getShell(),
				CobolPlugin.getResourceString(PROJECT_ERROR), null,
				e.getStatus());
			return false;
		}
	}

	protected void performDefaults() {
		// The superclass defaults run first, then the helper resets its own controls; on the
		// notice layouts only the superclass step runs.
		super.performDefaults();
		if (compilerProperties != null)
			compilerProperties.performDefaults();
	}

	/**
	 * Apply does the same work as OK, including the save and the rebuild question.
	 */
	public void performApply() {
		performOk();
	}

	public boolean performOk() {
		if (compilerProperties != null) {
			// The helper is bound again before its runnable is fetched, so the save targets the
			// project and resource this page was opened on.
			compilerProperties.init(getProject(), getResource(), false);
			IRunnableWithProgress runnable = compilerProperties.getRunnable();
			WorkspaceModifyDelegatingOperation projectOperation =
				new WorkspaceModifyDelegatingOperation(runnable);
			Shell shell = getControl().getShell();
			try {
				ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
				// Runs in the UI thread (fork false) and can be cancelled.
				// WorkspaceModifyDelegatingOperation batches the runnable's resource changes into
				// one workspace operation.
				dialog.run(false, true, projectOperation);
			}
			catch (InvocationTargetException e) {
				MessageDialog.openError(shell,
					CobolPlugin.getResourceString(PROJECT_ERROR), e.getMessage());
				// Returning false keeps the dialog open; a cancel does the same without showing a
				// message.
				return false;
			}
			catch (InterruptedException e) {
				return false;
			}

			IResource resource = getResource();
			IProject project = getProject();

			if (compilerProperties.isChanged()) {
				// A null resource, the project itself or any project element counts as
				// project-wide and is offered a full build. For example, a page opened on a single
				// source file takes the else branch and offers doBuild(true) instead.
				if ((resource == null) || (project == resource) || (resource instanceof IProject)) {
					if (MessageDialog.openQuestion(getShell(),
						CobolPlugin.getResourceString(NEEDS_FULL_BUILD_TITLE),
						CobolPlugin.getResourceString(NEEDS_FULL_BUILD_MSG)))
					{
						doBuild(false);	// build the 'whole' project;
						// The changed flag is cleared only when the user accepts the build, so
						// declining leaves it set and the question returns on the next OK or
						// Apply.
						compilerProperties.setChanged(false);
					}
				}
				else {
					if (MessageDialog.openQuestion(getShell(),
						CobolPlugin.getResourceString(NEEDS_BUILD_TITLE),
						CobolPlugin.getResourceString(NEEDS_BUILD_MSG)))
					{
						doBuild(true);	// build the resource;
						compilerProperties.setChanged(false);
					}
				}
			}
		}
		return true;
	}

	/**
	 * With touchResource true, the selected resource is touched so it shows as modified; with
	 * false, the whole project gets a full build. Both run in the UI thread under a cancelable
	 * progress dialog.
	 */
	private void doBuild(final boolean touchResource) {
		ProgressMonitorDialog projectDialog =
			new ProgressMonitorDialog(getControl().getShell());

		IRunnableWithProgress projectOperation = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					if (touchResource) {
						getResource().touch(monitor);
					}
					else {
						getProject().build(IncrementalProjectBuilder.FULL_BUILD, monitor);
					}
				}
				catch (CoreException e) {
					CobolPlugin.log(e);
					// IRunnableWithProgress.run can only throw InvocationTargetException, so the
					// CoreException is logged and then wrapped to reach the catch below.
					throw new InvocationTargetException(e);
				}
			}
		};

		try {
			// A cancel is ignored without notice, while a failure is shown through
			// ExceptionHandler with the build error title and message.
			projectDialog.run(false, true, projectOperation);
		}
		catch (InterruptedException ignoreInterrupt) {}
		catch (InvocationTargetException e) {
			String title = CobolPlugin.getResourceString(BUILD_ERROR_TITLE);
			String message = CobolPlugin.getResourceString(BUILD_ERROR_MSG);
			ExceptionHandler.handleException(e, getShell(), title, message);
		}
	}

	public void statusChanged(IStatus status) {
		// Any ERROR status from the helper disables OK; warnings and info keep the page valid but
		// still appear on the status line.
		setValid(!status.matches(IStatus.ERROR));
		StatusTool.applyToStatusLine(this, status);
	}
}
