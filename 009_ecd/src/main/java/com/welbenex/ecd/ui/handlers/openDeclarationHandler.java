/*
 * Moves the selection in the active COBOL editor to the line that declares the word under the
 * cursor. isEnabled locates the word at the selection offset and rejects comments, ignore areas,
 * empty words, reserved words and plain integers. For the remaining words it stores the line
 * reported by CobolEditor.checkParaLine in declLine, and execute then selects that whole line.
 * execute depends on a preceding isEnabled that returned true, and both methods cast the active
 * editor to CobolEditor.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.CobolWordFinder;
import com.welbenex.ecd.ui.text.ICobolReservedWords;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

public class openDeclarationHandler extends AbstractHandler{
	/**
	 * Declaration line shared from isEnabled to execute; -1 means checkParaLine found nothing.
	 */
	int declLine=0;
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		IWorkbenchPage wbPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		CobolEditor cobolEditor = (CobolEditor) wbPage.getActiveEditor();
		IDocument document = ((ITextEditor)cobolEditor).getDocumentProvider().
		getDocument(cobolEditor.getEditorInput());
		
		try {
			IRegion r = document.getLineInformation(declLine-1);

			if (r != null) {
				cobolEditor.selectAndReveal(r.getOffset(), r.getLength());
			}
		} catch (BadLocationException e) {
		}
		
		return null;
	}

	@Override
	public boolean isEnabled() {
		CobolEditor cobolEditor = (CobolEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		
		ITextSelection selection = (ITextSelection) cobolEditor.getSite().getSelectionProvider().getSelection();
		int cursorLocation = selection.getOffset();
		IDocument document = ((ITextEditor)cobolEditor).getDocumentProvider().
													getDocument(cobolEditor.getEditorInput());
		CobolTextTools tools = CobolPlugin.getDefault().getCobolTextTools();
		IDocumentPartitioner partitioner = document.getDocumentPartitioner();
		
		// A document without a partitioner gets one from the plugin's text tools, connected and
		// installed so its content types can be read; it stays attached for later calls.
		if (partitioner == null)
		{
			partitioner = tools.createDocumentPartitioner();
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}
		// A cursor inside a comment or the ignored area never enables the command.
		String contentType = partitioner.getContentType(cursorLocation);
		if(contentType.equals("__cobol_ignore_area") ||
			    contentType.equals("__cobol_single_line_comment") ||
			    contentType.equals("__cobol_multi_line_comment"))
		{
			return false;
		}
		
		IRegion r = null;
		String cobolword = null;
		try {
			r = CobolWordFinder.findCobolWord(document,cursorLocation );
			// An empty region means there is no COBOL word at the cursor.
			if(r.getLength() == 0 )
				return false;
			cobolword = document.get(r.getOffset(),r.getLength());
			if(cobolword == null)
				return false;
			else if(cobolword.isEmpty())
				return false;
			if(isReservedWord(cobolword.toUpperCase()))
				return false;
			// An integer such as "100" parses and ends in return false; any other word throws, and
			// the declaration lookup runs in the catch.
			Integer.parseInt(cobolword);
		} catch(NumberFormatException pe){
			
			declLine = cobolEditor.checkParaLine(cobolword);
			if (declLine == -1)
			{
				// If no line was found, retries with the text before the first period, e.g.
				// "MAIN-PARA." becomes "MAIN-PARA", unless that stem is reserved.
				if(cobolword.indexOf('.')!=-1)
				{
					cobolword =cobolword.substring(0, cobolword.indexOf('.'));
					if(isReservedWord(cobolword.toUpperCase())) 
						return false;
					declLine = cobolEditor.checkParaLine(cobolword);
				}
				if(declLine == -1 )
					return false;
			}
			return true;
		}catch (BadLocationException e)
		{
			return false;
		}
		return false;
	}
	/**
	 * Matches s against the eight reserved-word lists; the callers here upper-case the word first.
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
