/*
 * Folds the COBOL statement whose keyword sits at the cursor, from the keyword's line down to the
 * line before its matching terminator. isEnabled copies the word, its end offset, the document,
 * the partitioner and the editor from CobolEditorContextBaseHandler into fields, and execute reads
 * only those fields, so isEnabled must have run successfully first. execute scans forward with
 * regex finds, skipping hits inside comment, string and ignore-area partitions, and counts nesting
 * depth until the matching END- word is found. For IF and ELSE, an ELSE or the next period can
 * also end the statement; setupAnnotation turns the end offset into whole lines and asks the
 * editor to collapse them.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.text.CobolWordFinder;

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

public class CollapseScopeHandler extends AbstractHandler {
	/**
	 * Keywords that can open a scope; isEnabled enables the command only when the upper-cased word
	 * is one of these, and ELSE is folded up to END-IF.
	 */
	static ArrayList<String> CobolStructuredBlocks = new ArrayList<String>(Arrays.asList(new String[]
			{"ELSE",
			"CHAIN" ,"DISPLAY" ,"MODIFY" ,"MOVE" ,"USE" ,"WAIT" ,"ACCEPT" ,
			"ADD" ,"CALL" ,"COMPUTE" ,"DELETE" ,"DIVIDE" ,"EVALUATE" ,
			"IF" ,"MULTIPLY" ,"PERFORM" ,"READ" ,"RECEIVE" ,"RETURN" ,"REWRITE" ,
			"SEARCH" ,"START" ,"STRING" ,"SUBTRACT" ,"UNSTRING" ,"WRITE", "EXEC"
			}));
	/**
	 * Offset just past the clicked keyword; both the scan and the fold start from here.
	 */
	int startBlock;
	String cobolBlock;
	String cobolEndBlock;
	IDocument document;
	IDocumentPartitioner partitioner;
	CobolEditor editorPart;
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IRegion region = null;
		String contentType;
		FindReplaceDocumentAdapter adapter;
		String tmp, findString, str;
		int depth = 0;
		int startOffset;
		startOffset = startBlock;
		// Derives the terminator, e.g. ADD gives END-ADD and ELSE gives END-IF.
		if (cobolBlock.equalsIgnoreCase("ELSE")) {
			cobolEndBlock = "END-IF";
		} else {
			cobolEndBlock = "END-" + cobolBlock;
		}
		adapter = new FindReplaceDocumentAdapter(document);
		if (cobolBlock.equalsIgnoreCase("IF")) {
			// Matches the keyword only when it is preceded by line start, space or period and
			// followed by space, period or line end; find is called case-insensitively, and for IF
			// an ELSE is also matched so it can close the fold.
			findString = "(^|[ .])(" + cobolBlock + "|ELSE|" + cobolEndBlock + ")([ .]|$)";
		} else if (cobolBlock.equalsIgnoreCase("ELSE")) {
			// An ELSE scope is tracked as IF so that nested IFs raise the depth and their END-IFs
			// are balanced out.
			cobolBlock = "IF";
			findString = "(^|[ .])(" + cobolBlock + "|" + cobolEndBlock + ")([ .]|$)";
		}else {
			findString = "(^|[ .])(" + cobolBlock + "|" + cobolEndBlock + ")([ .]|$)";
		}
		try {
			// Each search starts at the end of the previous match, so the scan always moves
			// forward and stops when find returns null.
			while((region = adapter.find(startOffset, findString,  true, false, false, true)) != null){
				contentType = partitioner.getContentType(region.getOffset());
				// Keywords inside comments, strings or the ignore area are stepped over without
				// changing depth.
				if (contentType.equals("__cobol_ignore_area") ||
						contentType.equals("__cobol_single_line_comment") ||
						contentType.equals("__cobol_multi_line_comment") ||
						contentType.equals("__cobol_string") || 
						contentType.equals("__cobol_string")) {
						startOffset = region.getOffset() + region.getLength();
				} else {
					tmp = document.get(region.getOffset(), region.getLength());
					startOffset =  region.getOffset() + region.getLength();
					// The match includes its delimiters, e.g. " IF." becomes "IF".
					str = tmp.replace('.', ' ').trim().toUpperCase();
					if (str.equalsIgnoreCase(cobolBlock)) {
						// PERFORM followed by a reserved word or a number, such as PERFORM UNTIL
						// or PERFORM 3 TIMES, is counted as an opening.
						if (cobolBlock.equalsIgnoreCase("PERFORM")) {
							IRegion next = CobolWordFinder.findNextCobolWord(document, startOffset);
							String word = document.get(next.getOffset(), next.getLength()).trim().toUpperCase();
							// an out-of-line PERFORM has no END-PERFORM, so it does not open a scope
							if (!CobolPlugin.isReservedWord(word) &&
									!(word.matches("\\d+"))) {
								continue;
							}
						}
						// A nested opening; its own terminator will be consumed later.
						depth++;
						continue;
					}
					if (str.equalsIgnoreCase(cobolEndBlock)) {
						// For IF a, IF b, END-IF, END-IF: depth is 1 after the inner IF, the first
						// END-IF drops it to 0, and the second one ends the fold.
						if (depth > 0) {
							depth--;
							continue;
						} else {
							setupAnnotation(region.getOffset());
							return null;
						}
					}
					// An ELSE of a nested IF is ignored; at depth 0 it ends the fold before the
					// ELSE's line.
					if (str.equalsIgnoreCase("ELSE")) {
						if (depth > 0) {
							continue;
						} else {
							setupAnnotation(region.getOffset());
							return null;
						}
					}
					return null;
				}
			}
			if (cobolBlock.equalsIgnoreCase("IF") || cobolBlock.equalsIgnoreCase("ELSE")) {
				// implied scope terminator
				startOffset = startBlock;
				// Plain-text search for the next period, starting again from the keyword.
				while((region = adapter.find(startOffset, ".",  true, false, false, false)) != null) {
					startOffset =  region.getOffset() +region.getLength();
					contentType = partitioner.getContentType(region.getOffset());
					if (contentType.equals("__cobol_ignore_area") ||
							contentType.equals("__cobol_single_line_comment") ||
							contentType.equals("__cobol_multi_line_comment") ||
							contentType.equals("__cobol_string") || 
							contentType.equals("__cobol_string")) {
							continue;
					}
					// The fold stops on the line before the one holding the period.
					setupAnnotation(region.getOffset());
					return null;
				}
				
			}
		} catch (BadLocationException badLoc) {
			ECErrorDialog.openError("COBOL Editor Context Menu", "CollapseScopeHandler", badLoc);
		}

		return null;
	}

	void setupAnnotation(int endBlock) {
		int startLine, endLine, startOffset, endOffset;

		try  {
			startLine = document.getLineOfOffset(startBlock);
			startOffset = document.getLineOffset(startLine);
			endLine = document.getLineOfOffset(endBlock);
			endLine--;
			if (endLine < startLine)
				return;
			endOffset = document.getLineOffset(endLine);
			// getLineLength includes the line delimiter, so the fold covers the whole last line.
			endOffset += document.getLineLength(endLine);
			editorPart.collapseCobolStatement(startOffset, endOffset - startOffset);
		} catch (BadLocationException badLoc) {
			ECErrorDialog.openError("COBOL Editor Context Menu", "CollapseScopeHandler", badLoc);
		}
	}
	@Override
	public boolean isEnabled() {
		// A true result means the shared static fields of CobolEditorContextBaseHandler have been
		// filled; they are read below.
		if (CobolEditorContextBaseHandler.loadWordInfo(-1)) {
			cobolBlock = CobolEditorContextBaseHandler.cobolWord.trim().toUpperCase();
			startBlock = CobolEditorContextBaseHandler.region.getOffset() + 
					CobolEditorContextBaseHandler.region.getLength();
			document = CobolEditorContextBaseHandler.document;
			partitioner = CobolEditorContextBaseHandler.partitioner;
			editorPart = CobolEditorContextBaseHandler.editorPart;
			if (CobolStructuredBlocks.contains(cobolBlock)) {
				return true;
			}
		}
		return false;
	}


}
