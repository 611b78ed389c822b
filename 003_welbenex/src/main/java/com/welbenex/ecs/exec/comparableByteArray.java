package com.welbenex.ecs.exec;

/**
 * Marks an item whose stored bytes can serve as a key of an indexed file.
 */
public interface comparableByteArray {
}
