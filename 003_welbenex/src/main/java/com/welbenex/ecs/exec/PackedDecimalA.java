package com.welbenex.ecs.exec;

/**
 * Packed decimal in the ANSI form (sign half-byte C, D or F).
 */
public class PackedDecimalA extends PackedDecimal {

	/**
	 * Reads and writes exactly as PackedDecimal; nothing is overridden.
	 */
	public PackedDecimalA() {
	}
}
