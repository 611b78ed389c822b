/*
 * Refreshes the job tree of the JES server view that is currently the active part. The handler
 * casts the active part to JesServerView and rebuilds its secondary id from the view's server name
 * and URL. It then looks that view up in the active page and, only if an instance exists, asks it
 * to reload its jobs.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.ui.views.JesServerView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class JesRefreshHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		Object applicationContext = event.getApplicationContext();
		IViewPart view = null;

		if (applicationContext instanceof IEvaluationContext) 
		{
		    JesServerView activePart = (JesServerView) HandlerUtil.getActivePart(event);

            // The secondary id is name, separator and URL with every ':' turned into '!', the same
            // form JclSubmitHandler and JesJCLHandler use when opening the view, since Eclipse
            // secondary view ids may not contain ':'.
            IViewReference viewReference = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findViewReference("com.welbenex.ecd.ui.views.JesServerView", (activePart.getRestJESServerName() + EBPServerListDialog.charSep + activePart.getRestJesUrl()).replace(':','!'));
		    if (viewReference!=null)
		    {
		    	// getView(false) returns null for a view that has not been created, so no view is
		    	// restored just to refresh it.
		    	view = viewReference.getView(false);
		    }
		} 
		
		if ( view != null )
		{
			JesServerView jesServerView = view.getAdapter(JesServerView.class);
			jesServerView.refreshJobsTree();
		}

		return null;
	}

}
