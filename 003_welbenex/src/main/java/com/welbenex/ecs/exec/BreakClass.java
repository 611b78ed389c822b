package com.welbenex.ecs.exec;

/**
 * A program stops in the debugger by calling {@link #breakHere()}: the IDE sets a method-entry
 * breakpoint on it.
 */
public class BreakClass {
	/**
	 * Left empty; the breakpoint only needs a method to stop at.
	 */
	public static void breakHere() {
	}
}
