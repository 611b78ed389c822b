/*
 * Provides a build command for the COBOL files selected in a view or open in the active editor.
 * isEnabled must run first. It rebuilds the resource and project lists from the current selection,
 * and execute reads those lists. execute clears the CobolBuilder on-demand list and refills it
 * with the selected resources, touching them first when the workspace auto-builds. It then
 * schedules one incremental build job for each distinct project.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.core.builder.impl.CobolBuilder;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.ArrayList;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class BuildProgramHandler extends AbstractHandler {

	/**
	 * Holds the distinct projects that own the resources in cobolResourceArray. isEnabled checks
	 * contains before adding, so three selected files in one project give a single build job.
	 */
	ArrayList<IProject> projectList = new ArrayList<>();
	/**
	 * Holds the resources accepted by the last isEnabled call, in selection order. execute reads
	 * this list but never clears it.
	 */
	ArrayList<IResource> cobolResourceArray = new ArrayList<>();

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		CobolBuilder.clearBuildOnDemand(); // clear the build-on-demand list

		if (ResourcesPlugin.getWorkspace().isAutoBuilding()) {
			// touch the selected resources so the auto build picks them up
			for (IResource resource : cobolResourceArray) {
				try {
					resource.touch(null);
				} catch (CoreException ignored) {
				}
			}
		}

		// Each selected resource is handed to CobolBuilder after the clear above and before any
		// job is scheduled.
		for (IResource resource : cobolResourceArray) {
			CobolBuilder.addToBuildOnDemand(resource);
		}

		for (IProject project : projectList) {

			// Each project gets its own job, and every job runs asynchronously after execute has
			// returned null.
			Job buildJob = new Job("COBOL User Requested Build") {

				@Override
				public boolean belongsTo(Object family) {
					return ResourcesPlugin.FAMILY_MANUAL_BUILD.equals(family);
				}

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					monitor.beginTask("Build Program", IProgressMonitor.UNKNOWN);

					// A cancelled build is swallowed and any other exception is only printed, so
					// the job always ends with OK status.
					try {
						project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
					} catch (OperationCanceledException ignored) {
					} catch (Exception e) {
						e.printStackTrace();
					}

					monitor.done();
					return Status.OK_STATUS;
				}
			};

			buildJob.schedule();
		}
		return null;
	}

	@Override
	public boolean isEnabled() {

		// Both fields are rebuilt from the current selection on every enablement check, so execute
		// acts on whatever was selected when enablement was last checked. The on-demand list is
		// left to the builds that execute scheduled.
		boolean isEnabled = false;
		cobolResourceArray.clear();
		projectList.clear();

		IWorkbenchWindow window = CobolPlugin.getActiveWorkbenchWindow();
		ISelection selection = window.getSelectionService().getSelection();

		// In a view selection, each element is used as a resource directly or through its
		// IResource adapter. Elements that are neither are skipped.
		if (selection instanceof IStructuredSelection) {

			Object[] objects = ((IStructuredSelection) selection).toArray();
			for (Object obj : objects) {

				IResource resource;

				if (obj instanceof IResource) {
					resource = (IResource) obj;
				} else if (obj instanceof IAdaptable) {
					IAdaptable adaptable = (IAdaptable) obj;
					resource = adaptable.getAdapter(IResource.class);
				} else {
					continue;
				}

				// Folders, failed adaptations and, below, anything that is not an IFile never
				// enable the command, so selecting a whole project does nothing.
				if (resource == null || resource instanceof IFolder) {
					continue;
				}

				Object file = null;
				String name = resource.getName();

				// The suffix checks ignore case. "Main.JAVA" lowercases to "main.java" and is
				// skipped, while "PAYROLL.cbl" goes on to the CobolCore lookup by project and
				// name.
				if (resource instanceof IFile && !name.toLowerCase().endsWith(".java") && !name.toLowerCase().endsWith(".smap") && !name.toLowerCase().endsWith(".class")) {

					file = CobolCore.getCobolFileWithName(resource.getProject(), resource.getName());
					// Only files that CobolCore finds by name in their project are kept, and one
					// match is enough to enable the command.
					if (file != null) {
						isEnabled = true;
						cobolResourceArray.add(resource);

						if (!projectList.contains(resource.getProject())) {
							projectList.add(resource.getProject());
						}
					}
				}
			}
		} else if (selection instanceof TextSelection) {

			// For a text selection, the active editor's file is taken as it is, without the suffix
			// or CobolCore checks that the structured branch applies.
			IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			IEditorInput editorInput = editorPart.getEditorInput();

			if (editorInput instanceof IFileEditorInput) {
				IFileEditorInput editorFileInput = (IFileEditorInput) editorInput;
				IFile file = editorFileInput.getFile();

				isEnabled = true;
				cobolResourceArray.add(file);

				if (!projectList.contains(file.getProject())) {
					projectList.add(file.getProject());
				}
			}
		}

		return isEnabled;
	}
}
