/*
 * Run on the UI thread through StackFrameOpenRunnable's syncExec to build the tree for a newly
 * selected stack frame. Only a COBOL stack frame as the selection's first element is handled. The
 * runnable takes the debug target's lock, tagged "Context-Opened", and returns early if the
 * program has ended or the view is disposed. Otherwise it makes the frame current, builds its
 * program tree and unlocks in finally.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;

import java.util.Date;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Class used to for syncExec call on UI thread for debug event
 * method.
 */
class StackFrameOpenUiRunnable implements Runnable
{
	StackFrameOpenRunnable runnable;

	/**
	 * Constructor
	 * 
	 * @param runnable input runnable
	 *  
	 */
	StackFrameOpenUiRunnable(StackFrameOpenRunnable runnable)
	{
		this.runnable = runnable;
	}

	public void run()
	{
		// The selection must be a structured selection; the cast assumes it.
		IStructuredSelection ss = (IStructuredSelection) runnable.selection;
		Object             csf = ss.getFirstElement();
		if (csf instanceof ICobolStackFrame)
		{
			CDIDebugTarget                 dbgTarget = (CDIDebugTarget) ((ICobolStackFrame) csf).getDebugTarget();               
			dbgTarget.lockInfo("Context-Opened");  
			dbgTarget.getDebugLockObj().lock();                            
	        // The early exit releases the lock itself, because the try/finally starts after this
	        // check.
	        if (dbgTarget.hasProgramEnded() || runnable.listener.view.viewDisposed)
	        {
	        	dbgTarget.getDebugLockObj().unlock();
	        	return;
	        }
	        Date       currdate = new Date();
	        long     eventdate1 = currdate.getTime();
	        try
	        {
    	    // The frame is stored before building, and the tree is always created anew rather than
    	    // taken from progTreeMap.
    	    runnable.listener.view.currStackFrame = (CDIStackFrame) csf;
    	    runnable.listener.view.createProgTreeView(runnable.listener.view.currStackFrame.getUniqueProgID(), 
    	    		                  runnable.listener.view.currStackFrame.getSMAPSourcePath());
	        }
	        finally
	        {
	        dbgTarget.getDebugLockObj().unlock();
	        }
		}
	}
	
}
