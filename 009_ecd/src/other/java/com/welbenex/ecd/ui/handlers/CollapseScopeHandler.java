/*
 * Folds the COBOL statement that starts at the keyword under the cursor. The fold runs up to the
 * matching END- terminator, a top-level ELSE of an IF, or, for IF and ELSE with no terminator, the
 * first period after the keyword. isEnabled copies the word, the offset just past it, the
 * document, partitioner and editor from CobolEditorContextBaseHandler into fields, so execute must
 * follow an isEnabled that returned true. execute scans forward with a regular expression and
 * skips matches in comments, ignore areas and strings. It keeps a nesting count for inner blocks
 * of the same keyword, and setupAnnotation turns the closing offset into a line range for the
 * editor to collapse.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.text.CobolWordFinder;
import com.welbenex.ecd.ui.text.ICobolReservedWords;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;

public class CollapseScopeHandler extends AbstractHandler{
	/**
	 * Keywords that open a collapsible statement; they are upper-case because isEnabled
	 * upper-cases the word before the lookup.
	 */
	static ArrayList<String> CobolStructuredBlocks = new ArrayList<String>(Arrays.asList("ELSE","CHAIN","DISPLAY","MODIFY","MOVE","USE","WAIT",
					"ACCEPT","ADD","CALL","COMPUTE","DELETE","DIVIDE","EVALUATE","IF","MULTIPLY","PERFORM","READ","RECEIVE",
					"RETURN","REWRITE","SEARCH","START","STRING","SUBTRACT","UNSTRING","WRITE","EXEC"));
	/**
	 * Offset just past the opening keyword, where every forward search starts.
	 */
	int startBlock;
	String cobolBlock, cobolEndBlock;
	IDocument document;
	IDocumentPartitioner partitioner;
	CobolEditor editorPart;
	

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Object res = null;
		int count=0;
		int endBlock = startBlock;
		// ELSE belongs to an IF and so closes with END-IF; any other keyword closes with END- plus
		// itself, e.g. READ gives END-READ.
		if (cobolBlock.equalsIgnoreCase("ELSE")) 
			cobolEndBlock = "END-IF";
		else
			cobolEndBlock = "END-" + cobolBlock;
		
		FindReplaceDocumentAdapter f = new FindReplaceDocumentAdapter(document);
		String regex;
		// The keyword must stand alone, bounded by line start or end, a space or a period. For IF
		// the pattern also matches ELSE, so an ELSE at depth zero ends the scope: (^|[
		// .])(IF|ELSE|END-IF)([ .]|$).
		if(cobolBlock.equalsIgnoreCase("IF"))
			regex = "(^|[ .])("+cobolBlock+"|ELSE|"+"" + cobolEndBlock+")([ .]|$)";
		else
		{
			// Once END-IF is chosen, ELSE becomes IF so that inner IFs raise the nesting count.
			if (cobolBlock.equalsIgnoreCase("ELSE"))
				cobolBlock="IF";
			regex = "(^|[ .])("+cobolBlock+"|"+"" + cobolEndBlock+")([ .]|$)";
		}
		while (true)
		{
		try {
			// Forward, case-insensitive regular-expression search starting at endBlock.
			IRegion r = f.find(endBlock, regex, true, false, false, true);
			if (r != null)
			{
				int offset, length;
				
				offset = r.getOffset();
				length = r.getLength();
				// endBlock moves past every match, skipped or not, so the next search continues
				// after it.
				endBlock = r.getOffset() + r.getLength();
				String contentType = partitioner.getContentType(offset);
				if(contentType.equals("__cobol_ignore_area") ||
						contentType.equals("__cobol_single_line_comment") ||
						contentType.equals("__cobol_multi_line_comment") ||
						contentType.equals("__cobol_string") ||
						contentType.equals("__cobol_string"))
					continue;

				String regionText = document.get(offset, length);
				// A match may carry its bounding space or period, so these are stripped first,
				// e.g. " END-IF." becomes "END-IF".
				regionText = regionText.replace('.', ' ');
				regionText = regionText.trim();
				regionText = regionText.toUpperCase();
				if(regionText.equalsIgnoreCase(cobolBlock))
				{
					// A PERFORM followed by a name that is neither reserved nor digits, like
					// PERFORM PARA-X, is left out of the nesting count. PERFORM 10 TIMES or
					// PERFORM UNTIL is counted.
					if(cobolBlock.equalsIgnoreCase("PERFORM"))
					{
						IRegion word;
						word = CobolWordFinder.findNextCobolWord(document,endBlock);
						String cobolword = document.get(word.getOffset(), word.getLength()).trim().toUpperCase();			
						if(!isReservedWord(cobolword) && !cobolword.matches("\\d+")){
							continue;
						}
					}
					count++;
					
				}
				else if (regionText.equalsIgnoreCase(cobolEndBlock))
				{
					// With count above zero the terminator closes an inner block; at zero it
					// closes this scope.
					if(count>0)
						count--;
					else {
						setupAnnotation(offset);
						break;
					}
				}
				else if (regionText.equalsIgnoreCase("ELSE"))
				{
						if (count>0)
							continue;
						else {
							setupAnnotation(offset);
							break;
						}
				}
				else
					break;
			}
			else
			{
				// With no further match, an IF or ELSE scope ends at the first period outside
				// comments, ignore areas and strings.
				if(cobolBlock.equalsIgnoreCase("IF") || cobolBlock.equalsIgnoreCase("ELSE"))
				{
					endBlock= startBlock;
					while(true){
						//to find ending period
						IRegion r1 = f.find(endBlock, ".", true, false, false, false);
						if (r1 != null)
						{	
							int offset = r1.getOffset();
							String contentType;
							endBlock = r1.getOffset() + r1.getLength();
							
								contentType = partitioner.getContentType(offset);
								if(contentType.equals("__cobol_ignore_area") ||
									    contentType.equals("__cobol_single_line_comment") ||
									    contentType.equals("__cobol_multi_line_comment") ||
									    contentType.equals("__cobol_string") ||
									    contentType.equals("__cobol_string"))
									    {
									       continue;
									     }

							else{
								setupAnnotation(offset);
								break;
							}
						}
						else
							break;
					}
				}	
				break;	
			}
		} catch (BadLocationException e) {
			ECErrorDialog.openError("COBOL Editor Context Menu","CollapseScopeHandler",e);
		}
		}
		
		return res;
	}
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
	void setupAnnotation(int offset)
	{
		
		try {
			int start = document.getLineOffset(document.getLineOfOffset(startBlock));
			int end = document.getLineOfOffset(offset);
			end=end-1;
			// A closer on the keyword's own line leaves nothing to fold.
			if (end < document.getLineOfOffset(startBlock))
				return;
			// getLineLength includes the line delimiter, so the fold takes in the last folded
			// line's line break.
			end = document.getLineOffset(end) + document.getLineLength(end);
			
			editorPart.collapseCobolStatement(start, end-start);
		} catch (BadLocationException e) {
			ECErrorDialog.openError("COBOL Editor Context Menu","CollapseScopeHandler", e);
		}
	}
	
	@Override
	public boolean isEnabled() {
		boolean returnVal = false;
		
		if(!CobolEditorContextBaseHandler.loadWordInfo(-1))
			return false;

		cobolBlock= CobolEditorContextBaseHandler.cobolWord.trim().toUpperCase();
		// startBlock is the end of the word region, so the search cannot match the opening keyword
		// itself.
		startBlock = CobolEditorContextBaseHandler.region.getOffset() + CobolEditorContextBaseHandler.region.getLength();
		document =CobolEditorContextBaseHandler.document;
		partitioner = CobolEditorContextBaseHandler.partitioner;
		editorPart =CobolEditorContextBaseHandler.editorPart;
		
		// if the cobolword cursor is on is one of the below types we will enable the context menu to collapse.
		if(CobolStructuredBlocks.contains(cobolBlock))
				returnVal = true;
		else 
			returnVal = false;
		return returnVal;
	}


}
