package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;

/**
 * Returns the current wall-clock time in milliseconds as a Long. It ignores its arguments.
 */
public class TIMER
	implements ICallTarget
{
	/*
	 * Return the current time mS as a long
	 */
    public Object call(boolean[] callStyles, Object[] args)
        throws Throwable
    {
    	return new Long(System.currentTimeMillis());
    }
}
