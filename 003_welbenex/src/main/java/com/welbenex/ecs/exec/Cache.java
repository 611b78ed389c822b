package com.welbenex.ecs.exec;

/**
 * When forbid is set (global parameter {@code cache.forbid=true}), table elements write back pending
 * values before every access, so every alias sees every write at once.
 */
public class Cache {
	/**
	 * Read once when the class loads; a later change of the parameter has no effect.
	 */
	public static boolean forbid = Boolean.parseBoolean(RuntimeEnvironment.getGlobalParameter("cache.forbid"));
}
