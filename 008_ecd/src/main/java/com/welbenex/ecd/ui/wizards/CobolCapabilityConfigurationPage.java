/*
 * Wizard page for configuring COBOL settings on a project; it hands the form and all folder paths
 * to a CobolProjectProperties instance. Status changes from that form are forwarded to the page
 * through updateStatus, and each time the page is shown the properties are reinitialised from the
 * project. getRunnable supplies the finishing work: it creates and opens the project if needed,
 * then runs the properties' own runnable.
 */
package com.welbenex.ecd.ui.wizards;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.ICobolProject;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.dialogs.IStatusChangeListener;
import com.welbenex.ecd.internal.ui.preferences.CobolProjectProperties;
import com.welbenex.ecd.internal.ui.wizards.NewElementWizardPage;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Composite;

public class CobolCapabilityConfigurationPage extends NewElementWizardPage {

	private final static String PAGE_NAME = "CreateProjectWizardPage";   //$NON-NLS-1$

	/**
	 * Resource key for the progress task name shown while the runnable from getRunnable executes.
	 */
	private final static String OP_DESC = PAGE_NAME + ".op_desc"; //$NON-NLS-1$

	private CobolProjectProperties cobolProjectProperties;

	private IProject project;

	/**
	 * Create a new <code>CobolCapabilityConfigurationPage</code>.
	 */
	public CobolCapabilityConfigurationPage(IProject project) {
		super(PAGE_NAME);
		this.project = project;
		this.setTitle(CobolPlugin.getResourceString(PAGE_NAME + ".title")); //$NON-NLS-1$
		this.setDescription(CobolPlugin.getResourceString(PAGE_NAME + ".description")); //$NON-NLS-1$
		// create and configure the page
		IStatusChangeListener listener = new IStatusChangeListener() {
			@Override
			public void statusChanged(IStatus status) {
				updateStatus(status);
			}
		};
		// The listener is created first so every status change from the form reaches this page's
		// updateStatus.
		cobolProjectProperties = new CobolProjectProperties(listener, true);
	}

	public void createControl(Composite parent) {
		// The properties object builds the whole form, and the page only adopts its root control.
		this.setControl(cobolProjectProperties.createControl(parent));
	}

	/**
	 * Returns the created ICobolProject
	 *
	 * @return Created cobol project
	 */
	public ICobolProject getNewCobolProject() {
		return CobolCore.create(this.getProjectHandle());
	}

	/**
	 * Returns the currently configured project handle. Convenience method.
	 *
	 * @return the currently configured project handle
	 */
	protected IProject getProjectHandle() {
		return this.project;
	}

	@Override
	public IRunnableWithProgress getRunnable() {
		return new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				if (monitor == null) {
					// a null progress monitor must be supported
					monitor = new NullProgressMonitor();
				}
				// Ten work units in total: one each for creating and opening the project when
				// those steps run, with the rest going to the properties runnable. A new project
				// therefore gives 1 + 1 + 8, and an existing open one gives all 10.
				monitor.beginTask(CobolPlugin.getResourceString(OP_DESC), 10);
				int remainingWork = 10;
				IWorkspace wsroot = ResourcesPlugin.getWorkspace();
				IProject projectHandle = getProjectHandle();
				try {
					if (!projectHandle.exists()) {
						IProjectDescription description = wsroot.newProjectDescription(projectHandle.getName());
						IPath locationPath = URIUtil.toPath(projectHandle.getLocationURI());
						// If it is under the root use the default location
						if (Platform.getLocation().equals(locationPath)) {
							locationPath = null;
						}
						description.setLocation(locationPath);
						projectHandle.create(description, new SubProgressMonitor(monitor, 1));
						remainingWork--;
					}
					if (!projectHandle.isOpen()) {
						projectHandle.open(new SubProgressMonitor(monitor, 1));
						remainingWork--;
					}
				} catch (CoreException e) {
					// IRunnableWithProgress allows only InvocationTargetException and
					// InterruptedException, so resource errors are wrapped.
					throw new InvocationTargetException(e);
				}
				// Runs only after the create and open steps, so the properties runnable works on
				// an existing, open project.
				cobolProjectProperties.getRunnable().run(new SubProgressMonitor(monitor, remainingWork));
				monitor.done();
			}
		};
	}

	@Override
	public void setVisible(boolean visible) {

		if (visible) {
			// Reloads the form from the project each time the page becomes visible, before the
			// superclass shows it.
			cobolProjectProperties.init(this.getProjectHandle(), false);
		}
		super.setVisible(visible);
	}

	public IPath[] getFolderClasspathEntries() {
		IProject projectHandle = this.getProjectHandle();
		// Reinitialises from the project first, then returns the Java source, build intermediate
		// and resources folders in that order.
		cobolProjectProperties.init(projectHandle, false);
		IPath java = getJavaSourceFolderPath();
		IPath output = getBuildIntermediateFolderPath();
		IPath resources = getResourcesFolderPath();

		return new IPath[] { java, output, resources };
	}

	/**
	 * @return the path to the latest page changes Java source folder
	 */
	public IPath getJavaSourceFolderPath() {
		return cobolProjectProperties.getJavaSourceFolderPath();
	}

	/**
	 * @return the path to the latest page changes Cobol source folder
	 */
	public IPath getCobolSourceFolderPath() {
		return cobolProjectProperties.getCobolSourceFolderPath();
	}

	public IPath getBuildIntermediateFolderPath(){
		return cobolProjectProperties.getBuildIntermediateFolderPath();
	}

	public IPath getCopylibFolderPath() {
		return cobolProjectProperties.getCopylibFolderPath();
	}

	/**
	 * @return the path to the latest page changes resource folder
	 */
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
