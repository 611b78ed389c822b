package com.welbenex.ecs.exec;

/**
 * Packed decimal as the host writes it (sign half-byte C, D or F).
 */
public class PackedDecimalP extends PackedDecimal {

	/**
	 * Reads and writes exactly as PackedDecimal; nothing is overridden.
	 */
	public PackedDecimalP() {
	}
}
