/*
 * Extends the JDT arguments tab so that the default working directory is the working-directory
 * folder of the launch's project, when that project has the COBOL nature. setDefaults first stores
 * the project name from the configuration and then writes the working-directory attribute.
 * getDefaultWorkingDir resolves that stored name through getCurrentProject, so the name must be
 * stored before it is called.
 */
package com.welbenex.ecd.internal.debug.ui.launcher;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

public class JavaArgumentsTab extends org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab
{

	/**
	 * Empty until setDefaults runs, so getDefaultWorkingDir returns null before then.
	 */
	private String projectName = "";

	public JavaArgumentsTab()
	{
		super();
	}

	protected String getDefaultWorkingDir()
	{
		IProject project = getCurrentProject();
		try
		{
			// Returns null when there is no project or it lacks the nature; a CoreException from
			// these calls is logged and also gives null.
			if (project == null || !project.hasNature("com.welbenex.ecd.core.cobolnature"))
			{
				return null;
			}
			IResource workdirMember = getWorkspaceRoot().findMember(
					CobolCore.getWorkingDirFolder(project));
			// the working directory folder may not exist in the workspace
			if (workdirMember == null)
			{
				return null;
			}
			// The path is workspace-relative, so "/proj/work" becomes "proj/work".
			String workdir = workdirMember.getFullPath()
					.makeRelative().toString();
			if (workdir == null)
			{
				return null;
			}
			return workdir;
		}
		catch (CoreException e)
		{
			CDIDebugUIPlugin.log(e);
			return null;
		}
	}

	private IProject getCurrentProject()
	{
		IProject project;
		if (projectName == null || projectName.length() < 1)
		{
			project = null;
		}
		else
		{
			try
			{
				project = getWorkspaceRoot().getProject(projectName);
			}
			catch (Exception e)
			{
				project = null;
			}
		}
		return project;
	}

	private IWorkspaceRoot getWorkspaceRoot()
	{
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config)
	{
		super.setDefaults(config);
		try
		{
			// The name must be stored first, because getDefaultWorkingDir reads it through
			// getCurrentProject.
			projectName = config.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
			// A null default directory is written as is, which removes the attribute from the
			// working copy.
			config.setAttribute(
					IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY,
					getDefaultWorkingDir());

		}
		catch (CoreException e)
		{
			CDIDebugUIPlugin.log(e);
		}
	}
}
