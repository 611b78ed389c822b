/*
 * Adds or removes a line breakpoint at the line last clicked in the COBOL editor's vertical ruler.
 * isEnabled must run before execute, and enables the action only when the editor's resource maps
 * to compilation units with an SMAP source path. Along the way, getResource stores the editor
 * input, and getMarkers stores the ruler info and collects the registered breakpoint markers on
 * the clicked line into fMarkers. execute removes the breakpoints of all those markers, or adds a
 * new one when the list is empty. The menu text switches between the add and remove labels to
 * match.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Ruler handler to toggle a breakpoint.
 * 
 *
 */
public class CobolEditorRulerBreakPointHandler extends AbstractHandler implements IElementUpdater
{
    /**
     * Input of the active editor as of the last getResource call; addMarker resolves the file to
     * break in from it.
     */
    private IEditorInput editorInput;
    private UIElement uiElement;
	/**
	 * Breakpoint markers on the clicked ruler line, rebuilt by each isEnabled call that finds an
	 * SMAP; execute chooses add or remove by whether it is empty.
	 */
	private List<IMarker> fMarkers;
    private static String addLabel = LocaleMessages.CobolEditorRulerBreakPointHandler_AddBreakpoint;
    private static String removeLabel = LocaleMessages.CobolEditorRulerBreakPointHandler_RemoveBreakpoint;
    private static String errorAddMessage = LocaleMessages.CobolEditorRulerBreakPointHandler_ErrorAddBreakpoint;
    private static String errorRemoveMessage = LocaleMessages.CobolEditorRulerBreakPointHandler_ErrorRemoveBreakpoint;
    /**
     * Ruler of the active editor, stored by getMarkers and read for the clicked line by addMarker
     * and includesRulerLine.
     */
    private IVerticalRulerInfo vrulerInfo;

	public Object execute(ExecutionEvent event) throws ExecutionException
	{

		if (fMarkers.isEmpty())
		{
			// Add if not exists.
			addMarker();
		} else
		{
			// Remove if exists.
			removeMarkers(fMarkers);
		}
		return null;
	}

	/**
	 * Adds the marker.
	 */
	protected void addMarker() {
		
		// The work runs synchronously on the standard display while a busy cursor is shown.
		BusyIndicator.showWhile(CDIDebugUIPlugin.getStandardDisplay(), new Runnable() {
			public void run() {
				int rulerLine = vrulerInfo.getLineOfLastMouseButtonActivity();
				/*
				 * Retrieves the resource.
				 */
				IResource cobolFile = editorInput.getAdapter(IResource.class);
			    // When the input has no resource adapter, no breakpoint is created and nothing is
			    // reported.
			    if (cobolFile == null) return;
                try {
                	
					CDIDebugUIPlugin.getDefault().addLineBreakpoint(cobolFile, rulerLine + 1);
				} catch (DebugException e) {
					CDIDebugUIPlugin.errorDialog(errorAddMessage, e);
				} catch (CoreException e) {
					CDIDebugUIPlugin.errorDialog(errorAddMessage, e);
				} catch (BadLocationException e) {
					CDIDebugUIPlugin.errorDialog(errorAddMessage, e);
				}
		   }
	   });
	}

	/**
	 * Removes the list of markers.
	 */
	protected void removeMarkers(List<IMarker> markers) {
		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		try {
			Iterator<IMarker> e = markers.iterator();
			while (e.hasNext()) {
				// Each breakpoint is removed with its marker deleted; the first CoreException ends
				// the loop and shows one error dialog, leaving later markers in the list as they
				// were.
				IBreakpoint breakpoint = breakpointManager.getBreakpoint(e.next());
				breakpointManager.removeBreakpoint(breakpoint, true);
			}
		} catch (CoreException e) {
			CDIDebugUIPlugin.errorDialog(errorRemoveMessage, e);
		}
	}
	
	/*
	 * Sets the label to add or remove, depending on whether breakpoints exist at the ruler line.
	 */
	public boolean isEnabled()
	{
		// The label is reset to the add text on every evaluation and changed to the remove text
		// only when markers are found, so an earlier remove text does not linger.
		if (uiElement != null) uiElement.setText(addLabel);
		if(hasSMAP())
		{
			fMarkers = getMarkers();
			if(!fMarkers.isEmpty() && uiElement != null)
			{
				uiElement.setText(removeLabel);
			}

			return true;
		}
		else
		{
			// Without debug symbols the handler is disabled and fMarkers keeps its previous
			// contents.
			return false;
		}

	}


