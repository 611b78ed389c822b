package com.welbenex.ecs.api;

/**
 * A library call that also needs the calling program's environment (sockets, MQ connections).
 */
public interface ICallTarget2 {
	/**
	 * The same parallel arrays as ICallTarget, after the calling program's environment.
	 */
	Object call(IProgramEnvironment env, boolean[] byReference, Object[] params) throws Throwable;
}
