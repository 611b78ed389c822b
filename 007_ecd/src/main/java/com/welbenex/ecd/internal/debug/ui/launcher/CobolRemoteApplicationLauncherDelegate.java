package com.welbenex.ecd.internal.debug.ui.launcher;

import com.welbenex.ecd.debug.ui.CobolSourceLookupDirector;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputer;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMConnector;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * Connects to a remote VM and, in debug mode, wraps the Java debug target
 * in a Cobol debug target.
 */
public class CobolRemoteApplicationLauncherDelegate extends AbstractJavaLaunchConfigurationDelegate {

	private static final String PREFIX= "CobolRemoteApplicationLauncherDelegate";
	private static final String NO_PROJECT_SPECIFIED= PREFIX + ".no_project_specified";
	private static final String INVALID_PROJECT_SPECIFIED= PREFIX + ".invalid_project_specified";
	
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		if (monitor == null) {
			monitor= new NullProgressMonitor();
		}
		// -1 is the unknown amount of work, since connecting has no measurable steps.
		monitor.beginTask(LauncherMessages.getString("CobolRemoteApplicationLaunchConfigurationDelegate.Connecting..._1"), -1); //$NON-NLS-1$
		// check for cancellation
		if (monitor.isCanceled()) {
			return;
		}		
			
		// get connection arguments
		String connectorId= getVMConnectorId(configuration);
		IVMConnector connector = null;
		// A configuration without a connector id uses the default VM connector.
		if (connectorId == null) {
			connector= JavaRuntime.getDefaultVMConnector();
		} else {
			connector= JavaRuntime.getVMConnector(connectorId);
		}
		if (connector == null) {
			// abort throws, so the connector is never null past this point.
			abort(LauncherMessages.getString("CobolRemoteApplicationLaunchConfigurationDelegate.Connector_not_specified_2"), null, 119); //$NON-NLS-1$
		}
		// A null map is passed to the connector unchanged when the attribute is absent.
		Map<String, String> argMap= configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map<String, String>)null);
		// check for cancellation
		if (monitor.isCanceled()) {
			return;
		}

		// set or assume the default cobol source lookup/locator
		setDefaultSourceLocator(launch, configuration);
		
		// connect to remote VM
		connector.connect(argMap, monitor, launch);

		// check for cancellation
		if (monitor.isCanceled()) {
			return;
		}
		
		// if in 'debug' mode, create a Cobol Debug Target
		if (ILaunchManager.DEBUG_MODE.equals(mode)) {
			boolean isDebugCobol = false;
			JDIDebugTarget jDIDebugTarget = null;
			// Only JDI targets are wrapped. Any other target, or run mode, keeps the launch as the
			// connector left it.
			IDebugTarget target= launch.getDebugTarget();
			if (target instanceof JDIDebugTarget) {
				jDIDebugTarget= (JDIDebugTarget)target;
				// detach the Java target from the launch so the Cobol target can take its place
				try {
					// The Java target is detached both as a launch listener and as a target of
					// this launch, so that only the Cobol target remains attached.
					DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(jDIDebugTarget);
					launch.removeDebugTarget(jDIDebugTarget);
					// Set only when both removals succeed. Otherwise the Java target is left in
					// the launch and no Cobol target is created.
					isDebugCobol = true;
				}
				catch (ClassCastException e) {
					CDIDebugUIPlugin.log(e);
				}
			}
			// check if Cobol Debugger should kick in
			if (isDebugCobol) {
				// The new instance is not kept here, so whatever it needs to do to join the launch
				// happens in its constructor.
				new CDIDebugTarget(jDIDebugTarget, true, false);
			}
         }
         monitor.done();
	}
    
	/**
	 * Returns the Java project named in the configuration, aborting if it is
	 * missing or does not exist.
	 */
	public static IJavaProject getJavaProjectFromUtils(ILaunchConfiguration configuration) throws CoreException {
		String projectName= configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
		// A blank or whitespace-only name aborts with code 100. An unknown or nonexistent project
		// aborts with code 107.
		if (projectName == null || projectName.trim().length() < 1) {
			abortFromUtils(LauncherMessages.getString(NO_PROJECT_SPECIFIED), null, 100);
		}
		IJavaProject javaProject= getJavaModelFromUtils().getJavaProject(projectName);
		if (javaProject == null || !javaProject.exists()) {
			abortFromUtils(LauncherMessages.getString(INVALID_PROJECT_SPECIFIED), null, 107);
		}
		return javaProject;
	}

	/**
	 * Throws a core exception with an Eclipse status with this plug-in's
	 * id, the given message, exception, and status code.
	 * 
	 * @param message error message
	 * @param exception underlying exception or <code>null</code>
	 * @param code error status code
	 */
	protected static void abortFromUtils(String message, Throwable exception, int code) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, "com.welbenex.ecd.debug.ui", code, message, exception)); //$NON-NLS-1$ 
	}

	/**
	 * Returns a Java model reference
	 */
	private static IJavaModel getJavaModelFromUtils() {
		return JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
	}

	/**
	 * Set or assume a cobol default source locator
	 */
	protected void setDefaultSourceLocator(ILaunch launch, ILaunchConfiguration configuration) throws CoreException {
		// default the source locator if required
		String id= configuration.getAttribute(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID, (String) null);
		// A configuration that already names the Cobol lookup director keeps it. A missing id or
		// any other id is replaced.
		if (id == null || !id.equals("com.welbenex.ecd.debug.ui.cobolsrclookupdirector")) {
			// Cobol's default source file lookup director
			CobolSourceLookupDirector sourceLocator= new CobolSourceLookupDirector();
			// java's existing source lookup computer
			ISourcePathComputer locator= getLaunchManager().getSourcePathComputer("org.eclipse.jdt.launching.sourceLookup.javaSourcePathComputer");
			// If the Java source path computer is not available, the launch keeps whatever locator
			// it already had.
			if (locator != null) {
				sourceLocator.setSourcePathComputer(locator);
				sourceLocator.initializeDefaults(configuration);
				launch.setSourceLocator(sourceLocator);
			}
		}
	}
}
