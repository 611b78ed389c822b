/*
 * Decides, for the workbench's menu expressions, whether the cursor in the active COBOL editor
 * sits on a word that can have references, and publishes what it finds through static fields of
 * ReferencesHandler and RefWorkSetHandler. The test reads the active editor's document and
 * selection and checks the partition type at the cursor. It then extracts and normalises the word,
 * rejects reserved words, COPY operands and numeric literals, and marks whether the word is a
 * paragraph name. The source path, tab width and enable flag are set only when every check passes,
 * and handlers read these as shared state.
 */
package com.welbenex.ecd.ui.testers;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.handlers.RefWorkSetHandler;
import com.welbenex.ecd.ui.handlers.ReferencesHandler;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.CobolWordFinder;
import com.welbenex.ecd.ui.text.ICobolReservedWords;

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
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Holds no state of its own; every result goes into static fields of the handler classes.
 */
public class CobolReferencesTester extends PropertyTester 
{
	/**
	 *  handler: makes Reference Cascade menu visible only when cursor is on a cobol word
	 */
	public static final String PROPERTY_COBOL_IDENT 		= "isCobolIdent";

	/**
	 * Answers the same way for any receiver, property, args and expectedValue. The enable flag is
	 * cleared first, so every early false leaves actionEnabled off.
	 */
	@SuppressWarnings("restriction")
	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue)
	{

		RefWorkSetHandler.actionEnabled = false;
		if (null == PlatformUI.getWorkbench()) return false;
		if (null == PlatformUI.getWorkbench().getActiveWorkbenchWindow()) return false;
		if (null == PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()) return false;
		if (null == PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor()) return false;
		
		// The cast assumes the active editor is a CobolEditor; any other editor type raises
		// ClassCastException here.
		CobolEditor editor = 
			(CobolEditor)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		
		ITextSelection selection = (ITextSelection)editor.getSite().getSelectionProvider().getSelection();
		if (null == selection) return false;
		int cursorOffset = selection.getOffset();

		IDocument document = ((ITextEditor)editor).getDocumentProvider().getDocument(editor.getEditorInput());

		CobolTextTools cobolTextTools = CobolPlugin.getDefault().getCobolTextTools();

		// If the document has no partitioner, a COBOL one is connected and installed, so the
		// content-type queries below always have one and later calls reuse it.
		IDocumentPartitioner partitioner = document.getDocumentPartitioner();
		if (null == partitioner)
		{
			partitioner = cobolTextTools.createDocumentPartitioner();
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}

	    String type = partitioner.getContentType(cursorOffset);

	    // A word inside a comment or the ignore area has no references.
	    if (type.equals("__cobol_ignore_area") || 
	    	type.equals("__cobol_single_line_comment") || 
	    	type.equals("__cobol_multi_line_comment"))
			return false;

	    String prevWord = null;

	    try 
	    {
	    	IRegion IReg = CobolWordFinder.findCobolWord(document, cursorOffset);

	    	if (null == IReg)
		    {
		    	return false;
		    }

		    if (IReg.getLength() == 0)
		    {
		    	return false;
			}
		    
		    // The word is stored in the shared field before the remaining checks, so a later
		    // rejection leaves it holding the rejected word.
		    ReferencesHandler.referenceWord = document.get(IReg.getOffset(), IReg.getLength());

		    if (null == ReferencesHandler.referenceWord ||
		    	ReferencesHandler.referenceWord.isEmpty())
		    {
		    	return false;
		    }

		    // A trailing period is dropped, so MAIN-PARA. becomes MAIN-PARA. The word is then
		    // uppercased for the reserved-word lookup.
		    if (ReferencesHandler.referenceWord.endsWith(".")) 
		       ReferencesHandler.referenceWord = ReferencesHandler.referenceWord.substring(0,
		    															ReferencesHandler.referenceWord.length() - 1);
		    
			ReferencesHandler.referenceWord = ReferencesHandler.referenceWord.toUpperCase();

		    if (isReservedWord(ReferencesHandler.referenceWord))
		    	return false;
		    
			int offset;
			offset = IReg.getOffset();    	
			// Walks left from the word's start, past spaces and punctuation, to the first
			// character of a previous word; if none is found, offset ends at 0.
			while (offset != 0)
			{

				offset -= 1;
				char ch = document.getChar(offset); 
				if (Character.isLetterOrDigit(ch) ||
					ch == '_' ||
					ch == '.')
				{
					// If that previous word is in a comment, string or ignore area, the test fails
					// rather than looking further back.
					type = partitioner.getContentType(offset);
					if (type.equals("__cobol_ignore_area") || 
						type.equals("__cobol_single_line_comment") || 
						type.equals("__cobol_multi_line_comment") ||
						type.equals("__cobol_string") ||
						type.equals("__cobol_string"))
						return false;
					
				    IReg = CobolWordFinder.findCobolWord(document, offset);

				    if (IReg.getLength() == 0)
						return false;

					prevWord = document.get(IReg.getOffset(), IReg.getLength());
					// The operand of COPY is a copybook name, not a reference.
					if (prevWord.equalsIgnoreCase("COPY"))
						return false;
					else
						break;
				}
			}

			// find out if current reference if of para type
			ReferencesHandler.isPara = false;
		    // An offset of 0 means no previous word was seen, which also keeps a null prevWord
		    // from being read. For example, PERFORM 100-INIT gives prevWord PERFORM, so isPara
		    // becomes true. PERFORM matches in any case, but the other keywords match only in
		    // upper case because prevWord is not uppercased.
		    if (offset == 0 ||
		    	prevWord.equalsIgnoreCase("PERFORM") ||
		    	prevWord.equals("THRU") ||
	    		prevWord.equals("THROUGH") ||
		    	prevWord.equals("GOTO") ||
		    	prevWord.endsWith(".") ||
		    	prevWord.startsWith("END-"))
		    	ReferencesHandler.isPara = true;

		    // Parsing is the numeric test: 100 or 1.5 parses and returns false, while WS-COUNT
		    // throws and falls through to the code below.
		    Double.parseDouble(ReferencesHandler.referenceWord); // numeric literals have no references
		    return false;
		}
	    catch(BadLocationException e) 
	    { 
	    	return false; 
	    }
	    catch(NumberFormatException e) 
	    {
	    // not a number: the word can be referenced
	    }
	
		// remember the source file of the editor
	   if (editor.getEditorInput() instanceof IFileEditorInput)
	   {
	      IFileEditorInput ifile = (IFileEditorInput)editor.getEditorInput();
	      // For a workspace file, its location URI becomes an absolute OS path.
	      ReferencesHandler.referenceSrc = new File(URIUtil.toPath(ifile.getFile().getLocationURI()).toOSString()).getAbsolutePath();
	   }
	   else
	   {
		  // Any other input is treated as a file store input, such as a file opened from outside
		  // the workspace.
		  FileStoreEditorInput ofile = (FileStoreEditorInput) editor.getEditorInput();
	      ReferencesHandler.referenceSrc = new File(ofile.getURI().getPath()).getAbsolutePath();
	   }

	   // get tab spacing
	   if (null != editor)
	   {
		  // The tab width comes from the viewer's StyledText; if the adapter is not an
		  // ITextViewer, tabspc keeps its earlier value.
		  ITextOperationTarget textOperationTarget =  (ITextOperationTarget) editor.getAdapter(ITextOperationTarget.class);
		  if (textOperationTarget instanceof ITextViewer)
		  {
		     ITextViewer ITextViewerr = (ITextViewer) textOperationTarget;
		     StyledText styledText = ITextViewerr.getTextWidget();
		     ReferencesHandler.tabspc = styledText.getTabs();
		  }
	   }

      // Reached only when every check has passed.
      RefWorkSetHandler.actionEnabled = true;
      return true;
	}

	/**
	 * The caller passes the uppercased word. Returns true if any of the standard or vendor word
	 * lists contains it.
	 */
	private boolean isReservedWord(String word)
	{
		if (ICobolReservedWords.CobolStandardWords.contains(word)  ||
			ICobolReservedWords.Cobol85Words.contains(word)        ||
			ICobolReservedWords.DGWords.contains(word) 	  	 	   ||
			ICobolReservedWords.HPWords.contains(word) 	  	 	   ||
			ICobolReservedWords.IBMWords.contains(word) 	 	   ||
			ICobolReservedWords.RMWords.contains(word)  	 	   ||
			ICobolReservedWords.VaxWords.contains(word) 	 	   ||
			ICobolReservedWords.ACUGTWords.contains(word))
			return true;
		else
			return false;
	}
}
