/*
 * Builds a launch-configuration tab whose content is a PERCobolExecutionProperties panel, rebuilt
 * inside a fixed outer container each time a configuration is loaded. The panel is created with
 * this tab as its IStatusChangeListener, and the status it reports decides whether the tab is
 * valid. On apply, the panel is pointed at the working copy and its runnable writes the settings.
 * Defaults come from the named project's settings when there is one, otherwise from the panel's
 * own defaults.
 */
package com.welbenex.ecd.internal.debug.ui.launcher;

import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.debug.ui.CobolDebugImages;
import com.welbenex.ecd.internal.ui.dialogs.IStatusChangeListener;
import com.welbenex.ecd.internal.ui.preferences.PERCobolExecutionProperties;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CobolRuntimePropertiesTab extends AbstractLaunchConfigurationTab implements IStatusChangeListener
{

	private static final String PREFIX = "CobolRuntimePropertiesTab";
	private static final String NAME = PREFIX + ".name";

	/**
	 * Last status pushed through statusChanged; it stays null until the first report, and isValid
	 * treats null as valid.
	 */
	private IStatus status;
	private PERCobolExecutionProperties execProperties;
	private Composite mainParent;
	private Composite mainComponent;
	private Image fImage;

	public CobolRuntimePropertiesTab()
	{

	}

	@Override
	public void createControl(Composite parent)
	{
		mainParent = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		mainParent.setLayout(layout);
		setControl(mainParent);
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration)
	{
		// createControl must run first, since the rebuilt panel is parented to mainParent;
		// disposing the old inner composite keeps exactly one panel in the container.
		if (mainComponent != null && !mainComponent.isDisposed())
		{
			try
			{
				mainComponent.dispose();
			}
			catch (Exception e)
			{
			}
		}
		mainComponent = new Composite(mainParent, SWT.NONE);
		GridLayout layout = new GridLayout();
		mainComponent.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true,true);
		mainComponent.setLayoutData(data);
		// The tab is passed in as the status listener, so statusChanged feeds the status that
		// isValid checks.
		execProperties = new PERCobolExecutionProperties(this, false);
		execProperties.init(configuration, false);
		Control mainPanel = execProperties.createControl(mainComponent);
		mainPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The new child was added after the container was laid out, so it must be laid out again
		// to get a size.
		mainParent.layout();
	}

	@Override
	public boolean isValid(ILaunchConfiguration launchConfig)
	{
		// Messages are cleared first so an earlier error does not linger once the status is no
		// longer an error.
		setErrorMessage(null);
		setMessage(null);
		if (status == null)
		{
			return true;
		}
		// Only an error severity fails; warnings and info still count as valid.
		boolean isValid = !status.matches(IStatus.ERROR);
		if (!isValid)
		{
			String message = status.getMessage();
			setErrorMessage(message);
			return false;
		}
		return true;
	}

	@Override
	public void statusChanged(IStatus status)
	{
		this.status = status;
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy config)
	{
		// execProperties stays null until initializeFrom or setDefaults has run, and then nothing
		// is written.
		if (execProperties != null)
		{
			execProperties.init(config, false);
			IRunnableWithProgress runnable = execProperties.getRunnable();
			try
			{
				// The runnable runs on the calling thread with a no-op monitor; a failure is
				// logged and an interruption silently ends the apply.
				runnable.run(new NullProgressMonitor());
			}
			catch (InvocationTargetException e)
			{
				// unexpected
				CDIDebugUIPlugin.log(e);
			}
			catch (InterruptedException e)
			{
				// do nothing
			}
		}
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config)
	{
		// setDefaults can run before initializeFrom, so the properties object is created here
		// without any UI.
		if (execProperties == null)
		{
			execProperties = new PERCobolExecutionProperties(this, false);

		}
		String projectName = null;
		try
		{
			projectName = config.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
		}
		catch (CoreException e)
		{
		}
		IProject project = null;
		// A CoreException above leaves projectName null, and a blank name falls through to the
		// defaults branch below.
		if (projectName != null && projectName.trim().length() > 0)
		{
			try
			{
				project = (ResourcesPlugin.getWorkspace().getRoot())
						.getProject(projectName);
			}
			catch (Exception e)
			{
			}
		}
		// With a project, its settings are copied into the configuration; otherwise the panel's
		// defaults are applied.
		if (project != null)
		{
			execProperties.copySettings(project, config);
			execProperties.init(config, false);
		}
		else
		{
			execProperties.init(config, false);
			execProperties.performDefaults();
		}
	}

	@Override
	public void dispose()
	{
		if (fImage != null)
		{
			fImage.dispose();
		}
	}

	@Override
	public String getName()
	{
		return LauncherMessages.getString(NAME);

	}

	@Override
	public Image getImage()
	{
		if (fImage == null)
		{
			// Created once on first request and reused until dispose releases it.
			fImage = CobolDebugImages.DESC_RUNTIME_SETTINGS.createImage();
		}
		return fImage;
	}

}
