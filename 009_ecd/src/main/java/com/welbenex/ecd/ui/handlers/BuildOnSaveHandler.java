/*
 * Command handler for a build-on-save toggle that keeps the toggle in step with the workspace's
 * automatic build setting and builds projects when COBOL files are saved. The constructor
 * registers a listener on the build-automatically command and a workspace POST_CHANGE listener,
 * and execute flips the toggle state. Turning the toggle on switches automatic building off and
 * clears the debug build-before-launch preference. The command listener clears the toggle and sets
 * that preference again when it finds automatic building off. The ignore field lets execute's own
 * workspace change pass the listener once.
 */
package com.welbenex.ecd.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.CommandEvent;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.ICommandListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;

public class BuildOnSaveHandler extends AbstractHandler {
	
	
	/**
	 * Set by execute just before it changes the workspace description, so the next
	 * build-automatically command event skips the state updates.
	 */
	private boolean ignore = false;
	
	public BuildOnSaveHandler(){
		ICommandService service = PlatformUI.getWorkbench().getService(
				ICommandService.class);
		
		final Command command = service
				.getCommand("org.eclipse.ui.project.buildAutomatically"); //$NON-NLS-1$
		final Command saveCommand = service
				.getCommand("com.welbenex.ecd.ui.commands.buildOnSave"); //$NON-NLS-1$
		command.addCommandListener(new ICommandListener() {

			@Override
			public void commandChanged(CommandEvent commandEvent) {
				if (!ignore) {
					// True when the workspace is not auto-building at the moment of the event.
					boolean isAuto = !ResourcesPlugin.getWorkspace().isAutoBuilding();
					boolean isSaveOn = (Boolean) saveCommand.getState(
								"org.eclipse.ui.commands.toggleState") //$NON-NLS-1$
								.getValue();
					if (isAuto && isSaveOn) {
						saveCommand.getState(
								"org.eclipse.ui.commands.toggleState") //$NON-NLS-1$
								.setValue(false);
					}
					if (isAuto) {
						IPreferenceStore ips = DebugUIPlugin.getDefault().getPreferenceStore();
						if (ips.contains("org.eclipse.debug.ui.build_before_launch")) {
							ips.setValue("org.eclipse.debug.ui.build_before_launch", true);
						}
							
					}
					
				}
				// Cleared on every event, so each setting of ignore skips at most one event.
				ignore = false;
			}
		});

		// While build-on-save is on (auto-build off), a saved COBOL source or copybook builds its project.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(event -> {
			// Returns at once unless the toggle is on and the workspace is not auto-building.
			if (!(Boolean) saveCommand.getState("org.eclipse.ui.commands.toggleState").getValue() //$NON-NLS-1$
					|| ResourcesPlugin.getWorkspace().isAutoBuilding()) return;
			// A set, so several saved files in one project schedule a single build job for that
			// project.
			java.util.Set<IProject> projects = new java.util.HashSet<>();
			try {
				event.getDelta().accept(delta -> {
					IResource r = delta.getResource();
					// Only files whose content changed and that CobolCore recognizes as COBOL
					// source or copybooks mark their project; the visitor returns true so it
					// descends into every child delta.
					if (r instanceof IFile && (delta.getFlags() & IResourceDelta.CONTENT) != 0
							&& (CobolCore.isCobolFile((IFile) r) || CobolCore.isCopyFile(r))) projects.add(r.getProject());
					return true;
				});
			} catch (CoreException e) {
				// Projects found before the failure are still built.
				CobolPlugin.log(e);
			}
			for (IProject project : projects) {
				// Each project build runs in its own scheduled job rather than inside the change
				// notification.
				Job job = Job.create("COBOL Build on Save", monitor -> {
					project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
				});
				job.schedule();
			}
		}, IResourceChangeEvent.POST_CHANGE);
	}


	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Command command = event.getCommand();
		// Stays false for any other command id, in which case execute changes nothing.
		boolean newState = false;
		//Update the state when toggled
		if (command.getId().equalsIgnoreCase("com.welbenex.ecd.ui.commands.buildOnSave")) {
			//toggleCommandState returns the old state, this way we know if we have to enable or disable the now
			newState = !HandlerUtil.toggleCommandState(command);
		}
		
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// Enabling the toggle while auto-build is on switches auto-build off; ignore is set before
		// setDescription so that a command event raised by that change is passed over.
		if(workspace.isAutoBuilding() && newState){
			IWorkspaceDescription workspaceDesc = workspace.getDescription();
			workspaceDesc.setAutoBuilding(false);
			try {
				ignore = true;
				workspace.setDescription(workspaceDesc);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		if(newState){
			IPreferenceStore ips = DebugUIPlugin.getDefault().getPreferenceStore();
			// The preference is written only when the store already holds the key.
			if (ips.contains("org.eclipse.debug.ui.build_before_launch")) {
				ips.setValue("org.eclipse.debug.ui.build_before_launch", false);
			}
		}
		return null;
	}

}
