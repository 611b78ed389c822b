package com.welbenex.ecs.exec;

/**
 * Zoned decimal in EBCDIC: digits 0xF0..0xF9, the signed last digit in zone C (+) or D (-);
 * zone B also reads as negative.
 */
public class DisplayMVS extends Display {

	public DisplayMVS() {
	}

	@Override
	protected int digitByte(int d) {
		return 0xf0 | d;
	}

	@Override
	protected int signedDigitByte(int d, boolean negative) {
		// Example: -7 is stored as 0xD7 and +7 as 0xC7. The inherited lastDigit takes the low
		// nibble.
		return (negative ? 0xd0 : 0xc0) | d;
	}

	@Override
	protected boolean isNegative(int b) {
		return (b & 0xf0) == 0xd0 || (b & 0xf0) == 0xb0;
	}
}
