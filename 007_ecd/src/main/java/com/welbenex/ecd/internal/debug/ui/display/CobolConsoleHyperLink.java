/*
 * Console hyperlink that, when clicked, reads the whole console line holding the link, splits it
 * on "::" and opens the file named in the third field in the COBOL editor. It then selects the
 * line whose number is in the second field. getLinkText finds that line through the region the
 * console stores for this link, so the link must be added to the same console passed to the
 * constructor. Paths inside the workspace open as workspace files, and any other path opens
 * through the local file system.
 */
package com.welbenex.ecd.internal.debug.ui.display;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IHyperlink2;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

public class CobolConsoleHyperLink implements IHyperlink2
{
	private TextConsole fConsole;
	
	/**
	 * The console whose document and link regions getLinkText reads.
	 */
	public CobolConsoleHyperLink(TextConsole console) {
		fConsole = console;
	}

	@Override
	public void linkEntered() {}
	
	@Override
	public void linkExited() {}

	@Override
	public void linkActivated() {}

	@Override
	public void linkActivated(Event event) {
		String linkText = getLinkText();
		
		String links[] = linkText.split("::"); //$NON-NLS-1$
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IPath path = new Path(links[2]);
		// getFileForLocation returns null for a path outside the workspace, so the else branch
		// opens it by URI instead.
		IFile inFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
		try {
			IEditorPart editor;
			if (inFile != null) {
				editor = IDE.openEditor(page, inFile, "com.welbenex.ecd.ui.coboleditor"); //$NON-NLS-1$
			} else {
				IFileStore fileStore = EFS.getLocalFileSystem().getStore(path);
				editor = IDE.openEditor(page, fileStore.toURI(), "com.welbenex.ecd.ui.coboleditor", true); //$NON-NLS-1$
			}
			
			// If no editor opened, there is nothing to select.
			if (editor == null) {
				return;
			}

			if (editor instanceof ITextEditor) {
				ITextEditor editorText = (ITextEditor) editor;
				IDocument document = editorText.getDocumentProvider().getDocument(editorText.getEditorInput());
				if (document != null) {
					IRegion lineInfo = null;
					int lineno = Integer.valueOf(links[1]);
					lineInfo = document.getLineInformation(lineno - 1);
					
					if (lineInfo != null) {
						// Selects the whole line without its delimiter and scrolls it into view.
						editorText.selectAndReveal(lineInfo.getOffset(), lineInfo.getLength());
					}
				}
			}
			
		} catch (PartInitException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	protected TextConsole getConsole() {
		return fConsole;
	}
	

	/**
	 * Maps this link's region to its console line and returns that line minus its first three
	 * characters. An offset outside the document yields an empty string.
	 */
	protected String getLinkText() {
		try {
			IDocument document= getConsole().getDocument();
			IRegion region= getConsole().getRegion(this);
			int regionOffset= region.getOffset();
			int lineNumber= document.getLineOfOffset(regionOffset);
			IRegion lineInformation= document.getLineInformation(lineNumber);
			int lineOffset= lineInformation.getOffset();
			String line= document.get(lineOffset, lineInformation.getLength());
			return line.substring(3);
		} catch (BadLocationException e) {
			return "";
		}
	}

}
