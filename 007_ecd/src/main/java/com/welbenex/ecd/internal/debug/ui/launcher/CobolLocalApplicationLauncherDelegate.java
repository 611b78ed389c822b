/*
 * Launches the Java type generated for a COBOL project's program and, in debug mode, replaces the
 * JDI debug target with a COBOL debug target. launch() checks the VM, the project (which must
 * carry the COBOL nature), the main type and the working directory. It then merges execution
 * options, VM arguments and program arguments, and builds an environment that carries SMAP_DIR
 * before running the VM. In debug mode the VM starts suspended so that the prepare* methods can
 * install non-persisted breakpoints; the JDI target is then detached, wrapped in a CDIDebugTarget
 * and resumed. After launching, a background thread waits for the launch to terminate and
 * refreshes the working directory in the workspace.
 */
package com.welbenex.ecd.internal.debug.ui.launcher;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.ExecutionOptions;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.ui.CobolSourceLookupDirector;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.debug.ui.actions.BreakpointLocationVerifier;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputer;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.debug.core.IJavaClassPrepareBreakpoint;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaMethodEntryBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.debug.ui.IJavaDebugUIConstants;
import org.eclipse.jdt.debug.ui.JavaDebugUtils;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.eclipse.jdt.internal.debug.ui.IJDIPreferencesConstants;
import org.eclipse.jdt.internal.debug.ui.JDIDebugUIPlugin;
import org.eclipse.jdt.internal.debug.ui.JavaDebugOptionsManager;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.ExecutionArguments;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * This class implements command line launching.
 *		
 */
public class CobolLocalApplicationLauncherDelegate extends AbstractJavaLaunchConfigurationDelegate {

	// When true, -DdebugMode=true is set on the JVM command line.
	private static final boolean useOldDebugMode = false;
	
	/**
	 * The name of the class being launched (always 'CobolLocalApplicationLauncherDelegate').
	 * This is used for writing diagnostics to the system log.
	 */
	private static final String PGM = "CobolLocalApplicationLauncherDelegate";						//$NON-NLS-1$

	/**
	 * The prefix used to construct message keys
	 * for retrieving messages from resource bundles.
	 */
	private static final String PREFIX = "CobolLocalApplicationLauncherDelegate";					//$NON-NLS-1$

	// Launcher Messages (error messages, etc.).
	private static final String JRE_VMRUNNER_ERROR = PREFIX + ".jre_vmrunner_error";				//$NON-NLS-1$
	/**
	 * Each key is PREFIX plus a suffix, so this value equals the literal key string that launch()
	 * passes to LauncherMessages.
	 */
	private static final String	NO_PROJECT_SPECIFIED = PREFIX + ".no_project_specified";			//$NON-NLS-1$
	private static final String INVALID_PROJECT_SPECIFIED = PREFIX + ".invalid_project_specified"; //$NON-NLS-1$
	private static final String NO_MAIN_TYPE_SPECIFIED = PREFIX + ".no_main_type_specified";		//$NON-NLS-1$
	private static final String WORKING_DIR_DOES_NOT_EXIST= PREFIX + ".working_dir_does_not_exist";	//$NON-NLS-1$
	

