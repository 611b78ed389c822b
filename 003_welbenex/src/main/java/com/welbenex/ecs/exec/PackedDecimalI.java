package com.welbenex.ecs.exec;

/**
 * Packed decimal in the IBM form (sign half-byte C, D or F).
 */
public class PackedDecimalI extends PackedDecimal {

	/**
	 * Reads and writes exactly as PackedDecimal; nothing is overridden.
	 */
	public PackedDecimalI() {
	}
}
