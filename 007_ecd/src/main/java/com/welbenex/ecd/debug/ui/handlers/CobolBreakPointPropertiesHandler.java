/*
 * Opens a properties dialog for a COBOL breakpoint chosen either from a structured selection or
 * from the editor's vertical ruler. The workbench calls isEnabled first. It finds the breakpoint
 * and stores it, along with the editor and ruler info, in fields that execute and the ruler-line
 * check read later. In the ruler case, determineBreakpoint walks the debug plug-in's breakpoints
 * and asks breakpointAtRulerLine whether each one's marker sits on the line of the last mouse
 * click in the ruler.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.debug.ui.actions.CobolBreakpointPropertiesDialog;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Handler to display breakpoint properties.
 * 
 *
 */

public class CobolBreakPointPropertiesHandler extends AbstractHandler
{
    /**
     * Active editor and its ruler info, captured by isEnabled only in its non-structured branch;
     * breakpointAtRulerLine reads both.
     */
    private CobolEditor editorPart;
    private IVerticalRulerInfo vrulerInfo;
    /**
     * Breakpoint found by the latest isEnabled call; execute opens the dialog for it, so it must
     * have been set before execute runs.
     */
    private IBreakpoint breakpt;

	public Object execute(ExecutionEvent event) throws ExecutionException
	{
        // The cast holds because isEnabled returns true only when the stored breakpoint is an
        // ICobolBreakpoint.
        Dialog d = new CobolBreakpointPropertiesDialog(CobolPlugin.getActiveWorkbenchWindow().getShell(), (ICobolBreakpoint) breakpt); 
        d.open();       
		return null;
	}

	public boolean isEnabled()
	{
		// A structured selection, such as rows of a breakpoint list, is searched for its first
		// COBOL breakpoint; if it holds none, the ruler is not consulted and the handler stays
		// disabled.
		ISelection selection = CobolPlugin.getActiveWorkbenchWindow().getSelectionService().getSelection();
		if (selection instanceof IStructuredSelection)
		{
			for (Object element : ((IStructuredSelection)selection).toArray())
			{
				if (element instanceof ICobolBreakpoint)
				{
					breakpt = (IBreakpoint)element;
					return true;
				}
			}
		}
		else
		{
	        // Any other kind of selection falls back to the ruler: the active editor is taken to
	        // be a CobolEditor, and the ruler info must be stored before determineBreakpoint runs
	        // because breakpointAtRulerLine reads it.
	        editorPart = (CobolEditor)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
	        vrulerInfo = editorPart.getAdapter(IVerticalRulerInfo.class);
	        breakpt = determineBreakpoint();
	        if (breakpt != null && breakpt instanceof ICobolBreakpoint)
				return true;

		}
		return false;
	}
	
    /**
     * Determines the breakpoint from ruler position.
     * 
     * @return the cobol line breakpoint, or <code>null</code> if no breakpoint is found
     */
    protected IBreakpoint determineBreakpoint() {
        	// Only breakpoints registered under the CDI debug plug-in's identifier are scanned,
        	// and only line breakpoints can match; the first one on the ruler line wins, and a
        	// CoreException for one breakpoint is logged while the scan moves on.
        	IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(CDIDebugPlugin.getUniqueIdentifier());
    		for (int i= 0; i < breakpoints.length; i++) {
    			IBreakpoint breakpoint= breakpoints[i];
    			if (breakpoint instanceof ICobolLineBreakpoint) {
    				ICobolLineBreakpoint cBreakpoint= (ICobolLineBreakpoint) breakpoint;
		        	try {
		        		if (breakpointAtRulerLine(cBreakpoint))
		        			return cBreakpoint;
		        	} catch (CoreException ce) {
        	    		CDIDebugUIPlugin.log(ce);
		        	}
    			}
            }
            return null;
        
    }
    
    /**
     * Returns whether the given line breakpoint is installed at the
     * ruler line of the last mouse button activity or not
     */
    protected boolean breakpointAtRulerLine(ICobolLineBreakpoint cBreakpoint) throws CoreException {
        AbstractMarkerAnnotationModel model= getAnnotationModel(editorPart);
        if (model != null) {
            Position position= model.getMarkerPosition(cBreakpoint.getMarker());
            if (position != null) {
                IDocumentProvider provider= editorPart.getDocumentProvider();
                IDocument doc= provider.getDocument(editorPart.getEditorInput());
                try {
                    // Document lines and ruler lines are both zero-based, so they compare
                    // directly.
                    int markerLineNumber= doc.getLineOfOffset(position.getOffset());
                    int rulerLine= vrulerInfo.getLineOfLastMouseButtonActivity();
                    if (rulerLine != markerLineNumber)
                    	return false;
                    if (!editorPart.isDirty()) 
                        return true;
                    return cBreakpoint.getLineNumber() == markerLineNumber + 1;
                } catch (BadLocationException x) {
    	    		// A marker offset outside the document is logged and the method falls through
    	    		// to false.
    	    		CDIDebugUIPlugin.log(x);
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the annotation model for the given editor.
     * 
     * @param editorPart editor
     */
    protected AbstractMarkerAnnotationModel getAnnotationModel(CobolEditor editorPart) {
    	// Returns null when the provider's model is not marker-based, in which case
    	// breakpointAtRulerLine reports no match.
    	IDocumentProvider provider= editorPart.getDocumentProvider();
        IAnnotationModel model= provider.getAnnotationModel(editorPart.getEditorInput());
        if (model instanceof AbstractMarkerAnnotationModel){
			return (AbstractMarkerAnnotationModel)model;
        }
		return null;
    }
    
}
