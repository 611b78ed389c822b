/*
 * Finds and caches the COBOL word at a given offset, or at the caret, in the active COBOL editor
 * for the editor's context commands. loadWordInfo recomputes the static fields: editor, offset,
 * document, partitioner, source path, line, word region, word text, whether the word ended a
 * sentence and whether it is a reserved word. The static getters then hand these values out. All
 * state is static, so every user of this class sees the result of the last call. The getters are
 * only meaningful after loadWordInfo has returned true.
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
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class CobolEditorContextBaseHandler
{
    /**
     * Set to null whenever a lookup fails, which forces the next call to recompute.
     */
    protected static CobolEditor editorPart;

    protected static int offset;
    protected static String SrcPath;
    
    protected static int Line;
    protected static IRegion region = null;

    protected static String cobolWord;
    /**
     * True when the word was followed by a period in the document; loadWordInfo strips that
     * period.
     */
    protected static boolean eos;
    
    private static boolean isReserved;

    protected static IDocument document;
    protected static IDocumentPartitioner partitioner;
    /**
     * Modification stamp the document had when the word was last computed.
     */
    private static long stamp;

    public static boolean loadWordInfo( int parmOffset)
    {

        CobolEditor currentPart = (CobolEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();

        // Passing -1 means use the caret. Setting offset to -1 first makes the comparison below
        // differ from any real selection offset, so the word is always recomputed in that case.
        if (parmOffset == -1)
        {
            offset = -1;
            ISelectionProvider selectionProvider = currentPart.getSite().getSelectionProvider();
            ITextSelection selection = (ITextSelection)selectionProvider.getSelection();
            parmOffset = selection.getOffset();
        }
        
        // The word is recomputed only when the editor, offset or text changed or the last call
        // found none; otherwise the cached values from the last call stand.
        if(!currentPart.equals(editorPart) || offset != parmOffset
                || ((IDocumentExtension4) document).getModificationStamp() != stamp)
        {
            editorPart = currentPart;

            offset = parmOffset;
                        
            document =  ((ITextEditor)editorPart).getDocumentProvider().getDocument(editorPart.getEditorInput());
            stamp = ((IDocumentExtension4) document).getModificationStamp();
            CobolTextTools tt = CobolPlugin.getDefault().getCobolTextTools();

            // If the document has no partitioner, one from the COBOL text tools is created,
            // connected and installed so that content types can be read.
            partitioner = document.getDocumentPartitioner();
            if (partitioner == null) 
            {
                partitioner = tt.createDocumentPartitioner();
                partitioner.connect(document);
                document.setDocumentPartitioner(partitioner);
            }
            String partID = partitioner.getContentType(offset);
            // An offset in the ignore area or in a comment is not a word to act on, and the call
            // returns false.
            if ((partID.equals("__cobol_ignore_area") || partID
                    .equals("__cobol_single_line_comment") || partID
                    .equals("__cobol_multi_line_comment")))
            {
                editorPart = null;
                return false;
            }
            
            // File-backed inputs take their path from the workspace file location; any other input
            // is cast to FileStoreEditorInput and uses its URI path.
            if(editorPart.getEditorInput() instanceof IFileEditorInput)
            {
                IFileEditorInput in = (IFileEditorInput)editorPart.getEditorInput();
                URI uri = in.getFile().getLocationURI();
                IPath p = URIUtil.toPath(uri);
                File f = new File(p.toOSString());
    
                SrcPath = f.getAbsolutePath();
            }
            else 
            {
                FileStoreEditorInput in = (FileStoreEditorInput)editorPart.getEditorInput();
                URI uri = in.getURI();
                File f = new File(uri.getPath());
    
                SrcPath = f.getAbsolutePath();
            }
            
            try
            {
                // Zero-based line number, since IDocument counts lines from zero.
                Line = document.getLineOfOffset(offset);
                region = CobolWordFinder.findCobolWord(document, offset);
                // If there is no word at the offset, or its region is empty, the lookup ends with
                // false.
                if (region == null || region.getLength() == 0)
                {
                    editorPart = null;
                    return false;
                }

                cobolWord = document.get(region.getOffset(), region.getLength());
                if (cobolWord == null || cobolWord.isEmpty())
                {
                    editorPart = null;
                    return false;
                }
                // A word such as "WS-TOTAL." becomes "WS-TOTAL" with eos set; a lone period leaves
                // nothing, and the call returns false.
                if (cobolWord.endsWith("."))
                {
                    eos = true;
                    cobolWord = cobolWord.substring(0, cobolWord.length() - 1);
                    if (cobolWord.isEmpty())
                    {
                        editorPart = null;
                        return false;
                    }
                }
                else
                    eos = false;
                // Reserved words are looked up in upper case, so letter case in the source does
                // not matter.
                if (CobolPlugin.isReservedWord(cobolWord.toUpperCase()))
                    isReserved = true;
                else
                    isReserved = false;
            }
            catch (BadLocationException e)
            {
                // The error is shown in a dialog and the cached editor is cleared.
                ECErrorDialog.openError("COBOL Editor Context Menu","Bad Location Exception on right click", e);
                editorPart = null;
                return false;
            }
        }
        return true;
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
    
    public static CobolEditor getEditorPart()
    {
        return editorPart;
    }
    
    public static IRegion getIRegion()
    {
        return region;
    }
}
