/*
 * Property page that stores two free-text strings, program arguments and VM arguments, as
 * persistent properties on a resource: on the element itself when it is a resource, otherwise on
 * its project. Closed or non-COBOL projects get a notice instead of the fields, and then both Text
 * fields stay null and OK saves nothing. The public static getters read the stored values without
 * needing a page. Each getter returns null when nothing is stored, the resource is null or the
 * read fails.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.core.ICobolProject;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.dialogs.IStatusChangeListener;
import com.welbenex.ecd.internal.ui.dialogs.StatusTool;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

public class PERCobolExecutionArgumentsPropertyPage extends PropertyPage
	implements IStatusChangeListener
{

	private static final String PREFIX = "PERCobolExecutionArgumentsPropertyPage";
	private static final String PROJECT_CLOSED = PREFIX + ".project_closed";
	private static final String PROJECT_NOT_COBOL = PREFIX + ".project_not_cobol";
	private static final String PROJECT_ERROR = PREFIX + ".project_error";
	private static final String VM_ARGS_LABEL = PREFIX + ".vm_args_label";
	private static final String VM_ARGS_TOOLTIP = PREFIX + ".vm_args_tooltip";
	private static final String PGM_ARGS_LABEL = PREFIX + ".pgm_args_label";
	private static final String PGM_ARGS_TOOLTIP = PREFIX + ".pgm_args_tooltip";

	/**
	 * Local names of the two persistent properties; both are qualified with the
	 * com.welbenex.ecd.core namespace on every read and write.
	 */
	private static final String PROPERTY_EXEC_ARGS_VM = "elastic_cobol_exec_setting.vmArgs";

	private static final String PROPERTY_EXEC_ARGS_PGM = "elastic_cobol_exec_setting.pgmArgs";

	/**
	 * Only createWithCobol sets these; on the notice layouts they stay null, and performOk relies
	 * on that to skip saving.
	 */
	private Text fVMArgs;
	private Text fProgramArgs;

	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FillLayout());

		// The open check comes first, so hasNature is only asked of an open project.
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
		setValid(true);
	}

	private void createWithoutCobol(Composite parent) {
		Label label = new Label(parent, SWT.LEFT);
		label.setText(CobolPlugin.getResourceString(PROJECT_NOT_COBOL));
		label.setFont(parent.getFont());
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
			// A failed nature lookup is reported and then handled as a non-COBOL project.
			ErrorDialog.openError(getControl().getShell(),
				CobolPlugin.getResourceString(PROJECT_ERROR), null,
				e.getStatus());
			return false;
		}
	}

	public void statusChanged(IStatus status) {
		setValid(!status.matches(IStatus.ERROR));
		StatusTool.applyToStatusLine(this, status);
	}
	
	private void createWithCobol(Composite parent) {
		// The page has no Restore Defaults or Apply buttons, so values are saved only through OK.
		noDefaultAndApplyButton();

		Composite control= new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout());
		
		Label label = new Label(control, SWT.NONE);
		label.setLayoutData(new GridData());
		label.setText(CobolPlugin.getResourceString(PGM_ARGS_LABEL) + ":");
		fProgramArgs = new Text(control, SWT.BORDER);
		fProgramArgs.setToolTipText(CobolPlugin.getResourceString(PGM_ARGS_TOOLTIP));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Sets a preferred width of 60 average characters; FILL_HORIZONTAL still lets the field
		// grow with the dialog.
		gd.widthHint = convertWidthInCharsToPixels(60);
		fProgramArgs.setLayoutData(gd);
		String initArgs = getProgramArguments(getTargetResource());
		// A resource with no stored value gives null, which is shown as an empty field.
		if (initArgs == null) initArgs = "";
		fProgramArgs.setText(initArgs);

		Label label1 = new Label(control, SWT.NONE);
		label1.setLayoutData(new GridData());
		label1.setText(CobolPlugin.getResourceString(VM_ARGS_LABEL) + ":");
		fVMArgs = new Text(control, SWT.BORDER);
		fVMArgs.setToolTipText(CobolPlugin.getResourceString(VM_ARGS_TOOLTIP));
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		gd1.widthHint = convertWidthInCharsToPixels(60);
		fVMArgs.setLayoutData(gd1);
		String initArgs1 = getVMArguments(getTargetResource());
		if (initArgs1 == null) initArgs1 = "";
		fVMArgs.setText(initArgs1);
	}

    /**
     * Return the selected resource, or its project if none is selected
     */
    private IResource getTargetResource() {
    	// For example, when the element is a project, getResource already returns that project;
    	// for an ICobolProject element it returns null, and the project is used instead.
    	IResource res= getResource();
    	if (res== null)
    		res= getProject();
    	return res;
    }

	public boolean performOk() {
        // Both fields exist only on the COBOL layout; otherwise nothing is written, and OK still
        // succeeds.
        if ((fVMArgs != null) && (fProgramArgs != null))
        	setArguments(fVMArgs.getText(), fProgramArgs.getText());
		return true;
	}
	
	public static String getVMArguments(IResource resource) {
		// A null resource returns null before any property lookup.
		if (resource == null) return null;
		
		try {
			return resource.getPersistentProperty(new QualifiedName(
				"com.welbenex.ecd.core", PROPERTY_EXEC_ARGS_VM));
		}
		catch (CoreException ignoreForNow) {
			// A read failure is reported as null, the same as a missing value.
			return null;
		}
	}
	
	public static String getProgramArguments(IResource resource) {
		if (resource == null) return null;
		
		try {
			return resource.getPersistentProperty(new QualifiedName(
				"com.welbenex.ecd.core", PROPERTY_EXEC_ARGS_PGM));
		}
		catch (CoreException ignoreForNow) {
			return null;
		}
	}
	
	private void setArguments(String VMargs, String PGMargs) {
		IResource resource = getTargetResource();
		// With no target there is nowhere to store the values, so the call does nothing.
		if (resource == null) return;
		
		// Null is replaced by empty strings, so empty fields are stored as empty values.
		if (VMargs == null) VMargs = "";
		if (PGMargs == null) PGMargs = "";
		
		// Each property is written in its own try, so if the VM value fails it is logged and the
		// program value is still written.
		try {
			resource.setPersistentProperty(new QualifiedName(
				"com.welbenex.ecd.core", PROPERTY_EXEC_ARGS_VM), VMargs);
		}
		catch (CoreException e) {
			CobolPlugin.log(e);
		}
		
		try {
			resource.setPersistentProperty(new QualifiedName(
				"com.welbenex.ecd.core", PROPERTY_EXEC_ARGS_PGM), PGMargs);
		}
		catch (CoreException e) {
			CobolPlugin.log(e);
		}
	}
}
