package com.welbenex.ecs.exec;

/**
 * Zoned decimal with the ASCII sign convention (negative last digit in zone 7).
 */
public class DisplayP extends Display {

	/**
	 * Uses Display's encoding unchanged: a negative last digit is 0x70 | d.
	 */
	public DisplayP() {
	}
}
