package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.util.ArrayList;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Jumps back to the most recently saved source location and pops it from the return stack.
 */
public class LocationTrackerHandler extends AbstractHandler 
{
	// var usage: used to implement return stack for location tracker from WatchPoint
	static ArrayList<String> returnSrc = new ArrayList<String>();
	/**
	 * Parallel to returnSrc; both lists must always be pushed and popped together so indexes stay
	 * paired.
	 */
	static ArrayList<Integer> returnLine = new ArrayList<Integer>();

	public LocationTrackerHandler() {
	}

	public static void addLocationToStack(String locationSrc, int locationLine)
	{
		returnSrc.add(locationSrc);
		returnLine.add(locationLine);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException 
	{
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Assumes a non-empty stack; isEnabled guards this, and an empty stack throws
		// IndexOutOfBoundsException.
		Path returnPath = new Path(returnSrc.get(returnSrc.size()-1));
		IFile selFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(returnPath);
		try 
		{

			// If the file is inside the workspace, open an editor on it.
			IEditorPart editor = null;
			if (selFile != null) {
				editor = IDE.openEditor(page, selFile, "com.welbenex.ecd.ui.coboleditor");
			} 
			else // If the file is outside the workspace, open a read-only editor on it.
			{
				IFileStore fileStore = EFS.getLocalFileSystem().getStore(returnPath);
				editor = IDE.openEditor(page, fileStore.toURI(), "com.welbenex.ecd.ui.coboleditor", true);
			}

			if (editor == null || !(editor instanceof CobolEditor)) 
			{
				MessageDialog.openInformation(null, "Location Tracker", "COBOL Text Editor was not used to open the file:\n" + (selFile!=null?selFile.getFullPath().toPortableString():returnSrc));
				return null;
			}

			CobolEditor textEditor = (CobolEditor) editor;

			IRegion lineInfo = null;
			try 
			{
				// try catch to eliminate annoying errors for non-existent line
				// (maybe file changed)
				lineInfo = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput()).getLineInformation(returnLine.get(returnLine.size()-1));
			} 
			catch (BadLocationException e) 
			{
			}
			if (lineInfo != null) 
			{
				textEditor.selectAndReveal(lineInfo.getOffset(),	lineInfo.getLength());
			}
		}
		catch (PartInitException e) 
		{
		}
		// The entry is popped even when opening or positioning fails, so a bad location cannot
		// block later returns.
		returnSrc.remove(returnSrc.size()-1);
		returnLine.remove(returnLine.size()-1);
		
		return null;
	}

	@Override
	public boolean isEnabled() 
	{
		if (returnSrc.size() > 0) // this is returnStack size > 0 (not anything to do with Undo...)
		{
			return true;
		} else
		{
			return false;
		}
	}
}
