package com.welbenex.ecs.api;

/**
 * A library call: CALL 'NAME' USING ... reaches it with one flag (passed by reference) and one
 * value ({@link IDatatype} or null when omitted) per USING item. The result goes to GIVING.
 */
public interface ICallTarget {
	/**
	 * byReference and params are parallel arrays, one entry per USING item.
	 */
	Object call(boolean[] byReference, Object[] params) throws Throwable;
}
