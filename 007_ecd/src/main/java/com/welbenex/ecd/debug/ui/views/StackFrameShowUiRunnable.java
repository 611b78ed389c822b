/*
 * Run on the UI thread through StackFrameShowRunnable's syncExec when a stack frame is shown. If
 * the selection's first element is a COBOL stack frame, it takes the debug target's lock, tagged
 * "Context-visible". It returns early if the program has ended or the view is disposed. Otherwise
 * it makes the frame current and shows the cached page for its program, or builds one if it is
 * missing or disposed. It then calls returnCobolExcepToIDE and refreshes the values, unlocking in
 * finally.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;

import java.util.Date;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * Class used to for syncExec call on UI thread for frame show event
 * method.
 */
class StackFrameShowUiRunnable implements Runnable
{
	StackFrameShowRunnable runnable;

	/**
	 * Constructor
	 * 
	 * @param runnable input runnable
	 *  
	 */
	StackFrameShowUiRunnable(StackFrameShowRunnable runnable)
	{
		this.runnable = runnable;
	}

	public void run()
	{
		IStructuredSelection ss = (IStructuredSelection) runnable.selection;
		Object             csf = ss.getFirstElement();
		if (csf instanceof ICobolStackFrame)
		{
			CDIDebugTarget                 dbgTarget = (CDIDebugTarget) ((ICobolStackFrame) csf).getDebugTarget();               
			dbgTarget.lockInfo("Context-visible");  
			dbgTarget.getDebugLockObj().lock();                            
	        // The early exit releases the lock itself, because the try/finally starts after this
	        // check.
	        if (dbgTarget.hasProgramEnded() || runnable.listener.view.viewDisposed)
	        {
	        	dbgTarget.getDebugLockObj().unlock();
	        	return;
	        }
	        try {
	        Date       currdate = new Date();
	        long     eventdate1 = currdate.getTime();
    	    runnable.listener.view.currStackFrame = (CDIStackFrame) csf;
    	    // Pages are cached per unique program id, so returning to a program reuses its tree
    	    // instead of rebuilding it.
    	    Composite stackpage = runnable.listener.view.progTreeMap.get(runnable.listener.view.currStackFrame.getUniqueProgID());
    	    if ((stackpage != null) && (!stackpage.isDisposed()))
    	    {
            	Control[] contArray = stackpage.getChildren();
        	    // The page's first child is expected to be a SashForm. Its Tree and Text are
        	    // re-bound as the view's active widgets, so later edits and hex details target
        	    // this program.
        	    contArray = ((SashForm) contArray[0]).getChildren();
        	    for (int x = 0; x < contArray.length; x++)
        	    {
        	    	if (contArray[x] instanceof Tree) runnable.listener.view.varTree = (Tree) contArray[x];
        	    	if (contArray[x] instanceof Text) runnable.listener.view.varValueExp = (Text) contArray[x];
        	    }
            	// Shows the cached page by making it the base layout's top control and relaying
            	// out the panel.
            	runnable.listener.view.baseLayout.topControl = stackpage;
            	runnable.listener.view.basePanel.layout();                    	    	
    	    } else {
    	    	// initialize tree structure
    	    	runnable.listener.view.createProgTreeView(runnable.listener.view.currStackFrame.getUniqueProgID(), 
    	    			                                                               runnable.listener.view.currStackFrame.getSMAPSourcePath());
    	    }
	        // Runs for both the reused and the newly built page, before refreshData(false) updates
	        // the displayed values.
	        runnable.listener.view.returnCobolExcepToIDE();
    	    runnable.listener.view.refreshData(false);
	        } finally {
	        // Releases the lock even if building or refreshing throws.
	        dbgTarget.getDebugLockObj().unlock();
	        }
		}
	}
	
}
