package com.welbenex.ecs.exec;

/**
 * COMP-6: unsigned packed decimal, two digits per byte and no sign half-byte.
 */
public class PackedDecimal6 extends PackedDecimal {

	public PackedDecimal6() {
	}

	@Override
	protected boolean hasSign() {
		// Every half-byte is a digit, so 3 bytes hold 6 digits and nothing reads as negative.
		return false;
	}
}
