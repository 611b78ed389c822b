package com.welbenex.ecs.exec;

/**
 * Marks an item whose stored bytes can serve as a key of an indexed file.
 */
public interface comparableByteArray {
	/** The key's bytes, compared unsigned from the left. */
	byte[] toByteArray();
}
