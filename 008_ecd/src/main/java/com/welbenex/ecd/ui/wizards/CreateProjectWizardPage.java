/*
 * Second page of a new-project wizard; it hosts a COBOL project-properties control and creates the
 * project named on the main creation page. The properties control reports its status through a
 * listener to updateStatus, which sets whether the page is complete and, only while the page is
 * visible, shows the status line. getRunnable creates and opens the project if needed and then
 * runs the properties control's own runnable, so settings are applied to an existing, open
 * project. The folder getters delegate to the properties control, which setVisible and
 * getFolderClasspathEntries initialise with the project handle.
 */
package com.welbenex.ecd.ui.wizards;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.ICobolProject;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.dialogs.IStatusChangeListener;
import com.welbenex.ecd.internal.ui.dialogs.StatusInfo;
import com.welbenex.ecd.internal.ui.dialogs.StatusTool;
import com.welbenex.ecd.internal.ui.preferences.CobolProjectProperties;
import com.welbenex.ecd.internal.ui.wizards.WizardNewProjectCreationPage;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

public class CreateProjectWizardPage extends WizardPage {

	private static final String PAGE_NAME= "CreateProjectWizardPage";
	private static final String OP_DESC= "CreateProjectWizardPage.op_desc";

	private IStatus fCurrStatus;

	private WizardNewProjectCreationPage fMainPage;
	private CobolProjectProperties cobolProjectProperties;

	private boolean fPageVisible;

	public CreateProjectWizardPage(IWorkspaceRoot root, WizardNewProjectCreationPage mainPage) {	
		super(PAGE_NAME);
		setTitle(CobolPlugin.getResourceString("CreateProjectWizardPage.title")); //$NON-NLS-1$
		setDescription(CobolPlugin.getResourceString("CreateProjectWizardPage.description")); //$NON-NLS-1$

		fMainPage= mainPage;
		// Every status change from the properties control goes through updateStatus, so page
		// completion always follows the latest status.
		IStatusChangeListener listener= new IStatusChangeListener() {
			public void statusChanged(IStatus status) {
				updateStatus(status);
			}
		};
		cobolProjectProperties = new CobolProjectProperties(listener, true);
		fCurrStatus= new StatusInfo();
		fPageVisible= false;
		
		} 
	
		public void createControl(Composite parent) { 
			setControl(cobolProjectProperties.createControl(parent));
	 }
	
	protected IPath getLocationPath() {
		return fMainPage.getLocationPath();
	}

	public ICobolProject getNewCobolProject() {
		return CobolCore.create(getProjectHandle());
	}
	
	protected IProject getProjectHandle() {
		return fMainPage.getProjectHandle();
	}
	
	public IRunnableWithProgress getRunnable() {
		return new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				if (monitor == null)
					monitor= new NullProgressMonitor();
				
				// The 10 work units are split: 1 each for creating and opening, and the rest for
				// the properties runnable. A new project that still has to be opened leaves 8; an
				// existing open project leaves all 10.
				monitor.beginTask(CobolPlugin.getResourceString(OP_DESC), 10);
				int work= 10;
			    IWorkspace workspace= ResourcesPlugin.getWorkspace();
			    IProject projectHandle= getProjectHandle();	    
				try {
					// create the project
					if (!projectHandle.exists()) {
						IProjectDescription description= workspace.newProjectDescription(projectHandle.getName());
						IPath locationPath= getLocationPath();						
						// support default														
						if (Platform.getLocation().equals(locationPath))
							locationPath= null;
						description.setLocation(locationPath);
						projectHandle.create(description, new SubProgressMonitor(monitor, 1));
						work--;
						}
					if (!projectHandle.isOpen()) {
						projectHandle.open(new SubProgressMonitor(monitor, 1));
						work--;
						}					
				} catch (CoreException e) {
					// Wrapped so the wizard's runnable container receives the CoreException as the
					// cause of the failure.
					throw new InvocationTargetException(e);
				} 
				// Runs only after the project exists and is open, so the properties runnable works
				// on a live project.
				cobolProjectProperties.getRunnable().run(new SubProgressMonitor(monitor, work));
				monitor.done();
			}
		};
	}
	
	
	/*
	 * @see WizardPage#setVisible
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			// Re-initialised on each show because the project handle depends on what was entered
			// on the main page.
			cobolProjectProperties.init(getProjectHandle(), false);
		}
		super.setVisible(visible);
		// Recorded after super.setVisible, so the following updateStatus writes to the status line
		// only when the page is being shown.
		fPageVisible= visible;
		updateStatus(fCurrStatus);
	}
	
	// ---- update the UI -------------------------------------------------------------------------------------------------
	
	
	private void updateStatus(IStatus status) {
		fCurrStatus= status;
		// Warnings and info still allow finishing; only an ERROR status marks the page incomplete.
		setPageComplete(!status.matches(IStatus.ERROR));
		if (fPageVisible) {
			StatusTool.applyToStatusLine(this, status);
			}
	}	
	
	public IPath[] getFolderClasspathEntries() {
			
			IProject projectHandle= getProjectHandle();
			// Re-initialises the properties from the current project handle before reading paths,
			// so values are current even if this page was never shown.
			cobolProjectProperties.init(projectHandle, false);

			IPath path= getJavaSourceFolderPath();			
			IPath path1 = getBuildIntermediateFolderPath();
			IPath path2 = getResourcesFolderPath();
			// Order is Java source folder, build intermediate folder, then resources folder.
			return new IPath[] {
			
				path, path1, path2
			};
		}
	
	public IPath getJavaSourceFolderPath() {
		return cobolProjectProperties.getJavaSourceFolderPath();
	}

	public IPath getCobolSourceFolderPath() {
		return cobolProjectProperties.getCobolSourceFolderPath();
	}

	public IPath getBuildIntermediateFolderPath() {
		return cobolProjectProperties.getBuildIntermediateFolderPath();
	}
	
	public IPath getCopylibFolderPath() {
		return cobolProjectProperties.getCopylibFolderPath();
	}
	
	public IPath getResourcesFolderPath() {
		return cobolProjectProperties.getResourcesFolderPath();
	}
	
	public IPath getListFolderPath() {
		return cobolProjectProperties.getListFolderPath();
	}
	
	public IPath getBuildOutputFolderPath() {
		return cobolProjectProperties.getBuildOutputFolderPath();
	}
	
	public IPath[] getDependenciesPath() {
		return cobolProjectProperties.getDependenciesPath();
	}

}
