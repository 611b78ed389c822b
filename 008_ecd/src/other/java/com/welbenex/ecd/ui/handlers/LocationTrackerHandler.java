/*
 * Keeps a stack of source locations and, when the command runs, reopens the newest one in the
 * COBOL editor and pops it. Callers push a path and line number through addLocationToStack. The
 * two static lists are added to and removed from together in this class, so they act as one stack
 * of pairs. isEnabled reports whether any location is waiting.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.net.URI;
import java.util.ArrayList;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class LocationTrackerHandler extends AbstractHandler {

	static ArrayList<String> returnSrc = new ArrayList<String>();
	static ArrayList<Integer> returnLine = new ArrayList<Integer>();
	
	
	public static void addLocationToStack(String src, int line){
		returnSrc.add(src);
		returnLine.add(line);
	}
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		// The stored string is used as a filesystem path: a file under the workspace opens through
		// its IFile, anything else through a local-filesystem URI.
		Path path = new Path(returnSrc.get(returnSrc.size() - 1));
		IFile srcIFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
		CobolEditor editor = null; 
		IEditorPart openEditor = null;
		try {
			if (srcIFile != null)
				openEditor = IDE.openEditor(activePage, srcIFile, "com.welbenex.ecd.ui.coboleditor");
			else {
				URI fileURI = EFS.getLocalFileSystem().getStore(path).toURI();
				openEditor = IDE.openEditor(activePage, fileURI, "com.welbenex.ecd.ui.coboleditor", true);
			}
			editor = (CobolEditor)openEditor;
			try{
				IDocumentProvider provider= editor.getDocumentProvider();
				IDocument document= provider.getDocument(editor.getEditorInput());
				// The line number is handed to getLineInformation unchanged, so it is zero-based;
				// the whole line is selected and scrolled into view.
				IRegion line= document.getLineInformation(returnLine.get(returnLine.size() - 1));
				if (line != null) {
					editor.selectAndReveal(line.getOffset(), line.getLength());
				}
			}catch(BadLocationException x){}
		} catch (PartInitException e) {
		}
		// The pop happens even after a PartInitException or BadLocationException, so a failing
		// location is dropped rather than retried.
		returnSrc.remove(returnSrc.size() - 1);
		returnLine.remove(returnLine.size() - 1);
        return null;
    }

    
    @Override
    public boolean isEnabled() {
    	 if(returnSrc.size() > 0)	//We have a location to return to..
    	 	return true;
    	 return false;
    }
}
