package com.welbenex.ecs.exec;

/**
 * The file is held by another opener in a way that refuses the requested sharing.
 */
public class LockedFileException extends Exception {
	private static final long serialVersionUID = 1L;

	public LockedFileException(String message) {
		// The message names the file and the reason the hold was refused.
		super(message);
	}
}
