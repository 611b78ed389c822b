package com.welbenex.ecs.exec;

/**
 * COMP-5 on a little-endian machine: binary with the bytes in reverse order.
 */
public class BinaryRev extends Binary {

	public BinaryRev() {
	}

	@Override
	protected boolean reversed() {
		// Binary builds the bytes big-endian and reverses them just before storing and just after
		// loading.
		return true;
	}
}
