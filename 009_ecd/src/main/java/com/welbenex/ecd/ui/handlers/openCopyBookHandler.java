/*
 * Opens the COBOL copybook named by the word under the cursor in the COBOL editor. isEnabled reads
 * the word through CobolEditorContextBaseHandler, resolves it with the editor's checkCopyFile, and
 * caches the path and source position in fields. execute reads those fields, so it relies on a
 * preceding isEnabled that returned true. A workspace file opens as an IFile and any other
 * location through the local EFS store; after the editor opens, the original position is pushed
 * onto LocationTrackerHandler's stack.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.ui.text.ICobolReservedWords;

import java.net.URI;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class openCopyBookHandler extends AbstractHandler {
	
	/**
	 * Resolved copybook location, written by isEnabled and read by execute.
	 */
	String copyBookPath;
	String SrcPath;
	int Line;
	
	/**
	 * Static flag reset on every isEnabled call and set only when a copybook path was found.
	 */
	protected static boolean isCopyBook=false; 
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		Path fromPath = new Path(copyBookPath);

		// getFileForLocation gives null for a path outside the workspace, which selects the EFS
		// branch below.
		IFile ifile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(fromPath);
	
		try {
			if(ifile != null){
				IDE.openEditor(page,ifile, "com.welbenex.ecd.ui.coboleditor");
			}
			else{
				URI fileURI = EFS.getLocalFileSystem().getStore(fromPath).toURI();
				IDE.openEditor(page, fileURI, "com.welbenex.ecd.ui.coboleditor", true);
			}
			// Reached only after the editor opened; a PartInitException skips recording the
			// position.
			LocationTrackerHandler.addLocationToStack(SrcPath,Line);
			
		} catch (PartInitException e) {
			ECErrorDialog.openError("COBOL Editor Context Menu","openCopyBookHandler", e);
		}
		return null;
	}

	@Override
	public boolean isEnabled() {
		isCopyBook = false;
		if(!CobolEditorContextBaseHandler.loadWordInfo(-1))
			return false;
		if(CobolEditorContextBaseHandler.isReserved())
			return false;
		SrcPath = CobolEditorContextBaseHandler.SrcPath;
		Line = CobolEditorContextBaseHandler.Line;
		String cobolWord = CobolEditorContextBaseHandler.cobolWord.toUpperCase();
		// A word that parses as a number is never treated as a copybook name, so a successful
		// parse falls through to return false; only the NumberFormatException path looks for a
		// file.
		try{
			Double.parseDouble(cobolWord);
		}
		catch(NumberFormatException pe){
			copyBookPath = CobolEditorContextBaseHandler.editorPart.checkCopyFile(cobolWord);
			if(copyBookPath ==null )
			{
				// Retries with the text before the first period, e.g. "CUSTREC." becomes
				// "CUSTREC", unless that stem is a reserved word.
				if(cobolWord.indexOf('.')!=-1)
				{
					cobolWord =cobolWord.substring(0, cobolWord.indexOf('.'));
					if(isReservedWord(cobolWord)) 
						return false;
					copyBookPath = CobolEditorContextBaseHandler.editorPart.checkCopyFile(cobolWord);
				}

				if(copyBookPath ==null )
					return false;
			}
			isCopyBook = true;

			return true;
		}
		return false;
	}
	/**
	 * True when s appears in any of the eight reserved-word lists; callers pass upper-case words.
	 */
	private boolean isReservedWord(String s)
	{
		boolean returnVal=false;
		if(ICobolReservedWords.CobolStandardWords.contains(s) || ICobolReservedWords.Cobol85Words.contains(s)||
				ICobolReservedWords.DGWords.contains(s)|| ICobolReservedWords.HPWords.contains(s) ||
				ICobolReservedWords.IBMWords.contains(s)  ||ICobolReservedWords.RMWords.contains(s) ||
				ICobolReservedWords.VaxWords.contains(s)|| ICobolReservedWords.ACUGTWords.contains(s)){
				returnVal = true;
			}
		return returnVal;	
	}
}
