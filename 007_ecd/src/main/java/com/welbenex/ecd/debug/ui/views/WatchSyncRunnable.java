/*
 * Runs WatchLockedUpdate synchronously on the default display's UI thread, blocking the caller
 * until it finishes.
 */
package com.welbenex.ecd.debug.ui.views;

import org.eclipse.swt.widgets.Display;

class WatchSyncRunnable implements Runnable {

	final WatchHandler handler;
	
	WatchSyncRunnable(WatchHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {

		Display.getDefault().syncExec(new WatchLockedUpdate(this));

	}
	
}
