package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PartInitException;

/**
 * Opens, or brings to front, the JES server view.
 */
public class JesJCLHandler extends AbstractHandler  {
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
	    try
	    {
	        // A view that fails to initialise is only logged; the command still returns normally.
	        CobolPlugin.getActivePage().showView("com.welbenex.ecd.ui.views.JesServerView");
	    }
	    catch (PartInitException x)
	    {
	        //The view could not be initialized, either because the identifier specified 
	        //is for a non-view or a view for which creation failed.
	        x.printStackTrace();
	    }
		return null;
	}
}
