/*
 * Launch shortcut that turns a workbench selection or the active editor into a run or debug launch
 * of a Cobol program, or of a Java file with a main method, inside Cobol projects. Both
 * ILaunchShortcut entry points funnel into searchAndLaunch, which gathers launchable files by
 * recursing through containers, asks the user to pick one when several are found, and hands the
 * result to launch(IResource, String). That method reuses a saved configuration of the local Cobol
 * launch type whose main type and project name match the file, prompts when several match, and
 * otherwise creates and saves a new one. Dialogs run on the active workbench shell, and any null
 * from a cancelled dialog or a failed creation stops the launch quietly.
 */
package com.welbenex.ecd.internal.debug.ui.launcher;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class CobolApplicationShortcut implements ILaunchShortcut {

	/**
	 * Prefix for the trace messages written when CobolCore.debugMode is on.
	 */
	private final static String PGM = "CobolApplicationShortcut";
	/**
	 * Prefix for the keys looked up in LauncherMessages, so every user-visible text is a key such
	 * as "CobolApplicationShortcut.launch_failed.title".
	 */
	private final static String PREFIX= "CobolApplicationShortcut";
	
	private final static String LAUNCH_FAILED_TITLE= PREFIX + ".launch_failed.title";
	private final static String LAUNCH_FAILED_NO_MAIN_TYPE_FOUND= PREFIX + ".launch_failed.no_main_type_found";
	
	private final static String CHOOSE_COBOL_FILE_TITLE= PREFIX + ".choose_cobol_file.title";
	private final static String CHOOSE_COBOL_FILE_TO_DEBUG= PREFIX + ".choose_cobol_file_to_debug";
	private final static String CHOOSE_COBOL_FILE_TO_RUN= PREFIX + ".choose_cobol_file_to_run";
	
	private final static String CHOOSE_LAUNCH_CFG_TITLE= PREFIX + ".choose_launch_config.title";
	private final static String CHOOSE_LAUNCH_CFG_TO_DEBUG= PREFIX + ".choose_launch_config_to_debug";
	private final static String CHOOSE_LAUNCH_CFG_TO_RUN= PREFIX + ".choose_launch_config_to_run";
	
	/**
	 * Returns whether the given resource is a Java compilation unit with a main method.
	 */
	private boolean hasMainType(IResource resource) {
		// Each method starts with the same trace guard, so nothing is built or logged unless
		// CobolCore.debugMode is set.
		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".hasMainType(): start. ");
		
		// Only ".java" files can qualify here; Cobol files are tested separately through
		// CobolCore.isCobolFile before this method is reached.
		if (!"java".equals(resource.getFileExtension()))
			return false;
		
		IJavaElement element = JavaCore.create(resource);
		// JavaCore.create can yield a non-unit element or null, for example for a file outside a
		// source folder; either case reports no main type.
		if (element instanceof ICompilationUnit) {
			ICompilationUnit unit = (ICompilationUnit) element;
			return CobolCore.hasMainMethod(unit);
		}
		return false;

	}

	/**
	 * Recursively adds the launchable files found in the container to the list.
	 */
	private void addCobolFilesToList(List<IResource> list, IContainer container) {
		try {
			// A CoreException here, raised for instance by a closed or missing container, is
			// caught below and ends this branch, so files already added to the list remain.
			IResource[] members= container.members();
			if (members != null) {
				int len= members.length;
				
				for (int i= 0; i < len; i++) {
					IResource member= members[i];
					// Folders are walked depth-first, so a nested file such as src/batch/PAY.cbl
					// is found from the top source folder.
					if (member instanceof IContainer) {
						addCobolFilesToList(list, (IContainer) member);
					} else if (CobolCore.isCobolFile(member)) {
						IType mainType = CobolCore.getMainTypeFromCobolFile(member);
						if (mainType != null)
							list.add(member);
					} else if (hasMainType(member))
						list.add(member);
				}
			}
		} catch (CoreException e) {
		}
	}
	
	/**
	 * Collects the launchable files from the search elements and launches one of them.
	 */
	public void searchAndLaunch(Object[] search, String mode) {
		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".searchAndLaunch(): start. ");

		if (search != null) {
			int len= search.length;
			// A selection list of the files found that have a main type.
			List<IResource> cobolFiles= new ArrayList<IResource>();

			for (int i= 0; i < len; i++) {
				Object o = search[i];
				// The branch order matters: a Java project is checked first, and IProject must
				// come before IContainer because a project is also a container and would otherwise
				// be searched whole instead of only through its Cobol source folder.
				if (o instanceof JavaProject) {
					IJavaProject project = (IJavaProject) o;
					// Only get cobol files if it's a cobol project.
					if (CobolCore.isCobolProject(project.getProject())) {
						// Only the project's configured Cobol source folder is searched; when it
						// does not resolve to a resource, the project contributes nothing.
						IContainer container = (IContainer)CobolCore.getFolderResource(project.getProject(), CobolCore.getCobolSourceFolder(project.getProject()));
						if (container != null)
							addCobolFilesToList(cobolFiles, container);
					}
					
				} else if (o instanceof IProject) {
					IProject project = (IProject) o;
					// Only get cobol files if it's a cobol project.
					if (CobolCore.isCobolProject(project)) {
						IContainer container = (IContainer)CobolCore.getFolderResource(project, CobolCore.getCobolSourceFolder(project));
						if (container != null)
							addCobolFilesToList(cobolFiles, container);
					}
					
				} else if (o instanceof IContainer) {
					// Only get cobol files if it's a cobol project.
					if (CobolCore.isCobolProject(((IContainer)o).getProject()))
						addCobolFilesToList(cobolFiles, (IContainer) o);
					
				} else if (o instanceof IResource) {
					IResource resource = (IResource) o;
					// Only get cobol files if it's a cobol project.
					if (CobolCore.isCobolProject(resource.getProject()))
						if (CobolCore.isCobolFile(resource)) {
							IType mainClass = CobolCore.getMainTypeFromCobolFile(resource);
							if (mainClass != null)
								cobolFiles.add(resource);
						} else if (hasMainType(resource))
							cobolFiles.add(resource);
				}
			}
			
			
			IResource cobolFile= null;
			int size= cobolFiles.size();
			// Zero candidates shows an error and launches nothing, more than one opens a chooser
			// that may return null on cancel, and exactly one is launched without asking.
			if (size == 0) {
				MessageDialog.openError(getShell(), LauncherMessages.getString(LAUNCH_FAILED_TITLE), LauncherMessages.getString(LAUNCH_FAILED_NO_MAIN_TYPE_FOUND));
			} else if (size > 1) {
				IResource[] cobolFilesArray= new IResource[size];
				cobolFiles.toArray(cobolFilesArray);
				
				cobolFile= chooseCobolFile(cobolFilesArray, mode);
			} else {
				cobolFile= cobolFiles.get(0);
			}
			
			if (cobolFile != null) {
				launch(cobolFile, mode);
			}
		}
	}
	
	/**
	 * Show a selection dialog that allows the user to choose one of the
	 * specified Cobol source files. If the user cancels the dialog,
	 * <code>null</code> is returned.
	 */
	protected IResource chooseCobolFile(IResource[] cobolFiles, String mode) {
		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".chooseCobolFile(): start. ");

		ElementListSelectionDialog dialog= new ElementListSelectionDialog(getShell(), new LabelProvider() {
			public String getText(Object element) {
				if (element == null)
					return "";
				IResource resource = (IResource) element;
				IPath path = resource.getFullPath();
				// Labels show the project in brackets followed by the path inside it, so
				// /Payroll/src/PAY.cbl is displayed as "[Payroll] src/PAY.cbl".
				return "[" + path.segment(0) + "] " + path.removeFirstSegments(1).toString();
                    }
               });
		dialog.setElements(cobolFiles);
		dialog.setTitle(LauncherMessages.getString(CHOOSE_COBOL_FILE_TITLE));
		if (mode.equals(ILaunchManager.DEBUG_MODE))
			dialog.setMessage(LauncherMessages.getString(CHOOSE_COBOL_FILE_TO_DEBUG) + ":");
		else 
			dialog.setMessage(LauncherMessages.getString(CHOOSE_COBOL_FILE_TO_RUN) + ":");
		// Single selection guarantees getFirstResult below is the one chosen file.
		dialog.setMultipleSelection(false);
		int result= dialog.open();

		if (result == Window.OK) {
			return (IResource) dialog.getFirstResult();
		}
		return null;
	}

	/**
	 * Launches the given file in the given mode, using a found or newly created configuration.
	 */
	protected void launch(IResource cobolFile, String mode) {
		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".launch(IResource cobolFile, String mode): start. ");

		try {
			// A null configuration means the user cancelled the chooser or creation failed and was
			// logged, so there is nothing to launch.
			ILaunchConfiguration config= findLaunchConfiguration(cobolFile, mode);
			if (config != null) {
				// The null monitor and true flag let the debug framework supply progress itself
				// and build the workspace before launching.
				config.launch(mode, null, true);
			}
		} catch (CoreException e) {
			CDIDebugUIPlugin.errorDialog(LauncherMessages.getString(LAUNCH_FAILED_TITLE), e.getStatus());
		}
	}

	/**
	 * Returns the launch configuration for the given file. A new configuration is
	 * created if none exists; if several exist, the user is asked to choose one.
	 * Returns <code>null</code> if the user cancels.
	 */
	protected ILaunchConfiguration findLaunchConfiguration(IResource cobolFile, String mode) {
		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".findLaunchConfiguration(): start. ");

		// Cobol source file - Can't get the MainType like java
		String mainTypeName = cobolFile.getName();
		
		if ("java".equals(cobolFile.getFileExtension())) {
			IJavaElement element = JavaCore.create(cobolFile);
			if (element instanceof ICompilationUnit) {
				ICompilationUnit unit = (ICompilationUnit) element;
				IType mainType = CobolCore.getMainMethodType(unit);
				mainTypeName = mainType.getFullyQualifiedName();
			}
		}
		ILaunchConfigurationType configType= getCobolLaunchConfigType();
		// Starts empty so that a failure while reading configurations still leads to the
		// create-new path below instead of a null list.
		List<ILaunchConfiguration> candidateConfigs = Collections.emptyList();
		try {
			ILaunchConfiguration[] configs = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations(configType);
			candidateConfigs = new ArrayList<ILaunchConfiguration>(configs.length);
			for (int i = 0; i < configs.length; i++) {
				ILaunchConfiguration config = configs[i];
				// A missing attribute reads as "", so a configuration matches only when both its
				// main type name and its project name equal this file's values exactly.
				if (config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "").equals(mainTypeName) &&
				    config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "").equals(cobolFile.getProject().getName())) {
					candidateConfigs.add(config);
				}
			}
		} catch (CoreException e) {
			CDIDebugUIPlugin.log(e);
		} 
		
		int candidateCount= candidateConfigs.size();
		// No match creates and saves a fresh configuration, one match is reused silently, and
		// several matches make the user choose.
		if (candidateCount < 1)
			return createConfiguration(cobolFile);
		
		else if (candidateCount == 1)
 			return candidateConfigs.get(0);
		
		else {
			ILaunchConfiguration config= chooseConfiguration(candidateConfigs, mode);

			if (config != null)
				 return config;
		}

		return null;
	}

	/**
	 * Show a selection dialog that allows the user to choose one of the specified
	 * launch configurations.  Return the chosen config, or <code>null</code> if the
	 * user cancelled the dialog.
	 */
	protected ILaunchConfiguration chooseConfiguration(List<ILaunchConfiguration> configList, String mode) {
		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".chooseConfiguration(): start. ");

		IDebugModelPresentation labelProvider = DebugUITools.newDebugModelPresentation();
		// The debug model presentation supplies the configuration names and icons shown in the
		// list.
		ElementListSelectionDialog dialog= new ElementListSelectionDialog(getShell(), labelProvider);
		dialog.setElements(configList.toArray());
		dialog.setTitle(LauncherMessages.getString(CHOOSE_LAUNCH_CFG_TITLE));
		if (mode.equals(ILaunchManager.DEBUG_MODE))
			dialog.setMessage(LauncherMessages.getString(CHOOSE_LAUNCH_CFG_TO_DEBUG));
		else 
			dialog.setMessage(LauncherMessages.getString(CHOOSE_LAUNCH_CFG_TO_RUN));
		dialog.setMultipleSelection(false);
		int result= dialog.open();
		// The presentation is disposed only after open returns, since the modal dialog uses it for
		// labels until it closes.
		labelProvider.dispose();
		if (result == Window.OK) {
			return (ILaunchConfiguration)dialog.getFirstResult();
		}
		return null;
	}

	/**
	 * Creates and saves a new launch configuration for the given file.
	 */
	protected ILaunchConfiguration createConfiguration(IResource cobolFile) {
		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".findLaunchConfiguration(): start. ");

		// Cobol source file - Can't get the MainType like java
		String mainTypeName = cobolFile.getName();
		if ("java".equals(cobolFile.getFileExtension())) {
			IJavaElement element = JavaCore.create(cobolFile);
			if (element instanceof ICompilationUnit) {
				ICompilationUnit unit = (ICompilationUnit) element;
				IType mainType = CobolCore.getMainMethodType(unit);
				mainTypeName = mainType.getFullyQualifiedName();
			}
		}
		ILaunchConfiguration config = null;
		try {
			ILaunchConfigurationType configType= getCobolLaunchConfigType();
			// A null container stores the configuration in the workspace metadata, and the
			// generated name is made unique from the file name, so a second PAY.cbl configuration
			// gets a different name.
			ILaunchConfigurationWorkingCopy wc= configType.newInstance(null, getLaunchManager().generateLaunchConfigurationName(cobolFile.getName()));
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, mainTypeName);
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, cobolFile.getProject().getName());
			// This is the same source locator id that setDefaultSourceLocator in the remote
			// delegate treats as already set.
			wc.setAttribute(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID, "com.welbenex.ecd.debug.ui.cobolsrclookupdirector");
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY,getDefaultWorkingDir(cobolFile.getProject()));
			// The launch is made to suspend at entry to main when debugging.
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN, true);
			// These calls set the perspective for the whole launch type, not just this
			// configuration, and are repeated on every creation.
			DebugUITools.setLaunchPerspective(configType, "debug", IDebugUIConstants.PERSPECTIVE_DEFAULT);
			DebugUITools.setLaunchPerspective(configType, "run", IDebugUIConstants.PERSPECTIVE_DEFAULT);
			// doSave persists the working copy and returns the saved configuration; on a
			// CoreException the exception is logged and null is returned.
			config= wc.doSave();
		} catch (CoreException ce) {
			CDIDebugUIPlugin.log(ce);
		} 
		return config;
	}

	/**
	 * Gets the workspace relative path of the 
	 * default working directory for cobol projects.
	 */
	private String getDefaultWorkingDir(IProject project) {
		try {
			// Projects without the Cobol nature get no working directory, and the attribute is set
			// to null.
			if (project == null || !project.hasNature("com.welbenex.ecd.core.cobolnature"))
				return null;
			// The working-directory folder is resolved against the workspace root, so it must
			// already exist as a workspace resource or null is returned.
			IResource member = project.getWorkspace().getRoot().findMember(CobolCore.getWorkingDirFolder(project));
			if (member == null)
				return null;
			IPath path = member.getFullPath();
			// makeRelative drops the leading slash, turning "/Payroll/work" into "Payroll/work",
			// the workspace-relative form stored in the configuration.
			String workdir = path.makeRelative().toString();
			if (workdir == null) {
				return null;
			} else {
				return workdir;
			}
		} catch (CoreException e) {
			CDIDebugUIPlugin.log(e);
			return null;
		}
	}
	/**
	 * Returns the local Cobol application launch configuration type
	 */
	protected ILaunchConfigurationType getCobolLaunchConfigType() {
		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".getCobolLaunchConfigType(): start. ");

		// Every configuration this shortcut finds or creates belongs to this one type id.
		return getLaunchManager().getLaunchConfigurationType("com.welbenex.ecd.debug.ui.launcher.localCobolApplicationLauncher");
	}

	/**
	 * Convenience method to get the launch manager.
	 */
	protected ILaunchManager getLaunchManager() {
		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".getLaunchManager(): start. ");

		return DebugPlugin.getDefault().getLaunchManager();
	}

	/**
	 * Gets the active workbench shell.
	 */
	protected Shell getShell() {
		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".getShell(): start. ");

		// Dialogs and error boxes above are parented to whichever workbench window is active.
		return CDIDebugUIPlugin.getActiveWorkbenchShell();
	}
	
	/* (non-Javadoc)
	 * @see ILaunchShortcut#launch(IEditorPart, String)
	 */
	public void launch(IEditorPart editor, String mode){
		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".launch(IEditorPart editor, String mode): start. ");

		IEditorInput input = editor.getEditorInput();
		// Editors whose input does not adapt to a workspace resource give null, and the launch is
		// skipped.
		IResource resource= input.getAdapter(IResource.class);
		if (resource != null) {
			searchAndLaunch(new Object[]{resource}, mode);
		}
	}

	/* (non-Javadoc)
	 * @see ILaunchShortcut#launch(ISelection, String)
	 */
	public void launch(ISelection selection, String mode) {
		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".launch(ISelection selection, String mode): start. ");

		// Only structured selections, such as Navigator or Package Explorer items, are handled; a
		// text selection does nothing.
		if (selection instanceof IStructuredSelection) {
			searchAndLaunch(((IStructuredSelection) selection).toArray(), mode);
		}
	}

}
