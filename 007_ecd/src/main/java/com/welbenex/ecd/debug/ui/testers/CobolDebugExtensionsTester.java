/*
 * Answers one property: whether any launched CDI debug target has a suspended CDI thread whose top
 * frame is a CDIStackFrame. It performs the same scan as the debug line menu contribution, but
 * stops at the first match. The receiver, args and expectedValue are not consulted.
 */
package com.welbenex.ecd.debug.ui.testers;

import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;

public class CobolDebugExtensionsTester extends PropertyTester {

	/** Property that signals whether a COBOL debug thread is suspended */
	public static final String PROPERTY_IS_COBOLSUSPENDED = "isCobolThreadSuspended";

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		// The property name is compared without regard to case.
		if (property.equalsIgnoreCase(PROPERTY_IS_COBOLSUSPENDED)) {

			ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
			IDebugTarget[] targets = launchManager.getDebugTargets();
			for (int i = 0; i < targets.length; i++) {
				IDebugTarget t = targets[i];
				if (t instanceof CDIDebugTarget) {
					CDIDebugTarget cdidebug = (CDIDebugTarget) t;
					IThread[] threads = cdidebug.getThreads();
					for (int x = 0; x < threads.length; x++) {
						if ((threads[x] instanceof CDIThread) && threads[x].isSuspended()) {
							try {
								IStackFrame f = ((CDIThread) threads[x]).getTopStackFrame();
								// A frame of another type does not count, so the scan moves on to
								// the next thread.
								if (!(f instanceof CDIStackFrame))
									continue;
								return true;
							} catch (DebugException e) {
								e.printStackTrace();
								// A frame lookup error ends the whole test with false, even if
								// later threads would match.
								return false;
							}
						}
					}

				}
			}

		}
		// An unknown property, or no qualifying thread, yields false.
		return false;

	}
}