	/**
	 * Launches the main type of the configured COBOL program. In debug mode
	 * the JDI debug target is replaced by a COBOL debug target.
	 *
	 * @exception org.eclipse.core.runtime.CoreException
	 *	Launching this program is not possible.
	 */
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		// All tracing sits behind CobolCore.debugMode, so the string concatenation only runs when
		// tracing is switched on.
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".launch(): Start. configuration=" + configuration.getName() + 
							". mode=" + mode + ". launch=" + launch + ". ");
			if (launch != null) {
				CobolCore.debug(PGM + ".launch() 1: launch NOT NULL. " +
							"launch.getLaunchMode()=" + launch.getLaunchMode() + 
							". launch.getDebugTarget()=" + launch.getDebugTarget() + 
							". launch.getSourceLocator()=" + launch.getSourceLocator());
			} else {
				CobolCore.debug(PGM + ".launch(): 1. launch IS NULL. ");
			}
		}
		IProgressMonitor progressMonitor;				
		// A null monitor is replaced by a no-op monitor, so the later isCanceled() and done()
		// calls need no null checks.
		if (monitor == null) {
			progressMonitor = new NullProgressMonitor();
		} else {
			progressMonitor = monitor;
		}
				
		// A total work of -1 tells the monitor the amount of work is unknown.
		progressMonitor.beginTask(LauncherMessages.getString("CobolLocalApplicationLaunchConfigurationDelegate.Launching..._1"), -1);	//$NON-NLS-1$
		// Cancelling this early returns before the try block, so nothing is validated and done()
		// is not called.
		if (progressMonitor.isCanceled()) {
			return;
		}

		// Any mode other than the debug mode, such as run, skips SQL breakpoint cleanup, the
		// weaver agent and the whole debug target swap.
		boolean isDebugMode = ILaunchManager.DEBUG_MODE.equals(mode);
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".launch() 4: isDebugMode=" + isDebugMode + 
							". mode=" + mode + ". ");
		}
		
		// These are declared outside the try so that the refresh code after the finally block can
		// still read them.
		IProject project = null;
		String mainTypeName = null;
		
		String workingDirName = null;

		try {							
			// verifyVMInstall throws a CoreException when the configured JRE cannot be resolved;
			// the runner is then chosen for this mode.
			IVMInstall vm = verifyVMInstall(configuration);	
			IVMRunner runner = vm.getVMRunner(mode);
			
			// abort() throws, with code 106, so no code past this check ever sees a null runner.
			if (runner == null) {
				if (CobolCore.debugMode) {
					CobolCore.debug(PGM + ".launch() 5: abort because runner == null. ");
				}
				abort(MessageFormat.format(LauncherMessages.getString("CobolLocalApplicationLauncherDelegate.jre_vmrunner_error"), (Object[]) new String[] {vm.getId()}), null, 106); //$NON-NLS-1$			
			}
			
			// A missing attribute defaults to "", so it and a blank name such as "  " both abort
			// with code 100.
			String projectName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$ //$NON-NLS-2$
			if ((projectName == null) || (projectName.trim().length() < 1)) {
				abortFromUtils(LauncherMessages.getString("CobolLocalApplicationLauncherDelegate.no_project_specified"), null, 100);				 //$NON-NLS-1$
			}
			// getProject() returns a handle even for a project that does not exist, so the
			// exists() and nature checks that follow are required.
			project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
	
			if (project == null || !project.exists() || !project.hasNature("com.welbenex.ecd.core.cobolnature")) {
				abortFromUtils(LauncherMessages.getString("CobolLocalApplicationLauncherDelegate.invalid_project_specified"), null, IJavaLaunchConfigurationConstants.ERR_NOT_A_JAVA_PROJECT); //$NON-NLS-1$
			}
			
			// The configured name may be a COBOL program name. When a matching COBOL file is
			// found, the name is replaced by the fully qualified name of its generated Java main
			// type; otherwise the configured name is launched unchanged.
			mainTypeName = verifyMainTypeName(configuration);
			IResource cobolFile = CobolCore.getCobolFileWithName(project, mainTypeName);
			if (CobolCore.debugMode) {
				CobolCore.debug(PGM + ".launch() 6: runner=" + runner + 
								". projectName=" + projectName + ". mainTypeName=" + mainTypeName +
								". cobolFile=" + cobolFile + ". cobolFile.getName()=" + 
								(cobolFile == null ? "NULL" : cobolFile.getName()) + ". ");
			}
			if (cobolFile != null) {
				IType mainType = CobolCore.getMainTypeFromCobolFile(cobolFile);
				// abortFromUtils() always throws, so the dereference below is reached only with a
				// non-null mainType.
				if (mainType == null) {
					abortFromUtils(LauncherMessages.getString("CobolLocalApplicationLauncherDelegate.no_main_type_specified"), null, 101); //$NON-NLS-1$
				} 
				mainTypeName = mainType.getFullyQualifiedName();
				if (CobolCore.debugMode) {
					CobolCore.debug(PGM + ".launch() 7: mainType=" + mainType +
							".<<< mainType.getFullyQualifiedName()=" + 
							(mainType == null ? "NULL" : mainType.getFullyQualifiedName()) +
							". mainTypeName=" + mainTypeName + ". ");
				}
			}
						
			// The resolved type name and project name are recorded on the launch itself, not only
			// in the configuration.
			launch.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, mainTypeName); 
			launch.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getName());

			// Get working directory from the Arguments tab in the launch config.
			String wd = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, ""); //$NON-NLS-1$
			// An explicit working directory is checked by verifyWorkingDirectory(). If that
			// returns null, workingDirName stays null and the VM's default directory applies.
			if (wd != null && (wd.length() >= 1)) {
				File workingDir = verifyWorkingDirectory(configuration);
				if (workingDir != null) {
					workingDirName = workingDir.getAbsolutePath();
				}
			} else {
				// No working directory configured: use the project's default one.
				workingDirName = getDefaultWorkingDir(project);
				// The default from getDefaultWorkingDir() must exist as a directory; otherwise the
				// launch aborts with ERR_WORKING_DIRECTORY_DOES_NOT_EXIST.
				if (workingDirName != null) {
					File dir = new File(workingDirName);
					if (!dir.isDirectory()) {
						abort(MessageFormat.format(LauncherMessages.getString("CobolLocalApplicationLauncherDelegate.working_dir_does_not_exist"), (Object[]) new String[] {workingDirName}), null, IJavaLaunchConfigurationConstants.ERR_WORKING_DIRECTORY_DOES_NOT_EXIST); //$NON-NLS-1$
					}
				}
			}
			// The attribute is set even when workingDirName is null.
			launch.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, workingDirName);
						
			// Run the configuration.		
			String[][] args = getArguments(project, configuration, useOldDebugMode);
			String vmArgs = getVMArguments(configuration);

			// Get rid of SQL break breakpoints left over from a previous debug session.
			if (isDebugMode) {
				// Only JDI-model breakpoints are scanned. Those whose marker carries
				// ATTR_SQL_BREAK are removed with delete=false, which takes them out of the
				// manager without deleting their markers.
				IBreakpoint[] bkpts = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(JDIDebugModel.getPluginIdentifier());
				for (int i = 0; i < bkpts.length; i++) {
					if (bkpts[i].getMarker().getAttribute(ICobolBreakpoint.ATTR_SQL_BREAK) != null) {
						DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(bkpts[i], false);
					}
				}
			}
			
			// Add the AspectJ weaver agent to the VM arguments when data watchpoints are allowed.
			if (isDebugMode) {
				IPreferenceStore prefdebugUIStore = CDIDebugUIPlugin.getDefault().getPreferenceStore();
				boolean allowDataWatchpoints = prefdebugUIStore.getBoolean(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS);
				if (allowDataWatchpoints){
					// The agent options are prepended, so they come before any user VM argument.
					// The agent jar is located through the ELASTIC_COBOL_CORE classpath variable.
					String weave = "-noverify -javaagent:\"" + JavaCore.getClasspathVariable("ELASTIC_COBOL_CORE") + "/elastic_cobol/lib/aspectjweaver.jar\" ";
					vmArgs = weave + vmArgs;
					// The chosen watchpoint setting is stored on the launch as "1" or "0" for the
					// debug side to read.
					launch.setAttribute(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS, "1");				
				} else {
					launch.setAttribute(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS, "0");
				}
			}

			if (CobolCore.debugMode) {
				CobolCore.debug(PGM + ".launch() 8: wd=" + wd + 
								". workingDirName=" + 
								workingDirName + ". mainTypeName=" + mainTypeName + 
								". args=" + Arrays.deepToString(args) +
								". vmArgs=" + vmArgs + ". ");
			}
			
			// Append the configured VM arguments to the -D arguments from the execution options.
			if ( (vmArgs != null) ) {
				// Worked case: args[0] = {"-DA=1"} and two parsed VM arguments give len1 = 1, len2
				// = 2 and a new array of 3 with the execution options first. A null args[0] counts
				// as length 0.
				String[] paramArray = ExecutionOptions.getParameterArrayFromParameterString(vmArgs);
				if (paramArray != null) {
					int len1 = (args[0] != null) ? args[0].length : 0;
					int len2 = paramArray.length;
					String[] argsarr = new String[len1 + len2];
					if (args[0] != null) {
						System.arraycopy(args[0], 0, argsarr, 0, len1);
					}
					if (len2 > 0) {
						System.arraycopy(paramArray, 0, argsarr, len1, len2);
					}
					args[0] = argsarr;
				}
			}
			
			// Just do the pgm args here.
			String ProgArgs = getProgramArguments(configuration);
			if (CobolCore.debugMode) {
				CobolCore.debug(PGM + ".launch() 9: progArgs=" + ProgArgs + ". args[0]=" + Arrays.deepToString(args[0]) + ". ");
			}

			if ( (ProgArgs != null) ) {
				// Program arguments are merged the same way into args[1], with the
				// execution-option entries first and the configured arguments after them.
				String[] paramArray = ExecutionOptions.getParameterArrayFromParameterString(ProgArgs);
				if (paramArray != null) {
					int len1 = (args[1] != null) ? args[1].length : 0;
					int len2 = paramArray.length;
					String[] argsarr = new String[len1 + len2];
					if (args[1] != null) {
						System.arraycopy(args[1], 0, argsarr, 0, len1);
					}
					if (len2 > 0) {
						System.arraycopy(paramArray, 0, argsarr, len1, len2);
					}
					args[1] = argsarr;
				}
			}
						
			// The arrays are joined back into single strings because ExecutionArguments takes
			// strings and splits them again into the arrays set on runConfig.
			vmArgs = getParameterStringFromParameterArray(args[0]);
			ProgArgs = getParameterStringFromParameterArray(args[1]);
			ExecutionArguments execArgs = new ExecutionArguments(vmArgs, ProgArgs);

			final String[] classpath = getClasspath(configuration);			
			VMRunnerConfiguration runConfig= new VMRunnerConfiguration(mainTypeName, classpath);
			runConfig.setProgramArguments(execArgs.getProgramArgumentsArray());
			runConfig.setVMArguments(execArgs.getVMArgumentsArray());
			runConfig.setWorkingDirectory(workingDirName);

			// getEnvironment() returns null when the configuration specifies no environment; that
			// case falls back to the native environment below.
			final ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
			String[] eclipseEnv = launchManager.getEnvironment(configuration);
			Map<String,String> nativeEnv = launchManager.getNativeEnvironmentCasePreserved();
			ArrayList<String> runEnv = new ArrayList<String>();
			
			// Internal implicit diag add of SMAP_DIR.
			String interDir = "";
			// interDir is the OS path of the project's build intermediate folder and becomes the
			// default SMAP_DIR value.
			if(project != null && project.hasNature("com.welbenex.ecd.core.cobolnature")){
				interDir = URIUtil.toPath(project.getWorkspace().getRoot().findMember(CobolCore.getBuildIntermediateFolder(project)).getLocationURI()).toOSString();	
			}
			
			// Native case: any SMAP_DIR key, in any letter case, is dropped and replaced, so the
			// child process always gets SMAP_DIR=interDir.
			if(eclipseEnv == null){
				// use nativeEnv but delete any possible SMAP_DIR
				Iterator<Map.Entry<String, String>> entries = nativeEnv.entrySet().iterator();
				while (entries.hasNext()) {
				    Map.Entry<String, String> thisEntry = entries.next();				    
				    if(!thisEntry.getKey().equalsIgnoreCase("SMAP_DIR")){
				    	runEnv.add(thisEntry.getKey() + "=" + thisEntry.getValue());
				    }
				}					
				runEnv.add("SMAP_DIR=" + interDir);
			} else {
				// Take a SMAP_DIR given by the user; DEBUG_SRC_FOLDERS goes to the launch instead of the environment.
				boolean hasSmap = false;
				// Configured case: DEBUG_SRC_FOLDERS entries are kept out of the process
				// environment, and their value after the first '=' goes onto the launch instead.
				// Matching is a substring test on the upper-cased entry.
				for(int j = 0; j < eclipseEnv.length; j++){
					int dbgidx = eclipseEnv[j].toUpperCase().indexOf("DEBUG_SRC_FOLDERS=");
					if (dbgidx != -1){
						launch.setAttribute("DEBUG_SRC_FOLDERS", eclipseEnv[j].substring(eclipseEnv[j].indexOf('=') + 1));
					} else {				
						int idx = eclipseEnv[j].toUpperCase().indexOf("SMAP_DIR=");
						// Any kept entry containing "SMAP_DIR=" counts as user-supplied, so the
						// default is appended only when none is present.
						if (idx != -1){
							hasSmap = true;
						}
						runEnv.add(eclipseEnv[j]);
					}
				}
				if(hasSmap == false) {
					runEnv.add("SMAP_DIR=" + interDir);
				}
			}
			// now transform to array for Env property
			String [] runconfigEnv = new String[runEnv.size()];
			runEnv.toArray(runconfigEnv);
			runConfig.setEnvironment(runconfigEnv);
			
			// The boot classpath comes from the configuration and is passed to the runner as-is.
			final String[] bootpath = getBootpath(configuration);
			runConfig.setBootClassPath(bootpath);

			// This second cancel check is the last point before the process starts.
			if (progressMonitor.isCanceled()) {	
				return;
			}
			
			if (CobolCore.debugMode) {
				CobolCore.debug(PGM + ".launch() 10: progArgs=" + ProgArgs + 
						". vmArgs=" + vmArgs + ". classpath=" + 
						CobolCore.arrayToString(classpath) + 
						". bootpath=" + 
						CobolCore.arrayToString(bootpath) + ". ");
			}
			
			// set the default source locator if required
			setDefaultSourceLocator(launch, configuration);
			if (CobolCore.debugMode) {
				CobolCore.debug(PGM + ".launch() 11: Next 'Confirm Perspective Switch' in 'runner.run" +
								"(runConfig, launch, monitor)'.");
				CobolCore.debug("   launch.getDebugTarget()=" + launch.getDebugTarget() + 
						". launch.getLaunchConfiguration()" + launch.getLaunchConfiguration() + 
						". Arrays.deepToString(launch.getProcesses()=" + Arrays.deepToString(launch.getProcesses()) + 
						".<<< configuration.getName()=" + configuration.getName() + 
						". configuration.exists()=" + configuration.exists() + 
						". runConfig.getClassToLaunch()=" + runConfig.getClassToLaunch() + 
						". monitor.isCanceled()=" + progressMonitor.isCanceled() +
						". runner.getClass().getName()=" + runner.getClass().getName() + ". ");
			}																		

			// In debug mode the VM starts suspended, so the breakpoints added below are in place
			// before any program code runs. Only the COBOL branch further down resumes it.
			if (isDebugMode) {
				runConfig.setResumeOnStartup(false);
			}

			// In debug mode this is where the JDI debug target that the code below replaces gets
			// attached to the launch.
			runner.run(runConfig, launch, progressMonitor);
			
			if (CobolCore.debugMode) {
				CobolCore.debug(PGM + ".launch() 11b: After 'Confirm Perspective Switch'. " +
						"monitor.isCanceled()=" + progressMonitor.isCanceled() + ". useOldDebugMode=" +
						useOldDebugMode + ". isDebugMode=" + isDebugMode + ". ");
			}

			// A cancel during run() returns here, before any debug-target setup.
			if (progressMonitor.isCanceled()) {
				return;
			}
			
			if (isDebugMode) {
				// The preference is forced to true only when a value has been stored and that
				// value is false.
				if (JavaDebugUtils.getPreferenceStore().contains(IJavaDebugUIConstants.PREF_SHOW_MONITOR_THREAD_INFO) &&
					!JavaDebugUtils.getPreferenceStore().getBoolean(IJavaDebugUIConstants.PREF_SHOW_MONITOR_THREAD_INFO)) {
					JavaDebugUtils.getPreferenceStore().setValue(IJavaDebugUIConstants.PREF_SHOW_MONITOR_THREAD_INFO, true);
				}
					
				boolean isDebugCobol = false;
				JDIDebugTarget jDIDebugTarget = null;
				IDebugTarget target = launch.getDebugTarget();
				// Only a JDIDebugTarget is wrapped; for any other target, isDebugCobol stays false
				// and the target is left on the launch.
				if ( target instanceof JDIDebugTarget ) {
					jDIDebugTarget = (JDIDebugTarget)target;
					
					// Add breakpoint to start application in main.
					prepareStopInMain(configuration, jDIDebugTarget);
					prepareExceptionPause(jDIDebugTarget);
					prepareBreakMethod(jDIDebugTarget);
					prepareWatchpointBreaks(jDIDebugTarget);
					
					// Detach the JDI debug target from the launch; the COBOL debug target takes its place.
					try {
						// The JDI target stops listening to launches and leaves the launch. A
						// ClassCastException here is logged and leaves isDebugCobol false, so no
						// COBOL target is created.
						DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(jDIDebugTarget);
						launch.removeDebugTarget(jDIDebugTarget);
						isDebugCobol = true;
					} catch (java.lang.ClassCastException e) {
						if (CobolCore.debugMode) {
							CobolCore.debug(PGM + ".launch(): ClassCastException. e=" + e + ". ");
						}
						CDIDebugUIPlugin.log(e);
					}
				}
				
				if (CobolCore.debugMode) {
					CobolCore.debug(PGM + ".launch() 12: isDebugCobol=" + isDebugCobol +
							". jDIDebugTarget=" + jDIDebugTarget + 
							". jDIDebugTarget.getDebugTarget()=" +  
							jDIDebugTarget.getDebugTarget() + ". jDIDebugTarget.getDebugTarget().getName()=" +
							jDIDebugTarget.getDebugTarget().getName() + ". ");
				}
				
				if (isDebugCobol) {
					CDIDebugTarget cobolDebugTarget = new CDIDebugTarget(jDIDebugTarget, true, false);
					cobolDebugTarget.setStepFiltersEnabled(true);
					cobolDebugTarget.setStepThruFilters(true);					
					// Make sure the Java runtime and AspectJ packages are active step filters.
					IPreferenceStore store = JDIDebugUIPlugin.getDefault().getPreferenceStore();
					final String[] pattern = new String[]{"java.*", "sun.*", "sunw.*", "com.ibm.*","com.sun.*","javax.*",
							  "org.aspectj.*"};
					final String[] activeArray = JavaDebugOptionsManager.parseList(store.getString(IJDIPreferencesConstants.PREF_ACTIVE_FILTERS_LIST));
					final String[] inactiveArray = JavaDebugOptionsManager.parseList(store.getString(IJDIPreferencesConstants.PREF_INACTIVE_FILTERS_LIST));
					final List<String> activeList = new ArrayList<String>(Arrays.asList(activeArray));
					final List<String> inactiveList = new ArrayList<String>(Arrays.asList(inactiveArray));
					for(int p = 0; p < pattern.length; p++){							
						if(activeList.contains(pattern[p])){					 
							String activePref = JavaDebugOptionsManager.serializeList(activeList.toArray(new String[activeList.size()]));
											store.setValue(IJDIPreferencesConstants.PREF_ACTIVE_FILTERS_LIST, activePref);
						} else {
								activeList.add(pattern[p]);
								String activePref = JavaDebugOptionsManager.serializeList(activeList.toArray(new String[activeList.size()]));
								store.setValue(IJDIPreferencesConstants.PREF_ACTIVE_FILTERS_LIST, activePref);
								if(inactiveList.contains(pattern[p])){
									inactiveList.remove(pattern[p]);
									String inactivePref = JavaDebugOptionsManager.serializeList(inactiveList.toArray(new String[inactiveList.size()]));
									store.setValue(IJDIPreferencesConstants.PREF_INACTIVE_FILTERS_LIST, inactivePref);
								}
					    }
						}
					// This releases the VM that was started suspended, after the COBOL target and
					// step filters are in place.
					jDIDebugTarget.resume(); // go
						
					if (CobolCore.debugMode) {
						CobolCore.debug(PGM + ".launch() 14: After calling 'new CDIDebugTarget()': " +
								"cobolDebugTarget=" + cobolDebugTarget + 
								". cobolDebugTarget.getName()=" + cobolDebugTarget.getName() +
								". jDIDebugTarget=" + jDIDebugTarget + 
								". jDIDebugTarget.getDebugTarget()=" +
								jDIDebugTarget.getDebugTarget() + ". ");
					}
					
					// Switch to the debug perspective and show the COBOL context and debug views.
					Display.getDefault().asyncExec( new Runnable() {
						public void run() {
							try { 
								IWorkbench workbench= PlatformUI.getWorkbench(); 

								workbench.showPerspective("org.eclipse.debug.ui.DebugPerspective", workbench.getActiveWorkbenchWindow()); 
								CDIDebugUIPlugin.getActivePage().showView("com.welbenex.ecd.debug.ui.views.CobolContextView"); 
								CDIDebugUIPlugin.getActivePage().showView("org.eclipse.debug.ui.DebugView", null, 1); 
							} catch(Exception e) {
								e.printStackTrace();
							}						
							
						}
					} );		
				}
			}

		} catch (Throwable t) {
			// Any failure reaches callers as a CoreException. Existing CoreExceptions are rethrown
			// unchanged; anything else is wrapped in an ERROR status with code 0.
			if (CobolCore.debugMode) {
				CobolCore.debug(PGM + ".launch() 15: catch (Throwable t): printStackTrace is:");
				t.printStackTrace(System.out);
			}			
			if (t instanceof CoreException) {
				throw (CoreException) t;
			}
			throw new CoreException(new Status(IStatus.ERROR, "com.welbenex.ecd.debug.ui", 0, t.toString(), t)); //$NON-NLS-1$
		
		} finally {
			if (CobolCore.debugMode) {
				CobolCore.debug(PGM + ".launch() 16: finally: Before monitor.done(). launch.canTerminate()=" + launch.canTerminate() + ". ");
			}

			// done() runs on success, on an exception and on the cancel returns made inside the
			// try.
			progressMonitor.done();
		}
		
		// When nothing in the launch can be terminated, no refresh thread is started.
		if (!launch.canTerminate()) {
			return;
		}
		
		// Final copies let the anonymous classes below capture the project and directory.
		final IProject projPara = project;
		final String workingDirNamePara = workingDirName;
		IContainer myWorkDir = null;
		IProject project2 = projPara;

		// Once the program has terminated, refresh the working directory so that any newly created files are shown.
		try {
					
			// getContainerForLocation() maps the filesystem path to a workspace container, or null
			// when the path lies outside the workspace. Any exception here leaves myWorkDir null,
			// which skips the refresh.
			myWorkDir = project2.getWorkspace().getRoot().getContainerForLocation(new Path(workingDirNamePara));
			if (CobolCore.debugMode) {
				CobolCore.debug(PGM + ".launch() 18: Calc myWorkDir. workingDirName=" + workingDirName + 
						". myWorkDir.getName()=" + myWorkDir.getName() + ". ");
			}

		} catch (Exception e) {
			if (CobolCore.debugMode) {
				CobolCore.debug(PGM + ".launch() 20: Calc myWorkDir. catch (Exception e)");
			}
		}
		
		if (myWorkDir != null && myWorkDir.exists()) {
			final IContainer workDir = myWorkDir;
			// A separate thread does the waiting so that launch() returns at once; it polls
			// isTerminated() once a second.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (CobolCore.debugMode) {
						CobolCore.debug(PGM + ".launch(), new Runnable(), run(): start. ");
					}

					while (true) {
						if (launch.isTerminated()) break;					
						try {
							Thread.sleep(1000);
						} catch (Exception e) {}					
					}
					try {
						// workspace.run() performs the refresh as one workspace operation.
						project2.getWorkspace().run(new IWorkspaceRunnable() {
							public void run(IProgressMonitor pm) {
								if (CobolCore.debugMode) {
									CobolCore.debug(PGM + ".launch() new Runnable() {run()}" + 
											": After launch.isTerminated(). workDir.getFullPath()=" + 
											workDir.getFullPath().toString() + 
											". project.getFullPath()=" + projPara.getFullPath().toString() + ". ");
								}
								// Depth 2 is IResource.DEPTH_INFINITE and 0 is DEPTH_ZERO. When
								// the working directory is the project root, only the project
								// itself is refreshed; any other folder is refreshed with its
								// whole subtree.
								int depth = 2;
								if (workDir.getFullPath().equals(projPara.getFullPath())) 
									depth = 0;
								try {
									workDir.refreshLocal(depth, pm);
								} catch (Exception e) {
									CDIDebugUIPlugin.log(e);
								}
							}
						}, new NullProgressMonitor());
					} catch (Exception e) {
						CDIDebugUIPlugin.log(e);
					}
					
				}
			}
			).start();		
		}

	}

	/**
	 * Returns the working directory folder of a COBOL project, or the
	 * current user directory otherwise.
	 * 
	 * @param project the project being launched
	 * @return the default working directory
	 */
	protected String getDefaultWorkingDir(IProject project) {
		// Resolves the project's configured working folder to an OS path. A CoreException from the
		// nature check is swallowed, and every non-COBOL or failing case falls back to the JVM's
		// user.dir.
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".getDefaultWorkingDir(): start. project=" + project.getName() + ". ");
		}
		try {
			if(project != null && project.hasNature("com.welbenex.ecd.core.cobolnature")){
				String workdir = URIUtil.toPath(project.getWorkspace().getRoot().findMember(CobolCore.getWorkingDirFolder(project)).getLocationURI()).toOSString();	
				if(workdir != null){
					return workdir;
				}	
			}
		} catch (CoreException e) {
		}
		return System.getProperty("user.dir"); //$NON-NLS-1$
	}

	/**
	 * Return the <code>IJavaProject</code> corresponding to the project
	 * attribute of the given (@link ILaunchConfiguration).
	 * 
	 * @param configuration 
	 * @return IJavaProject
	 * @exception CoreException
	 * 		If no project is specified or the project does not exist.
	 */
	public static IJavaProject getJavaProjectFromUtils(ILaunchConfiguration configuration) throws CoreException {
		// Unlike launch(), this defaults a missing project attribute to null and checks the Java
		// model instead of the project nature. A blank name aborts with code 100, and a missing
		// project aborts with ERR_NOT_A_JAVA_PROJECT.
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".getJavaProjectFromUtils(): start. configuration=" + configuration.getName() + ". ");
		}		
		IJavaProject javaProject;
		String projectName= configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String)null);
		if ((projectName == null) || (projectName.trim().length() < 1)) {
			abortFromUtils(LauncherMessages.getString("CobolLocalApplicationLauncherDelegate.no_project_specified"), null, 100);				 //$NON-NLS-1$
		}
		
		javaProject= getJavaModelFromUtils().getJavaProject(projectName);
		if (javaProject == null || !javaProject.exists()) {
			abortFromUtils(LauncherMessages.getString("CobolLocalApplicationLauncherDelegate.invalid_project_specified"), null, IJavaLaunchConfigurationConstants.ERR_NOT_A_JAVA_PROJECT); //$NON-NLS-1$
		}
		return javaProject;
	}

	
	/**
	 * Always throws; the code becomes the status code under the plugin id
	 * "com.welbenex.ecd.debug.ui".
	 */
	protected static void abortFromUtils(String message, Throwable exception, int code) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, "com.welbenex.ecd.debug.ui" , code, message, exception));		 //$NON-NLS-1$
	}		

	/**
	 * Returns the Java model rooted at the workspace root; project lookups on it return handles.
	 */
	private static IJavaModel getJavaModelFromUtils() {
		return JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
	}
	
	/**
	 * Joins with single spaces and trims the trailing one, e.g. {"-DA=1", "-Xmx1g"} gives "-DA=1
	 * -Xmx1g". A null array gives "".
	 */
	private String getParameterStringFromParameterArray(String[] array) {		
		if (array == null) {
			return "";
		}
		int len = array.length;
		String result = "";
		for (int i = 0; i < len; i++) {
			result += array[i] + " ";
		}
		result = result.trim();
		return result;	
	}
	
	/*
	 * Returns the execution options as VM arguments (index 0) and program
	 * arguments (index 1). Every option becomes a -D VM argument.
	 */
	private String[][] getArguments(IProject project, ILaunchConfiguration config, boolean isOldDebugMode) {
		// A null or empty parse result returns empty arrays in both slots, or only the debugMode
		// flag in slot 0 when isOldDebugMode is set.
		ExecutionOptions options = ExecutionOptions.getDefault();
		String params = options.getParameters(project, config);
		String[] paramArray = ExecutionOptions.getParameterArrayFromParameterString(params);
		String[][] Result = new String[2][];
		String[] dummy = new String[0];
		if (paramArray == null) {
			Result[1] = dummy;
			if (isOldDebugMode) {
				// old method
				Result[0] = new String[] {"-DdebugMode=true"};
			} else {
				Result[0] = dummy;
			}
			return Result;
		}
		int len = paramArray.length;
		if (len == 0) {
			Result[1] = dummy;
			if (isOldDebugMode) {
				// old method
				Result[0] = new String[] {"-DdebugMode=true"};
			} else {
				Result[0] = dummy;
			}
			return Result;
		}

		Vector<String> vmArgs = new Vector<String>();
		Vector<Object> pgmArgs = new Vector<Object>();

		// Null entries are skipped, and anything without a -D prefix gets one, e.g. {"FOO=1",
		// "-DBAR=2"} becomes {"-DFOO=1", "-DBAR=2"}.
		for (int i = 0; i < len; i++) {
			String cur = paramArray[i];
			if (cur != null) {
				if (cur.startsWith("-D")) {
					// Save this in the vmArgs Vector.
					vmArgs.addElement(cur);
				} else {
					vmArgs.addElement("-D" + cur);
				}
			}
		}
		int vmSize = vmArgs.size();
		if (vmSize == 0) {
			if (isOldDebugMode) {
				// old method
				Result[0] = new String[] {"-DdebugMode=true"};
			} else {
				Result[0] = dummy;
			}
		} else {
			// With the old debug mode, the array is made one longer: copyInto fills the first
			// slots and the flag takes the last one.
			if (isOldDebugMode) {
				// old method
				vmSize++;
			}
			String[] array = new String[vmSize];
			vmArgs.copyInto(array);
			if (isOldDebugMode) {
				// old method
				array[vmSize - 1] = "-DdebugMode=true";
			}
			Result[0] = array;
		}
		int pgmSize = pgmArgs.size();
		// pgmArgs receives no elements in the loop above, so this branch yields the empty array.
		if (pgmSize == 0) {
			Result[1] = dummy;
		} else {
			String[] array = new String[pgmSize];
			pgmArgs.copyInto(array);
			Result[1] = array;
		}
		return Result;
	}
	
	/**
	 * Sets a COBOL source lookup director based on the Java source path computer
	 * unless the configuration already names the COBOL source lookup director.
	 * 
		 * @param launch the launch
		 * @param configuration the configuration being launched
		 */
	protected void setDefaultSourceLocator(ILaunch launch, ILaunchConfiguration configuration) throws CoreException {
		// A configuration that already names the COBOL lookup director is left untouched. If the
		// Java source path computer is not registered, no locator is set at all.
		String id = configuration.getAttribute(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID, (String)null);
		if (id == null || !id.equals("com.welbenex.ecd.debug.ui.cobolsrclookupdirector")) {
			CobolSourceLookupDirector sourceLocator = new CobolSourceLookupDirector();
			ISourcePathComputer locator = getLaunchManager().getSourcePathComputer("org.eclipse.jdt.launching.sourceLookup.javaSourcePathComputer"); //$NON-NLS-1$
			if (locator != null) {
				sourceLocator.setSourcePathComputer(locator);
				sourceLocator.initializeDefaults(configuration);
				launch.setSourceLocator(sourceLocator);
			}
		}
	}
	
	/**
	 * Checks if was set to stop in main and adds a breakpoint on the
	 * perform(int, int) method of the main type.
	 */
	protected void prepareStopInMain(ILaunchConfiguration configuration, IJavaDebugTarget target) throws CoreException {
		// The main type is resolved as in launch(). When no COBOL file matches, the superclass's
		// stop-in-main handling is used instead. Otherwise perform(int, int) is located on the
		// main type, or on a split program's main type, and its name offset is turned into a
		// document line. The breakpoint is added directly to the target and is not persisted.
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".prepareStopInMain(): start. ");
		}
		
		if (isStopInMain(configuration)) {
			String mainTypeName = getMainTypeName(configuration);
			if (mainTypeName == null) {
				return;
			}					
			IJavaProject javaProject = getJavaProjectFromUtils(configuration);
			if (javaProject == null) {
				return;
			}
			IResource cobolFile = CobolCore.getCobolFileWithName(javaProject.getProject(), mainTypeName);
			if (cobolFile == null) {
				super.prepareStopInMain(configuration);
				return;
			}
			IType mainType = CobolCore.getMainTypeFromCobolFile(cobolFile);
			boolean isSplit = false;
			if (mainType != null) {
				mainTypeName = mainType.getFullyQualifiedName();
			}
			
			int start = -1;
			int end = -1;

			String[] paramSignature = {Signature.createTypeSignature("int", false), Signature.createTypeSignature("int", false)};
			IMethod mainMethod = findMethod("perform", paramSignature, false, mainType); //$NON-NLS-1$

			// The split lookup runs only when the plain main type has no perform(int, int);
			// failing again ends silently with no breakpoint.
			if (mainMethod == null) {
				// Next, an attempt is made to locate the main type of a split program.
				mainType = CobolCore.getMainTypeFromSplitCobolFile(cobolFile);
				if (mainType == null) {
					return;
				}				
				mainTypeName = mainType.getFullyQualifiedName();
				mainMethod = findMethod("perform", paramSignature, false, mainType); //$NON-NLS-1$
				if (mainMethod == null) {
					return;
				}
				isSplit = true;
			}
			
			// Start and end of the method name.
			ISourceRange range = mainMethod.getNameRange();
			// Without a name range, start and end stay -1.
			if (range != null) {
				start = range.getOffset();
				end = start + range.getLength();
			}												
			
			// Breakpoint attributes marking this as the stop-in-main breakpoint.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN, IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN);

			// A non-split program must map to exactly one compilation unit; more than one returns
			// without a breakpoint.
			ICompilationUnit[] compilationUnits = isSplit ? CobolCore.getJavaElements(cobolFile, false) : CobolCore.getJavaElements(cobolFile, true);
			if (compilationUnits == null) { 
				return;
			}
			if (!isSplit && (compilationUnits.length > 1)) {
				return;
			}
			ICompilationUnit icu;
			if (isSplit) {
				icu = null;
				// The first unit whose name starts with the main type name plus a dot is taken,
				// e.g. a type named PAYROLL matches PAYROLL.java.
				for (int i = 0; i < compilationUnits.length; i++) {
					if (compilationUnits[i].getElementName().startsWith(mainTypeName + ".")) {
						// we have a main class... the first one is the main COBOL file
						icu = compilationUnits[i];
						break;
					}
				}
				if (icu == null) {
					// something went wrong... this shouldn't have happened
					return;
				}
			} else {
				icu = compilationUnits[0];
			}
			IDocumentProvider provider = JavaUI.getDocumentProvider();
			IEditorInput cuInput = new FileEditorInput((IFile) icu.getUnderlyingResource());
			// The provider must be connected to the input before getDocument() returns its
			// document.
			provider.connect(cuInput);
			IDocument document = provider.getDocument(cuInput);
		    
			int markerLineNumber = -1;
			try {
				// getLineOfOffset() is zero-based, so adding 1 gives the one-based line that
				// breakpoint markers use.
				markerLineNumber = document.getLineOfOffset(start) + 1;
			} catch (BadLocationException e) {
				// document has changed; this should not have happened
				return;
			}
				
			// The line is moved to a valid breakpoint location by the verifier before it is used.
			markerLineNumber = BreakpointLocationVerifier.getValidBreakpointLocation(document, markerLineNumber);
			IResource javaResource = icu.getResource();
			map.put(ICobolBreakpoint.ATTR_STOP_IN_MAIN, ICobolBreakpoint.ATTR_STOP_IN_MAIN);
			
			// Below the threshold a line breakpoint is used; otherwise a method entry breakpoint
			// is placed on perform with the signature (II)V.
			if (markerLineNumber < 60000) {
				IJavaLineBreakpoint javaLineBreakpoint = JDIDebugModel.createLineBreakpoint(javaResource, mainTypeName, markerLineNumber, start, end, 1, false, map);
				javaLineBreakpoint.setPersisted(false);
				target.breakpointAdded(javaLineBreakpoint);
			} else {
				IJavaMethodEntryBreakpoint javaMethodBreakpoint = JDIDebugModel.createMethodEntryBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), mainTypeName, "perform", "(II)V", 0, -1, -1, 0, true, map);
				javaMethodBreakpoint.setPersisted(false);
				target.breakpointAdded(javaMethodBreakpoint);				
			}
			
			if (CobolCore.debugMode) {
				CobolCore.debug(PGM + ".prepareStopInMain(): end. target.getName()=" + target.getName() +
						". target.getDebugTarget()=" + target.getDebugTarget() + ". ");
			}
		}
	}	

	/**
	 * Adds a class-prepare breakpoint on the named runtime class, marked with ATTR_EXCEP_PAUSE.
	 * With register=false it is not added to the breakpoint manager, so only this target knows
	 * about it.
	 */
	protected void prepareExceptionPause(IJavaDebugTarget target) throws CoreException {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".prepareExceptionPause(): start. ");
		}
			// 	Putting in a class prepare breakpoint on com.welbenex.ecs.exec.CobolExceptionPause.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ICobolBreakpoint.ATTR_EXCEP_PAUSE, ICobolBreakpoint.ATTR_EXCEP_PAUSE);
		
		IJavaClassPrepareBreakpoint javaClassBreakpoint = JDIDebugModel.createClassPrepareBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), "com.welbenex.ecs.exec.CobolExceptionPause", 0, -1, -1, false, map);
		javaClassBreakpoint.setPersisted(false);
		target.breakpointAdded(javaClassBreakpoint);						

		
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".prepareStopInMain(): end. target.getName()=" + target.getName() +
					". target.getDebugTarget()=" + target.getDebugTarget() + ". ");
		}
	}
	
	/**
	 * Adds an unregistered, non-persisted method entry breakpoint on breakHere()V, marked with
	 * ATTR_BREAK_PAUSE.
	 */
	protected void prepareBreakMethod(IJavaDebugTarget target) throws CoreException {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".prepareBreakPause(): start. ");
		}
			// 	Putting in a java breakpoint on com.welbenex.ecs.exec.BreakClass break method.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ICobolBreakpoint.ATTR_BREAK_PAUSE, ICobolBreakpoint.ATTR_BREAK_PAUSE);
		
		IJavaMethodEntryBreakpoint javaMethodBreakpoint = JDIDebugModel.createMethodEntryBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), "com.welbenex.ecs.exec.BreakClass", "breakHere", "()V", 0, -1, -1, 0, false, map);
		javaMethodBreakpoint.setPersisted(false);
		target.breakpointAdded(javaMethodBreakpoint);						

	}

	/**
	 * Adds an unregistered, non-persisted method entry breakpoint on fireWatchBreakEvent()V,
	 * marked with ATTR_WATCHPOINT_BREAK.
	 */
	protected void prepareWatchpointBreaks(IJavaDebugTarget target) throws CoreException {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".prepareWatchpointBreak(): start. ");
		}
			// 	Putting in a java breakpoint on com.welbenex.debug.DataWatchPoint fireWatchBreakEvent method.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ICobolBreakpoint.ATTR_WATCHPOINT_BREAK, ICobolBreakpoint.ATTR_WATCHPOINT_BREAK);
		
		IJavaMethodEntryBreakpoint javaMethodBreakpoint = JDIDebugModel.createMethodEntryBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), "com.welbenex.debug.DataWatchPoint", "fireWatchBreakEvent", "()V", 0, -1, -1, 0, false, map);
		javaMethodBreakpoint.setPersisted(false);
		target.breakpointAdded(javaMethodBreakpoint);						

	}
	
	/**
	 * Delegates to the array overload with every method declared by the type.
	 */
	private static IMethod findMethod(String name, String[] paramTypes, boolean isConstructor, IType type) throws JavaModelException {
		return findMethod(name, paramTypes, isConstructor, type.getMethods());
	}

	// Searches the methods from last to first for a matching name and parameter types.
	private static IMethod findMethod(String name, String[] paramTypes, boolean isConstructor, IMethod[] methods) throws JavaModelException {
		// Because the search runs backward, the last matching method in getMethods() order wins.
		for (int i= methods.length-1 ; i >= 0; i--) {
			if (isSameMethodSignature(name, paramTypes, isConstructor, methods[i])) {
				return methods[i];
			}
		}
		return null;
	}

	/**
	 * When isConstructor is true the name is ignored. Parameter types are compared by simple name
	 * only, so the signature "I" matches "int" and types in different packages with the same
	 * simple name match. A different parameter count returns false.
	 */
	private static boolean isSameMethodSignature(String name, String[] paramTypes, boolean isConstructor, IMethod curr) throws JavaModelException {
		if (isConstructor || name.equals(curr.getElementName())) {
			if (isConstructor == curr.isConstructor()) {
				String[] currParamTypes= curr.getParameterTypes();
				if (paramTypes.length == currParamTypes.length) {
					for (int i= 0; i < paramTypes.length; i++) {
						String t1 = Signature.getSimpleName(Signature.toString(paramTypes[i]));
						String t2 = Signature.getSimpleName(Signature.toString(currParamTypes[i]));
						if (!t1.equals(t2)) {
							return false;
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	
}
