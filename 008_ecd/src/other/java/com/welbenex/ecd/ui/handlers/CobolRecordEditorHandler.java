/*
 * Opens a new RecordEditorView instance each time the command runs.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class CobolRecordEditorHandler extends AbstractHandler
{
    /**
     * Shared by all handler instances. Each increment gives the next view a secondary id not used
     * by an earlier call, so earlier record editor views stay open instead of being reused.
     */
    static int viewcntr = 0;
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
    	try
	    {
    		viewcntr++;
			CobolPlugin.getActivePage().showView("com.welbenex.ecd.ui.views.RecordEditorView", "com.welbenex.ecd.ui.views.RecordEditorView"+viewcntr, IWorkbenchPage.VIEW_ACTIVATE);
	    } 
    	catch (PartInitException e)
	    {
			e.printStackTrace();
	    }

        return null;
    }
}
