/*
 * Finds the COBOL word at an editor offset and keeps the editor, document, partitioner, source
 * path, line, region and word in static fields that the getters expose to other handlers.
 * loadWordInfo fills these fields and returns whether a usable word was found, and the getters
 * report the values from the last call. Results are cached: a repeat call with the same editor,
 * same offset and an unchanged document returns true without work. A failed call sets editorPart
 * to null, so the next call reads again.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.CobolWordFinder;
import com.welbenex.ecd.ui.text.ICobolReservedWords;

import java.io.File;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IFileEditorInput;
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
	/**
	 * True when the word found ended with a period, which is cut off before the word is stored.
	 */
	protected static boolean eos;
	
	private static boolean isReserved = false;

	protected static IDocument document;
	protected static IDocumentPartitioner partitioner;
	/**
	 * Document modification stamp at the last load, compared to detect edits.
	 */
	private static long stamp;
	
	
	public static boolean loadWordInfo(int offsetInt){
		CobolEditor EditorPart = (CobolEditor)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		// -1 means: use the offset of the current selection
		if (offsetInt==-1){
			offset=offsetInt;
			ITextSelection selection = (ITextSelection)EditorPart.getSite().getSelectionProvider().getSelection();
			offsetInt = selection.getOffset();
		}

		// With the same editor, offset and text, and a word found last time, the fields from the
		// previous call are reused without reading the document again.
		if (!EditorPart.equals(editorPart) || offset != offsetInt
				|| ((IDocumentExtension4) document).getModificationStamp() != stamp)
		{
			// On the first call and after any failure editorPart is null, so the equals test fails
			// first and the stamp test, which reads document, is not reached while document may be
			// unset.
			editorPart = EditorPart;
			offset = offsetInt;
			document = ((ITextEditor)editorPart).getDocumentProvider().getDocument(editorPart.getEditorInput());
			stamp = ((IDocumentExtension4) document).getModificationStamp();
			CobolTextTools textTools = CobolPlugin.getDefault().getCobolTextTools();
			partitioner = document.getDocumentPartitioner();
			// A document without a partitioner gets one from the COBOL text tools, connected and
			// installed so later calls and content-type queries reuse it.
			if (partitioner == null) {
				partitioner = textTools.createDocumentPartitioner();
				partitioner.connect(document);
				document.setDocumentPartitioner(partitioner);
			}
			String contenttype = partitioner.getContentType(offset);
			
			// Offsets in comment or ignore-area partitions give no word.
			if(contenttype.equals("__cobol_ignore_area") 
					|| contenttype.equals("__cobol_single_line_comment")
					|| contenttype.equals("__cobol_multi_line_comment")
				){
				editorPart = null;
				return false;
			}
			// Workspace files take their path from the file's location URI; any other input is
			// cast to FileStoreEditorInput and uses its URI path.
			if(editorPart.getEditorInput() instanceof IFileEditorInput){
				IFileEditorInput fileinput = (IFileEditorInput)editorPart.getEditorInput();
				SrcPath= new File(URIUtil.toPath(fileinput.getFile().getLocationURI()).toOSString()).getAbsolutePath();
			}else{
				FileStoreEditorInput fileinput = (FileStoreEditorInput)editorPart.getEditorInput();
				SrcPath = new File(fileinput.getURI().getPath()).getAbsolutePath();
			}
			try{
				// Zero-based line of the offset.
				Line= document.getLineOfOffset(offset);
				region = CobolWordFinder.findCobolWord(document, offset);
				if(region==null || region.getLength() == 0) {
					editorPart = null;
					return false;
				}
				cobolWord= document.get(region.getOffset(), region.getLength());
				if(cobolWord==null || cobolWord.isEmpty()) {
					editorPart = null;
					return false;
				}
				
				// A trailing period marks the end of a sentence: "PARA-1." is stored as "PARA-1"
				// with eos true, while "." alone leaves an empty word and fails.
				if (cobolWord.endsWith(".")){
					eos = true;
					cobolWord = cobolWord.substring(0, cobolWord.length()-1);
					if (cobolWord.isEmpty()) {
						editorPart = null;
						return false;
					}
				}else{
					eos = false;
				}
				
				// Reserved words still return true; callers tell them apart through isReserved.
				if(isReservedWord(cobolWord.toUpperCase())){
					isReserved= true;
					return true;
				}else{
					isReserved= false;
				}
			}catch(BadLocationException ble){
				// A bad offset shows an error dialog and clears the cache.
				ECErrorDialog.openError("COBOL Editor Context Menu", "Bad Location Exception on right click", ble);
				editorPart = null;
				return false;
			}
		}
		
		return true;
	}
	private static boolean isReservedWord(String word){
		// Compares the word as given, which the caller upper-cases, and matches if any of the
		// eight word lists holds it.
		if((ICobolReservedWords.CobolStandardWords.contains(word))||
				(ICobolReservedWords.Cobol85Words.contains(word))||
				(ICobolReservedWords.DGWords.contains(word))||
				(ICobolReservedWords.HPWords.contains(word))||
				(ICobolReservedWords.IBMWords.contains(word))||
				(ICobolReservedWords.RMWords.contains(word))||
				(ICobolReservedWords.VaxWords.contains(word))||
				(ICobolReservedWords.ACUGTWords.contains(word)))
		{
			return true;
		}
		return false;
	}
	
	public static boolean isReserved()
	{
		return isReserved;
	}
	
	public static IDocumentPartitioner getIDocumentPartitioner()
	{
		return partitioner;
	}
	public static String getCobolWord()
	{
		return cobolWord;
	}
	public static IDocument getIDocument()
	{
		return document;
	}
	public static String getSrcPath()
	{
		return SrcPath;
	}
	public static int getOffset()
	{
		return offset;
	}
	public static int getLine()
	{
		return Line;
	}
	/**
	 * Null after a failed load; the other fields may then hold values from that partial load.
	 */
	public static CobolEditor getEditorPart()
	{
		return editorPart;
	}
	public static IRegion getIRegion()
	{
		return region;
	}
}
