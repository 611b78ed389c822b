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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

/**
 * Opens the file referenced by the double-clicked node in the Outline view.
 * Ignores selection of a file itself; in such a case, the double-click should
 * open the Eclipse editor for the file.
 */
public class CobolOutlineOpenAction extends Action {

	IWorkbenchPage page;
	ISelectionProvider selectionProvider;

	public CobolOutlineOpenAction(IWorkbenchPage page,
			ISelectionProvider selectionProvider) {
		this.page = page;
		this.selectionProvider = selectionProvider;
	}

	@Override
	public void run() {
		ISelection selection = selectionProvider.getSelection();

		// First, check of selection exists, and only one item is selected.
		// Otherwise, do nothing.
		if (selection.isEmpty())
			return;
		// The cast assumes the provider always returns a structured selection; any other selection
		// type would throw here.
		IStructuredSelection selItems = (IStructuredSelection) selection;
		if (selItems.size() != 1)
			return;

		// Also check to see if it's a CobolOutlineElement
		if (!(selItems.getFirstElement() instanceof CobolOutlineElement))
			return;

		CobolOutlineElement selElement = (CobolOutlineElement) selItems
				.getFirstElement();

		// Intercept errors at this point and just exit silently.
		int entityline = selElement.getLine();
		// Walks up to the root node, whose model file names the source; this relies on every
		// element chain ending at a "ROOT" node, and the != compares references, so only the same
		// string instance as the literal ends the loop.
		while (selElement.getType() != "ROOT") //$NON-NLS-1$
			selElement = selElement.getParent();
		File modelFile = CobolOutlineModel.getModelFile(selElement);
		// Not much else for us to do...
		if (modelFile == null)
			return;

		// A file outside the workspace gets a null IFile here, which sends the open through the
		// local file store below.
		IPath path = Path.fromOSString(modelFile.getAbsolutePath());
		IFile alfile = ResourcesPlugin.getWorkspace().getRoot()
				.getFileForLocation(path);

		// Open editor window on the selection
		try {
			IEditorPart editor = null;
			if (alfile != null) {
				// IFile resource found -- open via this resource
				editor = IDE.openEditor(page, alfile,
						"com.welbenex.ecd.ui.coboleditor"); //$NON-NLS-1$
			} else {
				// No matching IFile resource found -- open via file store
				IFileStore fileStore = EFS.getLocalFileSystem().getStore(path);
				editor = IDE.openEditor(page, fileStore.toURI(),
						"com.welbenex.ecd.ui.coboleditor", true); //$NON-NLS-1$
			}

			// Another editor may be bound to the file, so the line cannot be revealed unless the
			// result is a CobolEditor.
			if (editor == null || !(editor instanceof CobolEditor)) {
				// pop up a dialog to indicate the editor could not be opened.
				MessageDialog
						.openInformation(
								null,
								"Outline Open Action", //$NON-NLS-1$
								"COBOL Text Editor was not used to open the file:\n" //$NON-NLS-1$
										+ ((alfile != null) ? (alfile
												.getFullPath()
												.toPortableString()) //$NON-NLS-1$
												: modelFile.getAbsolutePath()));
				return;
			}

			CobolEditor cobolEditor = (CobolEditor) editor;

			IRegion line = null;
			// A stale line number past the end of the document throws BadLocationException, which
			// is swallowed so the file still opens.
			try {
				// Outline lines are 1-based while document lines are 0-based, so line 12 in the
				// outline selects document line 11.
				line = cobolEditor.getDocumentProvider()
						.getDocument(cobolEditor.getEditorInput())
						.getLineInformation(entityline - 1);
				if (line != null)
					cobolEditor.selectAndReveal(line.getOffset(), line
							.getLength());
			} catch (BadLocationException e) {
			}

		} catch (PartInitException pie) {
		}
	}
}
