/*
 * Decides from the word under the caret in the active COBOL editor whether a find-references
 * action can run, and passes the details to the handlers through shared static fields. It rejects
 * positions in comments or the ignore area, reserved words, numeric literals and names that follow
 * COPY. Along the way it stores the upper-cased word, whether that word looks like a paragraph
 * name, the source file's absolute path and the editor's tab width in ReferencesHandler.
 * RefWorkSetHandler.actionEnabled is set to true only when the test returns true.
 */
package com.welbenex.ecd.ui.testers;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.handlers.RefWorkSetHandler;
import com.welbenex.ecd.ui.handlers.ReferencesHandler;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.CobolWordFinder;

import java.io.File;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class CobolReferencesTester extends PropertyTester {

	public static final String PROPERTY_COBOL_IDENT = "isCobolIdent";

	/**
	 * Constructor for CobolReferencesTester 
	 */
	public CobolReferencesTester() {
		super();
	}

	/**
	 * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object,
	 *      java.lang.String, java.lang.Object[], java.lang.Object)
	 */
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {		

		/*
		 * Called HERE to determine whether the word under the cursor is a COBOL
		 * identifier whose references can be looked up.
		 */
		RefWorkSetHandler.actionEnabled = false;
		// actionEnabled has just been cleared, so every early false return below leaves the
		// work-set action disabled.
		if(PlatformUI.getWorkbench() == null ) return false;
		if(PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null ) return false;
		if(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage() == null) return false;
		if(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor() == null) return false;
		CobolEditor activeEditor   = (CobolEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		
		// The cast assumes the selection provider yields a text selection, whose offset is the
		// caret position when nothing is selected.
		ITextSelection textSelection = (ITextSelection)activeEditor.getSite().getSelectionProvider().getSelection();
		if(textSelection == null) return false;

		int offset = textSelection.getOffset();
		
		IDocument document = ((ITextEditor) activeEditor ).getDocumentProvider().getDocument( activeEditor.getEditorInput() );
		
		CobolTextTools textTools = CobolPlugin.getDefault().getCobolTextTools();
		// Figure out what COBOL 'thing' the cursor was over.
		IDocumentPartitioner partitioner = document.getDocumentPartitioner();
		// A document that has no partitioner yet gets one from CobolTextTools, connected and then
		// installed, so later getContentType calls and other users of the document see the same
		// partitions.
		if ( partitioner == null ) {
			partitioner = textTools.createDocumentPartitioner();
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}

		String partitionType = partitioner.getContentType(offset);
	    if(partitionType.equals("__cobol_ignore_area") ||
	    		partitionType.equals("__cobol_single_line_comment") ||
	    		partitionType.equals("__cobol_multi_line_comment"))
	        return false;

		String word = null;
		try {
			IRegion wordRegion = null;

			wordRegion = CobolWordFinder.findCobolWord(document, offset);
			if ( wordRegion != null ) {

				if ( wordRegion.getLength() != 0 ) {
					word = document.get(wordRegion.getOffset(), wordRegion.getLength());
					// The shared word is set before the remaining checks, so it can still hold a
					// rejected word after a false return.
					ReferencesHandler.referenceWord = word;
				}
				else return false;
			}
			else return false;
			
			if(ReferencesHandler.referenceWord == null || ReferencesHandler.referenceWord.isEmpty()) return false;
			// A trailing period ends a COBOL sentence and is not part of the name, so "total-amt."
			// becomes "TOTAL-AMT" after the upper-casing below.
			if(ReferencesHandler.referenceWord.endsWith(".")) 
				ReferencesHandler.referenceWord = ReferencesHandler.referenceWord.substring(0, ReferencesHandler.referenceWord.length()-1);
			ReferencesHandler.referenceWord = ReferencesHandler.referenceWord.toUpperCase();

			if(CobolPlugin.isReservedWord(ReferencesHandler.referenceWord)) return false;
			
			/* Figure out whether this was COPY usage */
			char chr;
			// Walks backwards from the start of the word, skipping every character that is not a
			// letter, digit, underscore or period, to reach the word before it.
			int i = wordRegion.getOffset();
			String prev_word = null;
			while (!(i == 0)) {
				i--;
				chr = document.getChar(i);
				if (!(Character.isLetterOrDigit(chr) || (chr == '_') || (chr == '.')))
					continue;
				String prevPartitionType = partitioner.getContentType(i);
			    // If that previous word lies in a comment, string or ignore area, the test fails
			    // instead of looking further back.
			    if(prevPartitionType.equals("__cobol_ignore_area") ||
			    		prevPartitionType.equals("__cobol_single_line_comment") ||
			    		prevPartitionType.equals("__cobol_string") ||
			    		prevPartitionType.equals("__cobol_string") ||
			    		prevPartitionType.equals("__cobol_multi_line_comment"))
			        return false;
			    
				IRegion wordRegion_copy = CobolWordFinder.findCobolWord(document, i);
				
				if ( wordRegion_copy.getLength() != 0 ) {
					word = document.get(wordRegion_copy.getOffset(), wordRegion_copy.getLength());
				}
				else return false;
								
				// A name after COPY is a copybook name, so it is not offered for references.
				if(word.equalsIgnoreCase("COPY")) {
					return false;
				} else {
					prev_word = word;
				}
				break;
			}
			// prev_word is null only when the loop ran down to offset 0 without a break, and the i
			// == 0 check comes first, so it is never dereferenced as null. For example, in
			// "PERFORM CALC-TAX" the previous word is PERFORM, so CALC-TAX is marked as a
			// paragraph, while a word after MOVE is not. Only PERFORM is compared ignoring case,
			// and THRU, THROUGH and GOTO must match exactly.
			ReferencesHandler.isPara = false;
			if (i == 0 || prev_word.equalsIgnoreCase("PERFORM") || prev_word.equals("THRU") || prev_word.equals("THROUGH") || prev_word.equals("GOTO") || prev_word.endsWith(".") || prev_word.startsWith("END-")) {
				ReferencesHandler.isPara = true;
			}
			try{
				// A word that parses as a number, such as "100" or "1.5", is a literal and is
				// rejected, so only the NumberFormatException path continues.
				Double.parseDouble(ReferencesHandler.referenceWord);
				return false;
			} catch(NumberFormatException e)
			{				
				if(activeEditor.getEditorInput() instanceof IFileEditorInput){
					IFileEditorInput ife = (IFileEditorInput)activeEditor.getEditorInput();								
					// Workspace files are resolved through their location URI, and any other input
					// is cast to FileStoreEditorInput and resolved through its URI path.
					ReferencesHandler.referenceSrc = new File(URIUtil.toPath(ife.getFile().getLocationURI()).toOSString()).getAbsolutePath();
				} else {
					FileStoreEditorInput ifs = (FileStoreEditorInput) activeEditor.getEditorInput();
					ReferencesHandler.referenceSrc = new File(ifs.getURI().getPath()).getAbsolutePath();

				}				
				if ( activeEditor != null ) 
				{
					Object adapter = activeEditor.getAdapter(ITextOperationTarget.class);
					if ( adapter instanceof ITextViewer) {
						// The tab width of the editor's text widget is passed on to the references
						// handler.
						ReferencesHandler.tabspc = ((ITextViewer) adapter).getTextWidget().getTabs();
					}
				}				
				// This is set last, so the work-set action is enabled only after all the shared
				// fields above have been filled.
				RefWorkSetHandler.actionEnabled = true;	
									
				return true;
			} 
		} catch (BadLocationException e){
			// A position outside the document during the word lookups is treated as no identifier.
			return false;
		}
	}

}
