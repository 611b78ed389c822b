package com.welbenex.ecs.exec;

/**
 * A numeric item stored in memory in one of the storage formats: the subclass moves the value to
 * and from the bytes; reading, writing and the MOVE rules are those of {@link Numeric}.
 */
public abstract class BignumType extends Numeric {

	@Override
	public abstract void flushToMemoryNow();

	@Override
	public abstract void fillFromMemoryNow();

	/** The value's digits without sign or point, padded with zeros to n digits (low digits kept). */
	protected String unscaledDigits(int n) {
		// Digits beyond scale are cut, not rounded. For example, -12.345 with scale 2 and n = 6
		// gives "001234", and with n = 3 gives "234".
		String s = value.toBigDecimal().setScale(scale, java.math.RoundingMode.DOWN).unscaledValue().abs().toString();
		if (s.length() > n)
			return s.substring(s.length() - n);
		StringBuilder b = new StringBuilder(n);
		for (int i = s.length(); i < n; i++)
			b.append('0');
		return b.append(s).toString();
	}

	protected void setFromDigits(CharSequence digitsRead, boolean negative) {
		// No digits read counts as zero.
		java.math.BigInteger i = digitsRead.length() == 0 ? java.math.BigInteger.ZERO
				: new java.math.BigInteger(digitsRead.toString());
		value.make(new java.math.BigDecimal(negative ? i.negate() : i, scale));
		numericString = null;
	}
}
