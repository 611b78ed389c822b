package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;

import org.eclipse.swt.widgets.Display;

/**
 * Takes the debug lock before switching the view to a new stack frame, and skips the update once
 * the program has ended or the view is disposed.
 */
class LockedStackFrameUpdate implements Runnable {

	final Object csf;
	final ContextRefreshRunnable refresh;
	
	LockedStackFrameUpdate(ContextRefreshRunnable refresh, Object csf) {
		this.refresh = refresh;
		this.csf = csf;
	}
	
	@Override
	public void run() {

		// The lock is taken on the UI thread, as the show and open handlers take it, so the target
		// cannot resume mid-refresh and a handler waiting for the lock does not hold up this update.
		Display.getDefault().syncExec(() -> {
			CDIDebugTarget dbgTarget = (CDIDebugTarget) ((ICobolStackFrame) csf).getDebugTarget();
			dbgTarget.lockInfo("Context-StackFrame Change");
			dbgTarget.getDebugLockObj().lock();
			if (dbgTarget.hasProgramEnded() || refresh.view.viewDisposed == true) {
				dbgTarget.getDebugLockObj().unlock();
				return;
			}

			try {
				new StackFrameUiUpdate(this).run();
			} finally {
				dbgTarget.getDebugLockObj().unlock();
			}
		});
		
	}
	
}
