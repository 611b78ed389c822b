/*
 * Refreshes the job tree of the JES server view when the command runs, by looking the view up on
 * the active page and calling refreshJobsTree through its adapter. If that view is not open on the
 * page, the command does nothing.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.ui.views.JesServerView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class JesRefreshHandler extends AbstractHandler {
	/**
	 * The constructor.
	 */
	public JesRefreshHandler() {
	}
	
	/**
	 * the command has been executed, so extract extract the needed information
	 * from the application context.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// findView returns only a view already open on the page; it never creates one.
		IViewPart jesViewPart = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage()
				.findView("com.welbenex.ecd.ui.views.JesServerView");
		
		if(jesViewPart != null) {
			JesServerView jesServerView = (JesServerView) jesViewPart.getAdapter(JesServerView.class);
			jesServerView.refreshJobsTree();
		}
		return null;
	}

}
