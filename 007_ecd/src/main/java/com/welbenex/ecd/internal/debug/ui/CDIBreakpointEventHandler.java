/*
 * Mirrors COBOL line breakpoints onto the Java line breakpoints they carry, using a map from each
 * COBOL breakpoint to its Java one. startup registers with the breakpoint manager and records the
 * breakpoints already present. The manager's callbacks then add links, delete the partner of a
 * removed breakpoint and copy the enabled state across.
 */
package com.welbenex.ecd.internal.debug.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;

import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;

/**
 * Keeps COBOL line breakpoints and their Java line breakpoints in step: removing either removes
 * the other, and enabling or disabling a COBOL breakpoint does the same to its Java one.
 */
public class CDIBreakpointEventHandler implements IBreakpointListener {

	/**
	 * Keyed by the COBOL breakpoint, so a Java breakpoint can be found only as a value, by
	 * scanning the entries.
	 */
	private final Map<IBreakpoint, IJavaLineBreakpoint> links = new HashMap<IBreakpoint, IJavaLineBreakpoint>();

	public void startup() {
		// Registering before listing means no breakpoint added in between is missed; a breakpoint
		// seen twice only overwrites its own entry.
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
		for (IBreakpoint bp : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(CDIDebugPlugin.getUniqueIdentifier()))
			breakpointAdded(bp);
	}

	public void shutdown() {
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
	}

	@Override
	public synchronized void breakpointAdded(IBreakpoint breakpoint) {
		if (breakpoint instanceof ICobolLineBreakpoint) {
			IJavaLineBreakpoint jbp = ((ICobolLineBreakpoint) breakpoint).getJavaLineBreakpoint();
			if (jbp != null)
				links.put(breakpoint, jbp);
		}
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		IBreakpoint other = null;
		synchronized (this) {
			IJavaLineBreakpoint jbp = links.remove(breakpoint);
			if (jbp != null)
				other = jbp;
			else
				for (Map.Entry<IBreakpoint, IJavaLineBreakpoint> e : links.entrySet())
					if (e.getValue() == breakpoint)
						other = e.getKey();
			// Removing a null key does nothing when neither side was linked. The link is gone
			// before other.delete() runs, so the callback for the partner finds no entry and
			// deletes nothing more.
			links.remove(other);
		}
		try {
			if (other != null)
				other.delete();
		} catch (CoreException e) {
			CDIDebugUIPlugin.log(e);
		}
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
		IJavaLineBreakpoint jbp;
		synchronized (this) {
			jbp = links.get(breakpoint);
		}
		try {
			// A COBOL breakpoint with no link yet, for example one whose Java breakpoint was null
			// when it was added, is linked here instead of synced.
			if (jbp == null && breakpoint instanceof ICobolLineBreakpoint) {
				breakpointAdded(breakpoint);
			} else if (jbp != null && jbp.isEnabled() != breakpoint.isEnabled())
				jbp.setEnabled(breakpoint.isEnabled());
		} catch (CoreException e) {
			CDIDebugUIPlugin.log(e);
		}
	}
}
