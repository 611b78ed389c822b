package com.welbenex.ecd.debug.ui.views;

import org.eclipse.swt.widgets.Display;

/**
 * Class used to for syncExec call on UI thread for debug editor view
 * method.
 */
class ApplyEditRunnable implements Runnable
{
	EditEventListener listener;

	/**
	 * Constructor
	 * 
	 * @param listener input EditEventListener
	 *  
	 */
	ApplyEditRunnable(EditEventListener listener)
	{
		this.listener = listener;
	}

	public void run()
	{
		// Runs on a worker thread, so the edit is handed back to the UI thread and this thread
		// blocks until it finishes.
		Display.getDefault().syncExec(new ApplyEditUiRunnable(this));
	}
	
}
