package com.welbenex.ecs.exec;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The runtime logger. Its level comes from the global parameter {@code log.level} (a
 * java.util.logging level name); IS_LOGGING is set when FINE or finer messages are logged,
 * IS_LOGGING_INFO when INFO messages are.
 */
public class LogSetup {
	public static final Logger LOGGER = Logger.getLogger("com.welbenex.ecs");
	public static boolean IS_LOGGING;
	public static boolean IS_LOGGING_INFO;
	static {
		String level = RuntimeEnvironment.getGlobalParameter("log.level");
		if (level != null) {
			// An unknown level name makes Level.parse throw, and the class then fails to
			// initialize.
			LOGGER.setLevel(Level.parse(level.trim().toUpperCase()));
		}
		// The flags are computed once, so later setLevel calls do not change them.
		IS_LOGGING = LOGGER.isLoggable(Level.FINE);
		IS_LOGGING_INFO = LOGGER.isLoggable(Level.INFO);
	}
}
