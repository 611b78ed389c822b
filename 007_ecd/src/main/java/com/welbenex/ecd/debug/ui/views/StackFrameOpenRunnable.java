package com.welbenex.ecd.debug.ui.views;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;

/**
 * Class used to for syncExec call on UI thread for frame open event
 * method.
 */
class StackFrameOpenRunnable implements Runnable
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
	StackFrameOpenRunnable(ContextPartListener listener, ISelection selection)
	{
		this.listener  = listener;
		this.selection = selection;
	}

	public void run()
	{
		// Blocks the calling thread until the UI thread has processed the frame.
		Display.getDefault().syncExec(new StackFrameOpenUiRunnable(this));
	}
	
}
