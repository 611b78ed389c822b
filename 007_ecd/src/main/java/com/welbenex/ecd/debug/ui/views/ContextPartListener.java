/*
 * Reacts to workbench part events for the context view only, matching its id case-insensitively;
 * all other parts are ignored. Opening registers the view's selection listener and installs a
 * placeholder page stored under "@FILLER@". If the Debug view's selection is a COBOL stack frame,
 * opening also builds that program's tree. Closing stops tree updates and removes the listener.
 * Hiding and showing toggle viewVisible. On becoming visible, the listener reuses the cached page
 * for the frame's program, or builds one if needed, and then refreshes the data. Activate,
 * deactivate, bring-to-top and input-change events do nothing.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;

import java.util.Date;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * Part listener tracking the open, close and visibility state of the
 * context view
 */
class ContextPartListener implements IPartListener2
{
	/**
	 * View whose fields these handlers read and change directly, such as pages, tree, current
	 * frame and flags.
	 */
	final CobolContextView view;
	
	
	ContextPartListener(CobolContextView view)
	{
		this.view = view;
	}
	
	/**
	 * Listener event
	 * @param partRef WorkbenchPartReference object
	 */
	@Override
	public void partActivated(IWorkbenchPartReference partRef)
	{		
	}

	/**
	 * Listener event
	 * @param partRef WorkbenchPartReference object
	 */
	@Override
	public void partBroughtToTop(IWorkbenchPartReference partRef)
	{		
	}

	/**
	 * Listener event
	 * @param partRef WorkbenchPartReference object
	 */
	@Override
	public void partClosed(IWorkbenchPartReference partRef)
	{				
    	if (partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolContextView"))
    	{
    		// Clears the tree-update flag before detaching, since the view is going away.
    		view.updateTree = false;
    		
            // Must match the addSelectionListener in partOpened, so a closed view stops receiving
            // selections.
            view.getSite().getPage().removeSelectionListener(view.listener);
    	}
	}

	/**
	 * Listener event
	 * @param partRef WorkbenchPartReference object
	 */
	@Override
	public void partDeactivated(IWorkbenchPartReference partRef)
	{		
	}

	/**
	 * Listener event
	 * @param partRef WorkbenchPartReference object
	 */
	@Override
	public void partOpened(IWorkbenchPartReference partRef)
	{
    	if (partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolContextView"))
    	{
    		view.updateTree = true;
    		// Initialize tracking object
            view.getSite().getPage().addSelectionListener(view.listener);
    		// Initialize view tree     
            view.page = new Composite(view.basePanel, SWT.NONE);
            // The placeholder page becomes the top control of the base layout until a program tree
            // is built. It is cached under "@FILLER@" alongside the per-program pages.
            view.page.setLayout(new FillLayout());
            view.baseLayout.topControl = view.page;
            view.basePanel.layout();
            view.progTreeMap.put("@FILLER@",  view.page);
            // Initialize frame object
            ISelection selection = view.getSite().getPage().getSelection("org.eclipse.debug.ui.DebugView");
            // Anything other than a structured selection whose first element is a COBOL stack
            // frame leaves only the placeholder shown.
            if (selection instanceof IStructuredSelection)
            {
        		IStructuredSelection ss = (IStructuredSelection) selection;
        		Object             csf = ss.getFirstElement(); 
        		if (csf instanceof ICobolStackFrame)
        		{
        		    Date currdate = new Date();
          		    long eventdate2 = currdate.getTime();

        	    	view.currStackFrame = (CDIStackFrame) csf;
        	    	view.currDebugTarget = view.currStackFrame.getCDIDebugTarget();
        	    	// Records the current frame and its debug target before building, because
        	    	// createProgTreeView is given only the program id and source path.
        	    	view.createProgTreeView(view.currStackFrame.getUniqueProgID(), view.currStackFrame.getSMAPSourcePath());
        		}
            }
    	}
	}

	/**
	 * Listener event
	 * @param partRef WorkbenchPartReference object
	 */
	@Override
	public void partHidden(IWorkbenchPartReference partRef)
	{
    	if (partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolContextView"))
    	{
        	// Only the visibility flag changes; nothing is torn down while hidden.
        	view.viewVisible = false;
    	}
	}

	/**
	 * Listener event
	 * @param partRef WorkbenchPartReference object
	 */
	@Override
	public void partVisible(IWorkbenchPartReference partRef)
	{
    	if (partRef.getId().equalsIgnoreCase("com.welbenex.ecd.debug.ui.views.CobolContextView"))
    	{
        	view.viewVisible = true;
        	// Retrieve current selection
            ISelection selection = view.getSite().getPage().getSelection("org.eclipse.debug.ui.DebugView");
            if (selection instanceof IStructuredSelection)
            {
        		IStructuredSelection ss = (IStructuredSelection) selection;
        		Object             csf = ss.getFirstElement(); 
        		if (csf instanceof ICobolStackFrame)
        		{
        		    Date currdate = new Date();
          		    long eventdate2 = currdate.getTime();

          		    view.currStackFrame = (CDIStackFrame) csf;
          		    view.currDebugTarget = view.currStackFrame.getCDIDebugTarget();
        	    	// progTreeMap maps a frame's unique program id to its page. A page that is
        	    	// missing or disposed is rebuilt in the else branch.
        	    	Composite stackpage = view.progTreeMap.get(view.currStackFrame.getUniqueProgID());
        	    	if ((stackpage != null) && (!stackpage.isDisposed()))
        	    	{
                    	Control[] contArray = stackpage.getChildren();
                	    // The page's first child is expected to be a SashForm. Its Tree and Text
                	    // children are re-bound to varTree and varValueExp, so later edits and hex
                	    // details act on this program's widgets.
                	    contArray = ((SashForm) contArray[0]).getChildren();
                	    for (int x = 0; x < contArray.length; x++)
                	    {
                	    	if (contArray[x] instanceof Tree) view.varTree = (Tree) contArray[x];
                	    	if (contArray[x] instanceof Text) view.varValueExp = (Text) contArray[x];
                	    }
                    	// Shows the cached page by making it the base layout's top control and
                    	// relaying out the panel.
                    	view.baseLayout.topControl = stackpage;
                    	view.basePanel.layout();                    	    	
        	    	} else {
        	    	    // initialize tree structure
        	    		view.createProgTreeView(view.currStackFrame.getUniqueProgID(), 
        	    				                                   view.currStackFrame.getSMAPSourcePath());
        	    	}
            	    // Runs in both branches, so the values of a reused page are brought up to date
            	    // as well.
            	    view.refreshData(false);
                }
            }   
    	}
	}

	/**
	 * Listener event
	 * @param partRef WorkbenchPartReference object
	 */
	@Override
	public void partInputChanged(IWorkbenchPartReference partRef)
	{		
	}

}
