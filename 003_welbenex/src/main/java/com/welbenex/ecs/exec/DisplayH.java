package com.welbenex.ecs.exec;

/**
 * Zoned decimal with the host sign convention in ASCII: the signed last digit is an overpunch
 * letter, '{' 'A'..'I' for +0..+9 and '}' 'J'..'R' for -0..-9. Host bytes with zone D (or B)
 * read as negative.
 */
public class DisplayH extends Display {
	private static final String POSITIVE = "{ABCDEFGHI";
	private static final String NEGATIVE = "}JKLMNOPQR";

	public DisplayH() {
	}

	@Override
	protected int signedDigitByte(int d, boolean negative) {
		// d must be 0..9. For example, -3 becomes 'L' and +0 becomes '{'.
		return (negative ? NEGATIVE : POSITIVE).charAt(d);
	}

	@Override
	protected int lastDigit(int b) {
		int i = POSITIVE.indexOf(b);
		if (i < 0)
			i = NEGATIVE.indexOf(b);
		// A byte that is no overpunch letter falls back to its low nibble, so plain digits still
		// read.
		return i >= 0 ? i : b & 0x0f;
	}

	@Override
	protected boolean isNegative(int b) {
		return NEGATIVE.indexOf(b) >= 0 || (b & 0xf0) == 0xd0 || (b & 0xf0) == 0xb0;
	}
}
