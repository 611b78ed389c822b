/*
 * Wizard that configures an existing project through one CobolCapabilityConfigurationPage. init
 * must store the project before addPages runs, because the page is built from fProject. On finish,
 * the page's runnable is wrapped in a WorkspaceModifyDelegatingOperation and run by the wizard
 * container. A failure is reported in an error dialog with a localized title and message.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.internal.ui.util.ExceptionHandler;
import com.welbenex.ecd.ui.wizards.CobolCapabilityConfigurationPage;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;

public class CobolCapabilityWizard extends Wizard {

	/**
	 * Resource-bundle keys are built from this prefix and resolved through
	 * CobolPlugin.getResourceString.
	 */
	private static final String PREFIX= "CobolCapabilityWizard" ; //$NON-NLS-1$
	private static final String TITLE= PREFIX + ".title"; //$NON-NLS-1$
	private static final String OP_ERROR_TITLE=		PREFIX + ".op_error.title"; //$NON-NLS-1$
	private static final String OP_ERROR_MSG=		PREFIX + ".op_error.message"; //$NON-NLS-1$
	
	/* The configuration page of this wizard */
	private CobolCapabilityConfigurationPage fCobolPage;

	/* The project managed by this wizard */
	private IProject fProject;

	/**
	 * Creates a wizard
	 */
	public CobolCapabilityWizard() {
		setDefaultPageImageDescriptor(CobolPluginImages.DESC_NEWCBLPRJ_WIZ);
		setDialogSettings(CobolPlugin.getDefault().getDialogSettings());
		setWindowTitle(CobolPlugin.getResourceString(TITLE));
	}
	
	/*
	 * Sets the project managed by this wizard.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection, IProject project) {		
		fProject= project;
	}

	/*
	 * @see Wizard#addPages
	 */
	public void addPages() {
		super.addPages();
		fCobolPage= new CobolCapabilityConfigurationPage(fProject);
		addPage(fCobolPage);
	}

	/*
	 * @see Wizard#performFinish
	 */
	public boolean performFinish() {
		/* Calls the runnable to configure the project */
		WorkspaceModifyDelegatingOperation runnable= 
			new WorkspaceModifyDelegatingOperation(fCobolPage.getRunnable());
		try {
			// Runs in the UI thread (fork false) and allows cancelling; a cancel arrives as
			// InterruptedException.
			getContainer().run(false, true, runnable);
		} catch (InvocationTargetException e) {
			String title= CobolPlugin.getResourceString(OP_ERROR_TITLE);
			String message= CobolPlugin.getResourceString(OP_ERROR_MSG);
			ExceptionHandler.handleException(e, getShell(), title, message);	
			// Returning false keeps the wizard open after the error dialog.
			return false;
		} catch (InterruptedException e) {
			// A cancel also keeps the wizard open, but shows no dialog.
			return false;
		}
		return true;
	}
}
