package com.welbenex.ecd.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;

/** A line breakpoint on a COBOL source, linked to the Java line breakpoint in the generated program. */
public interface ICobolLineBreakpoint extends ICobolBreakpoint, ILineBreakpoint {
	void setJavaLineBreakpoint(IJavaLineBreakpoint breakpoint) throws CoreException;

	/**
	 * Null when the linked Java breakpoint's marker no longer exists.
	 */
	IJavaLineBreakpoint getJavaLineBreakpoint();
}
