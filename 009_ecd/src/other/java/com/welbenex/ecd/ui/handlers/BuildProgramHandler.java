/*
 * Builds the COBOL programs selected in the workbench, scheduling one background job per program.
 * isEnabled does the selection work: it clears and refills cobolResourceArray with the selected
 * files that CobolCore knows as COBOL programs, or with the active editor's file for a text
 * selection. execute then schedules a build job for each entry, so it depends on the list from the
 * most recent isEnabled call.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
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
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.PlatformUI;

public class BuildProgramHandler extends AbstractHandler {

	/**
	 * Shared between isEnabled, which fills it, and execute, which reads it; it holds only the
	 * last selection examined.
	 */
	ArrayList<IResource> cobolResourceArray = new ArrayList<IResource>();
	public Object execute(final ExecutionEvent event) throws ExecutionException {

		for (final IResource cobolResource : cobolResourceArray)
		{
			Job job = new Job("COBOL Build") { //$NON-NLS-1$
				protected IStatus run(IProgressMonitor monitor) {

					monitor.beginTask("Build Program", IProgressMonitor.UNKNOWN); //$NON-NLS-1$	

					IProject project = cobolResource.getProject();

					// The resource is added to CobolCore's build list and touched before the
					// incremental build, so the build sees it as changed.
					CobolCore.addToCobolBuildList(cobolResource);

					try {
						cobolResource.touch(null);
						project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);

					} catch (OperationCanceledException e) {
						//the build was canceled
					} catch (Exception e) {
						e.printStackTrace();
					}
					monitor.done();

					return Status.OK_STATUS;
				}
				/**
				 * Groups the job with the manual builds
				 */
				public boolean belongsTo(Object family) {
					// Places the job in the workspace's manual build family, so code that waits on
					// or cancels manual builds covers it too.
					return ResourcesPlugin.FAMILY_MANUAL_BUILD.equals(family);
				}
			};

			job.schedule();
		}

		return null;
	}

	/**
	 * Method enables build if we have at least one COBOL program selected and collects
	 * the selected COBOL programs to build.
	 * @see org.eclipse.core.commands.AbstractHandler#isEnabled()
	 */
	public boolean isEnabled(){
		boolean RC = false;
		// Each call starts from an empty list, so the result reflects only the current selection.
		cobolResourceArray.clear();
		final ISelectionService selectionService = 
			CobolPlugin.getActiveWorkbenchWindow().getSelectionService(); 
		ISelection selection = selectionService.getSelection();
		if (selection instanceof IStructuredSelection){
			Object[] objAry = ((IStructuredSelection)selection).toArray();
			for(Object obj : objAry){
				IResource resource = null;
				if(obj instanceof IResource){
					resource = ((IResource)obj);
				}else if(obj instanceof IAdaptable){
					resource = (IResource)((IAdaptable)obj).getAdapter(IResource.class);
				}

				// Folders and objects that neither are nor adapt to IResource are skipped.
				// Projects pass this check but are never added, since only IFile is handled below.
				if (resource == null || resource instanceof IFolder){
					continue;
				}
				Object syntaxCheck = null;
				String name = resource.getName();
				
				if(resource instanceof IFile){
					// The extension test is case-insensitive: "Main.JAVA" is skipped, while
					// "PAYROLL.cbl" is looked up by name in its project and added only when that
					// lookup finds a COBOL file.
					if(!name.toLowerCase().endsWith(".java") && !name.toLowerCase().endsWith(".smap")  && !name.toLowerCase().endsWith(".class")){	//$NON-NLS-1$	//$NON-NLS-2$ 	//$NON-NLS-3$
						syntaxCheck = CobolCore.getCobolFileWithName(resource.getProject(), resource.getName());
					}else {
						continue;
					}
	
					if (syntaxCheck != null) {
						RC = true;
						cobolResourceArray.add(resource);
					}
				}
			}
		}else if(selection instanceof TextSelection){
			// A text selection takes the active editor's file with no COBOL lookup or extension
			// test; a non-file input leaves the list empty.
			IEditorInput editorInput = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getEditorInput();
			if(editorInput instanceof IFileEditorInput){
				IFile file = ((IFileEditorInput)editorInput).getFile();
				RC = true;
				cobolResourceArray.add(file);
			}
		}
		return RC;
	}
}
