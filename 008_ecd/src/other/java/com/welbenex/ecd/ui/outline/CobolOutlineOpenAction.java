/*
 * Opens the source file behind the selected outline element and selects the line that element
 * records. It climbs from the element to a ROOT and asks CobolOutlineModel.getModelFile for the
 * file cached for that root. It then opens that file in the COBOL editor, as a workspace file or,
 * outside the workspace, through a local file-store URI, and selects the whole line.
 */
package com.welbenex.ecd.ui.outline;

import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class CobolOutlineOpenAction extends Action {
	IWorkbenchPage page;
	ISelectionProvider selectionProvider;
	
	public CobolOutlineOpenAction(IWorkbenchPage page, ISelectionProvider selectionProvider) {
		this.page = page;
		this.selectionProvider = selectionProvider;
	}
	
    public void run() {
    	ISelection selection = selectionProvider.getSelection();
    	if (selection.isEmpty())
    		return;
    	IStructuredSelection structuredSelection = (IStructuredSelection)selection;
    	if (structuredSelection.size() != 1)
    		return;
    	if (structuredSelection.getFirstElement() instanceof CobolOutlineElement) {
    		CobolOutlineElement element = (CobolOutlineElement)structuredSelection.getFirstElement();
    		// The line is read before the loop below reassigns element to its ancestors.
    		int line = element.getLine();
    		while (element.getType() != "ROOT") {
    			element = element.getParent();
    		}
    		File file = CobolOutlineModel.getModelFile(element);
    		// getModelFile only knows the top ROOT instance currently cached, so any other root
    		// ends the action here.
    		if (file == null)
    			return;
    		IPath path = Path.fromOSString(file.getAbsolutePath());
    		IFile iFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
			try {
				CobolEditor cobolEditor;
				if (iFile != null) {
					cobolEditor = (CobolEditor)IDE.openEditor(page, iFile, "com.welbenex.ecd.ui.coboleditor");
				} else {
					IFileStore fileStore = EFS.getLocalFileSystem().getStore(path);
					cobolEditor = (CobolEditor)IDE.openEditor(page, fileStore.toURI(), "com.welbenex.ecd.ui.coboleditor", true);
				}
				IRegion region = null;
				try {
					region = cobolEditor.getDocumentProvider().getDocument(cobolEditor.getEditorInput()).getLineInformation(line-1);
					if (region != null)
						cobolEditor.selectAndReveal(region.getOffset(), region.getLength()); 
				} catch (BadLocationException e) {
					/*
					 * The line is not in the document; nothing to select.
					 */
				}
			} catch (PartInitException e) {
			}
    	}
    }
}
