/*
 * Runs on the UI thread to write an edited value back into the debugged program and then redisplay
 * it. Under the debug target's lock it first checks that the program is still running and the view
 * is still open. For a reference-modified item it splices the editor text into the item's full
 * value. It then calls a method on the remote object through the Java debug target and refreshes
 * the tree row, the hex details and the view.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;

/**
 * Class used to for syncExec call on UI thread for debug editor view
 * method.
 */
class ApplyEditUiRunnable implements Runnable
{
	/**
	 * Gives access to the edit listener and, through it, to the tree row, the expression and the
	 * context view.
	 */
	ApplyEditRunnable runnable;

	/**
	 * Constructor
	 * 
	 * @param runnable input runnable
	 *  
	 */
	ApplyEditUiRunnable(ApplyEditRunnable runnable)
	{
		this.runnable = runnable;
	}

	public void run()
	{
		CDIDebugTarget dbgTarget = (CDIDebugTarget) runnable.listener.clickListener.contextView.currStackFrame.getDebugTarget();               
		// Tags this lock acquisition as "Context-Editor", then takes the same debug lock the
		// stack-frame runnables take, so an edit cannot interleave with a frame switch.
		dbgTarget.lockInfo("Context-Editor");  
		dbgTarget.getDebugLockObj().lock();                            
        // This early exit releases the lock itself, because the try/finally that normally unlocks
        // starts only after this check.
        if (dbgTarget.hasProgramEnded() || runnable.listener.clickListener.contextView.viewDisposed)
        {
        	dbgTarget.getDebugLockObj().unlock();
        	return;
        }

		try {
        //  Return to user that cobol program is suspended
		runnable.listener.clickListener.contextView.returnCobolExcepToIDE();

		
		// RefValues holds a 1-based start and an optional length. Each is a literal number or the
		// name of a context variable. For full value ABCDEFGH and refs 3 and 2, beg=3 and
		// end=2+3-1=4, so indexes 2 and 3 (C and D) take the first two editor characters.
		if (runnable.listener.expr.isRef)
		{
			String fullvalue = runnable.listener.expr.getVarValue(true);
			// Drops the first and last character when the value is quoted, so only the content is
			// spliced.
			if (fullvalue.startsWith("\""))
			{
				fullvalue = fullvalue.substring( 1,  fullvalue.length() - 1);
			}
			byte[]    fullbytes = fullvalue.getBytes();
			int       beg = 0;
			int       end = -1;
			for (int i = 0; i < runnable.listener.expr.RefValues.size(); i++)
			{
				String    ref = runnable.listener.expr.RefValues.get(i);
				int       val;
				try {
					val = Integer.parseInt(ref);
				} catch (NumberFormatException ex)
				{
					// A non-numeric entry is resolved as a variable name and that variable's
					// current value is parsed. If that value is also not a number, the exception
					// propagates.
					ref = runnable.listener.clickListener.contextView.currContextVars.get(ref).getVarValue(false);
					val = Integer.parseInt(ref);
				}
				// The first entry is the start. Every later entry overwrites end, so only the last
				// one counts as the length.
				if (i == 0)
				{
					beg = val;
				} else {
					end = val;
				}
			}
			// With no length given, the slice runs from beg to the end of the value.
			if (end == -1)
			{
				end = fullbytes.length;
			} else {
				end += beg - 1;
			}
			int limit = fullbytes.length;
			// Stopping at limit keeps writes inside the full value. Editor text shorter than the
			// slice is padded with spaces, and each character is cast to a single byte.
			for (int i = beg - 1, j = 0; i < end && i < limit; i++, j++)
			{
				if (j >= runnable.listener.clickListener.contextView.newEditorValue.length())
				{
					fullbytes[i] = ' ';
				} else {
					fullbytes[i] = (byte) runnable.listener.clickListener.contextView.newEditorValue.charAt(j);
				}
			}
			// The whole rebuilt value, not just the slice, becomes the text sent to the target.
			runnable.listener.clickListener.contextView.newEditorValue = new String(fullbytes);
		}

		
        runnable.listener.expr.currValue = "";
	    try {
			boolean        sysIdx = false;
			IJavaObject objectValue = runnable.listener.expr.varValue;
			// Objects of the Index type take the text through fromText instead of the move
			// methods.
			if (objectValue.getReferenceTypeName().equals("com.welbenex.ecs.exec.Index"))
			{
				sysIdx = true;
			}
			IJavaThread  javaThread = runnable.listener.clickListener.contextView.currStackFrame.getCobolThread().getJavaThread();
			// Creates the string inside the debugged VM so it can be passed as an argument to
			// sendMessage.
			IJavaValue            jv = ((CDIDebugTarget) runnable.listener.clickListener.contextView.currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue(
					                                                                                                     runnable.listener.clickListener.contextView.newEditorValue);
			String             idxstr = "";
			if (sysIdx)
			{
				objectValue.sendMessage("fromText", "(Ljava/lang/String;)V", new IJavaValue[] {jv}, 
						                javaThread, false);	
			} else {
				// Subscripts are resolved like the refs and joined with a trailing comma. For
				// example, 2 and K with K=5 give "2,5,".
				if (runnable.listener.expr.isIndex)
				{
					for (String idx : runnable.listener.expr.IdxValues)
					{
						try {
							Integer.parseInt(idx);
						} catch (NumberFormatException ef)
						{
							idx = runnable.listener.clickListener.contextView.currContextVars.get(idx).getVarValue(false);
						}
						idxstr += idx + ",";
					}
					IJavaValue jv2 = ((CDIDebugTarget) runnable.listener.clickListener.contextView.currStackFrame.getDebugTarget()).getJavaDebugTarget().newValue(idxstr);
					objectValue.sendMessage("moveIndexedValue", "(Ljava/lang/String;Ljava/lang/String;)V", 
						                    new IJavaValue[] {jv2, jv}, javaThread, false);					
				} else {
					objectValue.sendMessage("moveNewValue", "(Ljava/lang/String;)V", new IJavaValue[] {jv}, 
						                    javaThread, false);
				}
			}
			// Rereads the value from the target, so column 1 shows what was actually stored.
			runnable.listener.item.setText(1, runnable.listener.expr.getVarValue(false));
			runnable.listener.clickListener.contextView.setHexDetails(runnable.listener.expr);
			runnable.listener.clickListener.contextView.refreshData(true);
		} catch (DebugException e1) {
			// On a DebugException the row and view are not refreshed, but the finally block still
			// releases the lock.
			e1.printStackTrace();
		}
		} finally {
			dbgTarget.getDebugLockObj().unlock();
		}

	}
	
}
