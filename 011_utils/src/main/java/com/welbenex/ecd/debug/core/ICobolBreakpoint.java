package com.welbenex.ecd.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;

/** A COBOL breakpoint. The ATTR_ keys tag the launcher's own Java breakpoints by their marker attribute. */
public interface ICobolBreakpoint extends IBreakpoint {
	/**
	 * These keys let the launcher's own Java breakpoints be told apart from the Java breakpoints
	 * linked to COBOL lines.
	 */
	String ATTR_SQL_BREAK = "com.welbenex.ecd.debug.sqlBreak";
	String ATTR_STOP_IN_MAIN = "com.welbenex.ecd.debug.stopInMain";
	String ATTR_EXCEP_PAUSE = "com.welbenex.ecd.debug.exceptionPause";
	String ATTR_BREAK_PAUSE = "com.welbenex.ecd.debug.breakPause";
	String ATTR_WATCHPOINT_BREAK = "com.welbenex.ecd.debug.watchpointBreak";

	/**
	 * An implementation may keep the hit count and suspend policy on a linked Java breakpoint
	 * rather than on its own marker.
	 */
	int getHitCount() throws CoreException;

	void setHitCount(int count) throws CoreException;

	/** 1 suspends the VM, 2 the thread (as in JDT). */
	int getSuspendPolicy() throws CoreException;

	void setSuspendPolicy(int policy) throws CoreException;
}
