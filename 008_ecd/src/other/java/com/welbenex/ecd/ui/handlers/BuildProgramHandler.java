/*
 * Builds the COBOL files that are selected in the workbench or open in the active editor.
 * isEnabled clears and refills two lists from the current selection: the chosen resources and
 * their distinct projects. execute acts on whatever those lists hold, so it depends on isEnabled
 * having been called for the same selection. With auto-build on, each resource is only touched.
 * Otherwise each resource is registered with CobolBuilder for an on-demand build, and one
 * background job per project touches and builds that project.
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
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class BuildProgramHandler extends AbstractHandler {
	/**
	 * Filled by isEnabled; each project appears once.
	 */
	ArrayList<IProject> projectList = new ArrayList<IProject>();;
	ArrayList<IResource> cobolResourceArray = new ArrayList<IResource>();;
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		// Touching marks each resource as changed; failures are ignored and the remaining
		// resources are still touched.
		if (ResourcesPlugin.getWorkspace().isAutoBuilding() == true) {
			for (IResource resource : cobolResourceArray) {
				try {
					resource.touch(null);
				} catch (CoreException e) {}
			}
			return null;
		}

		for (IResource resource : cobolResourceArray) {
			// Every resource is registered before any of the project build jobs is scheduled.
			CobolBuilder.addToBuildOnDemand(resource);
		}
		
		for (final IProject project : projectList) {
			// One job is created per project, not per file.
			Job job = new Job("COBOL User Requested Build") {
				protected IStatus run(IProgressMonitor monitor) {
					monitor.beginTask("Build Program", -1);
					try {
						project.touch(null);
						// Cancellation is ignored and other exceptions are printed; the job
						// reports OK either way.
						project.build(10, monitor);
					} catch (OperationCanceledException oce) {
						// ignore;
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					monitor.done();
					return org.eclipse.core.runtime.Status.OK_STATUS;
				}

				// Membership in the workspace manual-build job family lets code that waits for or
				// cancels manual builds include these jobs.
				public boolean belongsTo(Object family) {
					return ResourcesPlugin.FAMILY_MANUAL_BUILD.equals(family);
				}
			};
			job.schedule();
		}
 		return null;
	}

	public boolean isEnabled() {
		
		boolean result = false;
		// Both lists are rebuilt on every call, so execute never sees an earlier selection.
		cobolResourceArray.clear();
		projectList.clear();

		IWorkbenchWindow activeWindow = CobolPlugin.getActiveWorkbenchWindow();
		ISelectionService selectionService = activeWindow.getSelectionService();

		ISelection selection = selectionService.getSelection();

		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			Object[] selectedObjects = ss.toArray();

			for (Object element : selectedObjects) {
				IResource resource = null;
				// Elements that are neither resources nor adaptable are skipped, as are elements
				// that adapt to no resource, and folders.
				if (element instanceof IResource) 
					resource = (IResource) element;
				else if (element instanceof IAdaptable) {
					@SuppressWarnings("rawtypes")
					IAdaptable adaptable = (IAdaptable) element;
					resource = (IResource) adaptable.getAdapter(IResource.class);
				} else
					continue;
				
				if (resource == null || resource instanceof IFolder)
					continue;
				
				Object file = null;
				String name = resource.getName();
				// Files ending in .java, .smap or .class, in any letter case, are excluded; any
				// other file counts only if CobolCore finds a COBOL file of that name in its
				// project.
				if (resource instanceof IFile
						&& name.toLowerCase().endsWith(".java") == false
						&& name.toLowerCase().endsWith(".smap") == false
						&& name.toLowerCase().endsWith(".class") == false) {
					file = CobolCore.getCobolFileWithName(resource.getProject(), resource.getName());
					if (file != null) {
						result = true;
						cobolResourceArray.add(resource);
						if (projectList.contains(resource.getProject()) == false)
							projectList.add(resource.getProject());
					}
				}
			}
		} else if (selection instanceof TextSelection) {
			// For a text selection, the active editor's file is taken as is, without the COBOL
			// name check applied to structured selections.
			IEditorPart ep = PlatformUI.getWorkbench()
			.getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			IEditorInput input = ep.getEditorInput();
			if (input instanceof IFileEditorInput) {
				IFileEditorInput ffInput = (IFileEditorInput) input;
				IFile file = ffInput.getFile();
				result = true;
				cobolResourceArray.add(file);
				if (projectList.contains(file.getProject()) == false)
					projectList.add(file.getProject());

			}
		}

		return result;
	}
}
