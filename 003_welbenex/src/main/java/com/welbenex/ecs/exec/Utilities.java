package com.welbenex.ecs.exec;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Small runtime services: debug output and the code base the runtime was loaded from.
 */
public class Utilities {

	public static void debugOutput(String text) {
		// The flag is checked first, so no log record is made while logging is off.
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.fine(text);
	}

	/** The global parameter {@code codebase} as a URL; null when not set. */
	public static URL getCodeBase() {
		String s = RuntimeEnvironment.getGlobalParameter("codebase");
		try {
			// A malformed codebase gives null, the same as an unset one.
			return s == null ? null : new URL(s);
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
