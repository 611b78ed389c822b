package com.welbenex.ecd.debug.ui.views;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;

/**
 * Class used to for syncExec call on UI thread for frame show event
 * method.
 */
class StackFrameShowRunnable implements Runnable
{
	final ISelection          selection;
	final ContextPartListener listener;

	/**
	 * Constructor
	 * 
	 * @param listener input ContextPartListener
	 * @param selection input ISelection object  
	 *  
	 */
	StackFrameShowRunnable(ContextPartListener listener, ISelection selection)
	{
		this.listener  = listener;
		this.selection = selection;
	}

	public void run()
	{
		// Blocks the caller until the UI thread has run the show handler.
		Display.getDefault().syncExec(new StackFrameShowUiRunnable(this));
	}
	
}
