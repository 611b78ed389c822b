package com.welbenex.ecs.exec;

/**
 * A COBOL run-time error. {@link #runtimeError} always throws, so callers never continue past it.
 */
public class CobolException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CobolException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Logs at FINE only when logging is on, then always throws.
	 */
	public static void runtimeError(String message, Throwable cause) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.log(java.util.logging.Level.FINE, message, cause);
		new CobolExceptionPause(); // its loading stops a program run under the debugger
		throw new CobolException(message, cause);
	}

	public static void runtimeError(String program, String message, Throwable cause) {
		// The program name becomes a prefix: "PROG1: message".
		runtimeError(program + ": " + message, cause);
	}
}
