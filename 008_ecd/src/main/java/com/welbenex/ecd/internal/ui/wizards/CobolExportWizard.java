/*
 * Export wizard whose two pages fill one shared ArchivePackage; on finish it builds the archive,
 * optionally deploys it to the cloud and saves the run settings. init must run before addPages,
 * because it creates the ArchivePackage and fixes the initial selection that the pages receive.
 * performFinish runs ArchiveExportOperation and stops if it fails. Only when the package's
 * cloudDeploy flag is set does it then run CloudDeployOperation. It then stores the run
 * configuration under a key derived from it and calls finish on each page that implements
 * ICobolResourceWizardPage.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.internal.ui.util.ExceptionHandler;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;

public class CobolExportWizard extends Wizard implements IExportWizard {
	private static final String PGM = "CobolExportWizard"; //$NON-NLS-1$
	private static final String PAGE_ID = "CobolExportWizard"; //$NON-NLS-1$

	private static final String TITLE = "CobolExportWizard.title"; //$NON-NLS-1$
	private static final String ARCHIVE_EXPORT_ERROR_TITLE = "CobolExportWizard.archive_export_error.title"; //$NON-NLS-1$
	private static final String ARCHIVE_EXPORT_ERROR_MSG = "CobolExportWizard.archive_export_error.msg"; //$NON-NLS-1$
	private static final String ARCHIVE_EXPORT_PROBLEMS_TITLE = "CobolExportWizard.archive_export_problems.title"; //$NON-NLS-1$
	
	
	
	/**
	 * True when the plugin settings had no CobolExportWizard section at construction;
	 * performFinish then creates that section.
	 */
	private boolean fHasNewDialogSettings;
	private IStructuredSelection initialSelection;

	private ArchivePackage fArchivePackage;

	/*
	 * Constructor for CobolExportWizard.
	 */
	public CobolExportWizard() {
		if (CobolCore.debugMode)
			CobolCore.debug(PGM+ ".CobolExportWizard() constructor: ");

		IDialogSettings workbenchSettings = CobolPlugin.getDefault().getDialogSettings();
		IDialogSettings wizardSettings = workbenchSettings.getSection("CobolExportWizard"); //$NON-NLS-1$
		// Dialog settings are attached only when the section already exists; otherwise they stay
		// unset until performFinish.
		if (wizardSettings == null){
			fHasNewDialogSettings = true;
		}else{
			fHasNewDialogSettings = false;
			this.setDialogSettings(wizardSettings);
		}
	}

	/*
	 * @see Wizard#addPages
	 */
	public void addPages() {
		super.addPages();

		addPage(new WizardCobolResourceExportPage1(fArchivePackage,initialSelection));
		addPage(new WizardCobolResourceExportPage2(fArchivePackage));
	}

	/**
	 * Initializes this creation wizard using the passed workbench and object selection.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		if (CobolCore.debugMode)
			CobolCore.debug(PGM+ ".init(IWorkbench workbench,IStructuredSelection currentSelection): ");
	    initialSelection = selection; 

	    // For an empty selection, the input of the active editor is used instead, so the first
	    // page starts from the file being edited.
	    if (selection.isEmpty())
	    {
	      IWorkbenchPage activePage = CobolPlugin.getActivePage();
	      if (activePage != null)
	      {
	        // getActiveEditor returns null when no editor is active; the resulting exception is
	        // swallowed and the original empty selection kept.
	        try
	        {
	          IEditorInput input = activePage.getActiveEditor().
	          getEditorInput();
	        
	          if (input != null)
	          {
	          	this.initialSelection = new StructuredSelection(input);
	          }
	        }
	        catch (Exception nullException)
	        {
	          // do nothing!
	        }
	      }
	    }	    
		
		setWindowTitle(CobolPlugin.getResourceString(TITLE));
		setDefaultPageImageDescriptor(CobolPluginImages.DESC_EXPORT_WIZ);
		// A new package is created on each init; both pages and both operations share this one
		// object.
		fArchivePackage = new ArchivePackage();
		// Needed so the container shows a progress monitor for the forked export and deploy runs.
		setNeedsProgressMonitor(true);
	}

	/**
	 * Method performFinish.
	 * @return boolean
	 */
	public boolean performFinish() {
		if (CobolCore.debugMode)
			CobolCore.debug(PGM+ ".performFinish(): ");
	    ArchiveExportOperation operation = new ArchiveExportOperation(fArchivePackage,getShell()); 

	    // A failed or cancelled export returns before any deployment, leaving the wizard open.
	    if (!executeExportOperation(operation))
	    	return false;
	    
	    
	    if (fArchivePackage.cloudDeploy) {
	    	CloudDeployOperation deployOperation = new CloudDeployOperation(fArchivePackage);
	    	if (!executeDeployOperation(deployOperation))
	    		return false;
	    }

		//save run Preferences for the next time
		IDialogSettings settings = getDialogSettings(); 
	    if (settings != null) {
	    	// The run configuration is split at ':' and the first part forms the key, e.g.
	    	// "batch:MAIN" is stored under "batch_expWzd"; a value without a colon uses the whole
	    	// string.
	    	String[] type_name=fArchivePackage.getRunConfig().split(":");
		    settings.put(type_name[0]+"_expWzd", fArchivePackage.getRunConfig()); //$NON-NLS-1$
   	    }
	    
	    // On first use, this creates the section and attaches it, so the constructor finds it on
	    // later runs.
	    if(fHasNewDialogSettings){
	    	IDialogSettings workbenchSettings = CobolPlugin.getDefault().getDialogSettings();
	    	workbenchSettings.getSection("CobolExportWizard"); //$NON-NLS-1$
	    	IDialogSettings wizardSettings = workbenchSettings.addNewSection("CobolExportWizard"); //$NON-NLS-1$
	    	this.setDialogSettings(wizardSettings);
	    } 
	    
		IWizardPage[] pages = getPages();
		// Only pages that implement ICobolResourceWizardPage get a finish call.
		for (int i = 0; i < getPageCount(); i++) {
			IWizardPage page = pages[i];
			if(page instanceof ICobolResourceWizardPage){
				((ICobolResourceWizardPage)page).finish();
			}
		}

	    
	    return true;
	}
	
	protected boolean executeDeployOperation(CloudDeployOperation operation){
        
		try {
	        // Forked and cancellable, so the deployment runs outside the UI thread.
	        getContainer().run(true, true, operation);
	      }
	      catch (InterruptedException exception) {
	    	//cancelled by user
	        return false;
	      } catch(InvocationTargetException exception){
	        // An InvocationTargetException without a target falls through and counts as success.
	        if(exception.getTargetException() != null){
	          ExceptionHandler.handleException( exception, getShell(), "Cloud Deploy Operation", "Cloud Deploy Error");
	          return false;
	        }
	      }
	      return true;
	}
	
	/**
	 * Runs the export operation and reports its problems.
	 * @param operation the export operation to run
	 */
	protected boolean executeExportOperation(ArchiveExportOperation operation){
		if (CobolCore.debugMode)
			CobolCore.debug(PGM+ ".executeExportOperation(ArchiveExportOperation op): ");
        
		try {
	        // Forked and cancellable; a cancel returns false without a dialog.
	        getContainer().run(true, true, operation);
	      }
	      catch (InterruptedException exception) {
	    	//cancelled by user
	        return false;
	      } catch(InvocationTargetException exception){
	        if(exception.getTargetException() != null){
	          ExceptionHandler.handleException( exception, getShell(), CobolPlugin.getResourceString(ARCHIVE_EXPORT_ERROR_TITLE), CobolPlugin.getResourceString(ARCHIVE_EXPORT_ERROR_MSG));
	          return false;
	        }
	      }
	    // After a clean run, the status collected by the operation decides. Any non-OK status is
	    // shown, but only ERROR severity makes finish fail; a warning lets it go on.
	    IStatus status = operation.getStatus();
	    if (!status.isOK()) {
	      ErrorDialog.openError(getShell(), CobolPlugin.getResourceString(ARCHIVE_EXPORT_PROBLEMS_TITLE),null,status);
	      return !status.matches(IStatus.ERROR);
	    }

	      return true;
	}
}
