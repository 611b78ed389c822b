/*
 * Looks up the COBOL word at a given offset, or the current text selection, in the active COBOL
 * editor, and keeps the result in static fields that other handlers read through the getters.
 * loadWordInfo is the only method that fills that state, so it must run before the getters are
 * used. A call that fails (the offset is in a comment or ignore area, there is no word, or the
 * location is bad) returns false and clears editorPart, so the next call always looks the word up
 * again.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.CobolWordFinder;

import java.io.File;
import java.net.URI;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class CobolEditorContextBaseHandler {
	protected static CobolEditor editorPart;
	protected static int offset;
	protected static String SrcPath;
	protected static int Line;
	protected static IRegion region = null;
	protected static String cobolWord;
	protected static boolean eos;
	private static boolean isReserved;
	protected static IDocument document;
	protected static IDocumentPartitioner partitioner;
	private static long stamp;
	
	public static boolean loadWordInfo( final int off ) {
		// check COBOL word matches offset
		int cnt = 0;
		IWorkbench wb = PlatformUI.getWorkbench();
		IWorkbenchWindow wbW = wb.getActiveWorkbenchWindow();
		IWorkbenchPage wbWp = wbW.getActivePage();
		IEditorPart editor = wbWp.getActiveEditor();
		CobolEditor ed = (CobolEditor) editor;
	    int tmpOff = off;
		// An offset of -1 means "use the selection". Resetting the cached offset to -1 makes the
		// cache check below miss for any real selection offset, so selection-driven calls always
		// look the word up again. A non-zero selection length (cnt) takes the word verbatim
		// instead of searching around the offset.
		if (off==-1) {
			// retrieve offset and length of selected word or phrase
			CobolEditorContextBaseHandler.offset = -1;
		    ITextSelection textSel = (ITextSelection)ed.getSite().getSelectionProvider().getSelection();
		    tmpOff = textSel.getOffset();
		    cnt = textSel.getLength();
		}
		// The lookup is skipped when the same editor, offset and text were loaded last time with
		// a word found, so the cached word is returned unchanged.
		if (! ed.equals(editorPart) ||
		    CobolEditorContextBaseHandler.offset!=tmpOff ||
		    ((IDocumentExtension4) document).getModificationStamp()!=stamp) {
			editorPart = ed;
			CobolEditorContextBaseHandler.offset = tmpOff;
			// The document, its modification stamp and the partitioner are all refreshed together,
			// so the next cache check compares against this document's stamp.
			document=((ITextEditor) editorPart).getDocumentProvider().getDocument(editorPart.getEditorInput());
			stamp = ((IDocumentExtension4) document).getModificationStamp();
			CobolPlugin plugin = CobolPlugin.getDefault();
			CobolTextTools cobolTextTools = plugin.getCobolTextTools();
			partitioner = document.getDocumentPartitioner();
			// If no partitioner is attached, a COBOL partitioner is created, connected and
			// installed on the document, so the content-type query below always has one to ask.
			if(partitioner==null){
			   partitioner=cobolTextTools.createDocumentPartitioner();
			   partitioner.connect(document);
			   document.setDocumentPartitioner(partitioner);
			}
			// skip ignore-area and comment partitions
			// we are looking for a Cobol word
			String parType = partitioner.getContentType(offset);
			if( parType.equals( "__cobol_ignore_area" ) ||
			    parType.equals( "__cobol_single_line_comment" ) ||
			    parType.equals( "__cobol_multi_line_comment" ) ) {
				editorPart = null;
				return false;
			}
			if (editorPart.getEditorInput() instanceof IFileEditorInput) {
				IFileEditorInput file=(IFileEditorInput) editorPart.getEditorInput();
				IPath locationPath=URIUtil.toPath(file.getFile().getLocationURI());
				// Workspace files resolve to their absolute file-system path through the
				// resource's location URI.
				SrcPath = new File(locationPath.toOSString()).getAbsolutePath();
			} else {
				// Handle external file
				FileStoreEditorInput input = (FileStoreEditorInput)editorPart.getEditorInput();
				URI u = input.getURI();
				SrcPath = new File(u.getPath()).getAbsolutePath();
			}
			try { 
				// IDocument line numbers start at 0, so Line is zero-based.
				Line=document.getLineOfOffset(offset);
				// With no selection length, CobolWordFinder supplies the word's region around the
				// offset. A null or empty region means there is no word there.
				if( cnt==0 ) {
					region = CobolWordFinder.findCobolWord(document,offset);
					if(region==null || region.getLength()==0) {
						editorPart = null;
						return false;
					}
					cobolWord = document.get(region.getOffset(), region.getLength());
				} else { 
				    cobolWord = document.get(tmpOff, cnt);
				    region = new Region( tmpOff, cnt );
				}
				if( cobolWord==null || cobolWord.isEmpty() ) {
					editorPart = null;
					return false;
				}
				// A trailing period is stripped and recorded in eos. For example, "WS-TOTAL."
				// becomes "WS-TOTAL" with eos true, while a lone "." leaves an empty word and
				// fails.
				if( cobolWord.endsWith(".")) {
					eos = true;
					cobolWord = cobolWord.substring(0,cobolWord.length()-1);
					if( cobolWord.isEmpty() ) {
						editorPart = null;
						return false;
					}
				} else {
					eos = false;
				}
				// The reserved-word check uses the upper-cased word, so the case used in the
				// source does not matter.
				if( CobolPlugin.isReservedWord(cobolWord.toUpperCase())) {
					// cobolWord is a reserved COBOL word.
					isReserved = true;
				} else {
					isReserved = false;
				}
			} catch (BadLocationException e) {
				ECErrorDialog.openError("COBOL Editor Context Menu", "Bad Location Exception on right click", e);
				editorPart = null;
				return false;
			}
		}
		return true;
	}
	
	public static boolean isReserved() {
		return isReserved;
	}

	public static IDocumentPartitioner getIDocumentPartitioner() {
		return partitioner;
	}
	
	public static String getCobolWord() {
		return cobolWord;
	}

	public static IDocument getIDocument() {
		return document;
	}
	
	public static String getSrcPath() {
		return SrcPath;
	}

	public static int getOffset() {
		return offset;
	}

	public static int getLine() {
		return Line;
	}

	public static CobolEditor getEditorPart() {
		return editorPart;
	}

	public static IRegion getIRegion() {
		return region;
	}
	
	
}
