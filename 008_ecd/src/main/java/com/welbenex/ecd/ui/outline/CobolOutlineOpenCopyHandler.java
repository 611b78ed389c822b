/*
 * Command handler that takes the one outline element selected in the context menu and opens the
 * file named by its extra field in the COBOL editor. A workspace file is opened as a resource; a
 * path outside the workspace is opened through the local file store's URI.
 */
package com.welbenex.ecd.ui.outline;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.IDE;

public class CobolOutlineOpenCopyHandler extends AbstractHandler {

	/**
	 * Open and activate the editor associated with this copy element.
	 * Can open files that are NOT in the build path.
	 * 
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
    	ISelection selection = HandlerUtil.getActiveMenuSelection(event);
    	IWorkbenchPage activePage = HandlerUtil.getActiveWorkbenchWindow(event).getActivePage();
    	if (selection.isEmpty()) 
    		return null;

    	IStructuredSelection structuredSelection = (IStructuredSelection)selection;
    	// Nothing happens unless exactly one item is selected.
    	if (structuredSelection.size() != 1)
    		return null;
    	Object firstElement = structuredSelection.getFirstElement();
    	if (firstElement instanceof CobolOutlineElement) {
    		IPath path = Path.fromOSString(((CobolOutlineElement)firstElement).getExtraInfo());
    		// getFileForLocation gives null for a location outside the workspace, which sends the
    		// path to the file-store branch.
    		IFile iFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
				try {
					if (iFile != null) {
						IDE.openEditor(activePage, iFile, "com.welbenex.ecd.ui.coboleditor");
					} else {
						IFileStore fileStore = EFS.getLocalFileSystem().getStore(path);
						// The final true activates the opened editor.
						IDE.openEditor(activePage, fileStore.toURI(), "com.welbenex.ecd.ui.coboleditor", true);
					}
				} catch (PartInitException e) {
				}
    	}
		return null;
	}
}
