/*
 * Updates the hex details for the expression held by an EditorBoundsListener while holding the
 * debug target's lock. It skips the work if the program has ended or the view is disposed. The
 * finally block releases the lock even when either call throws.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;

class HexDetailsUpdate implements Runnable {

	final EditorBoundsListener listener;
	
	HexDetailsUpdate(EditorBoundsListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		
		CDIDebugTarget dbgTarget = (CDIDebugTarget) listener.outer.view.currStackFrame.getDebugTarget();
		dbgTarget.lockInfo("Context-Hex");
		dbgTarget.getDebugLockObj().lock();
		if (dbgTarget.hasProgramEnded() || listener.outer.view.viewDisposed == true) {
			dbgTarget.getDebugLockObj().unlock();
			return;
		}

		try {
			// Return Cobol Ex to IDE
			listener.outer.view.returnCobolExcepToIDE();

			listener.outer.view.setHexDetails(listener.expr);
		} finally {
			dbgTarget.getDebugLockObj().unlock();
		}
		
	}
	
}