	public void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters)
	{
	    uiElement = element;
	}

    
    // Check if the program compiled has debug symbols.

    /**
     * Return true, if SMAP exists meaning it has been compiled for debugging with corresponding 
     * .class files.
     * 
     * @return <code>true</code> if an SMAP source path exists for the current resource
     */
    private boolean hasSMAP() {
		IResource resource = getResource();
		if (resource != null)
		{
			// The action counts as available when any compilation unit returned for the resource
			// has an SMAP source path; a null resource or a null unit array yields false.
			ICompilationUnit[] units = CobolCore.getJavaElements(resource, true);
			if (units != null) {
				for (int i = 0, len = units.length; i < len; i++) {
					if (CDIDebugModel.getSMAPSourcePath(units[i]) != null) {
						return true;
					}
				}
				return false;
			}
		}

		return false;
		
	}

	/**
     * Returns the current editor resource or <code>null</code>
     */
    protected IResource getResource() {
    	// Stores the active editor's input in the field as a side effect that addMarker relies on;
    	// the IFile adapter is tried first, with the general IResource adapter as the fallback.
    	editorInput = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getEditorInput();
      	if (editorInput!= null) {
	      	IResource resource = (IResource)editorInput.getAdapter(IFile.class);
    		if (resource == null) {
    			resource = editorInput.getAdapter(IResource.class);
    		}
    		return resource;
    	}
      	return null;
    }

  /**
   * Null when the document provider's model cannot map markers to positions; getMarkers then
   * returns an empty list.
   */
  protected AbstractMarkerAnnotationModel getAnnotationModel(CobolEditor editorPart) {
      IDocumentProvider provider= editorPart.getDocumentProvider();
      IAnnotationModel model= provider.getAnnotationModel(editorPart.getEditorInput());
      if (model instanceof AbstractMarkerAnnotationModel)
          return (AbstractMarkerAnnotationModel) model;
      return null;
  }
  
  /*
   * Returns the registered breakpoint markers whose lines match the ruler line.
   */

  protected List<IMarker> getMarkers()
  {
	  CobolEditor editorPart = (CobolEditor)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
      // The ruler info is stored here so that includesRulerLine and a later addMarker can read the
      // clicked line.
      vrulerInfo = editorPart.getAdapter(IVerticalRulerInfo.class);
      


	  List<IMarker> breakpoints = new ArrayList<IMarker>();

		IResource resource = getResource();

        IDocumentProvider provider= ((ITextEditor)editorPart).getDocumentProvider();
        IDocument document= provider.getDocument(editorPart.getEditorInput());
        AbstractMarkerAnnotationModel model= getAnnotationModel(editorPart);
        if (model != null) {
        	try {
        		IMarker[] markers = null;
        		// A file input limits the search to breakpoint markers (including subtypes) on
        		// that file; any other resource, including null, searches the whole workspace, and
        		// markers from other files get no position in this editor's model, so
        		// includesRulerLine drops them.
        		if (resource instanceof IFile)
        			markers= resource.findMarkers(IBreakpoint.BREAKPOINT_MARKER, true, IResource.DEPTH_INFINITE);
        		else {
					IWorkspaceRoot root= ResourcesPlugin.getWorkspace().getRoot();
					markers= root.findMarkers(IBreakpoint.BREAKPOINT_MARKER, true, IResource.DEPTH_INFINITE);
        		}
        			
        		if (markers != null) {
        			IBreakpointManager breakpointManager= DebugPlugin.getDefault().getBreakpointManager();
        			for (int i= 0; i < markers.length; i++) {
	        			IBreakpoint breakpoint= breakpointManager.getBreakpoint(markers[i]);
	        			// Only markers backed by a breakpoint that the manager currently has
	        			// registered are counted.
	        			if (breakpoint != null && breakpointManager.isRegistered(breakpoint) ) {
	                        Position position= model.getMarkerPosition(markers[i]);
	                        if (includesRulerLine(position, document, editorPart))
	        				{
	        					breakpoints.add(markers[i]);
	        				}
	        			}
        			}
        		}
        		
        	} catch (CoreException x) {
        		// A failed marker search is logged, and whatever was collected so far is returned.
        		CDIDebugUIPlugin.log(x.getStatus());
        	}
        }
        return breakpoints;

  }
  
	/**
	 * Checks whether a position includes the ruler's line of activity.
	 * 
	 * @param position position to check
	 * @param document document
	 * @param editorPart editor
	 * @return <code>true</code> if the line is included by the given position
	 */
	protected boolean includesRulerLine(Position position, IDocument document, CobolEditor editorPart) {
		// A null position, or an offset outside the document, counts as not on the ruler line.
		if (position != null) {
			try {
				int markerLine= document.getLineOfOffset(position.getOffset());
				int line= vrulerInfo.getLineOfLastMouseButtonActivity();
				// Both line numbers are zero-based, so equality means the marker sits on the
				// clicked line.
				if (line != markerLine) 
					return false;
				return true;
			} catch (BadLocationException x) {
			}
		}
		return false;
	}
  
	
}
