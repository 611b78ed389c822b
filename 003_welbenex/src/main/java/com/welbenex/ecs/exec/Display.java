package com.welbenex.ecs.exec;

/**
 * Zoned decimal (numeric DISPLAY): one digit per byte, ASCII '0'..'9'; a signed item carries its
 * sign in the last byte, negative as zone 7 ('p'..'y').
 */
public class Display extends BignumType {

	public Display() {
	}

	@Override
	protected int defaultDigits(int size) {
		return size;
	}

	/** The byte of an unsigned digit. */
	protected int digitByte(int d) {
		return 0x30 | d;
	}

	/** The last byte of a signed item. */
	protected int signedDigitByte(int d, boolean negative) {
		// Example: digit 5 becomes 0x75 ('u') when negative and 0x35 ('5') when positive.
		return negative ? 0x70 | d : 0x30 | d;
	}

	/** The digit of the last byte. */
	protected int lastDigit(int b) {
		return b & 0x0f;
	}

	protected boolean isNegative(int b) {
		return (b & 0xf0) == 0x70;
	}

	@Override
	public void fillFromMemoryNow() {
		StringBuilder s = new StringBuilder(itemSize);
		byte[] m = pointerMemory.memory;
		for (int i = 0; i < itemSize - 1; i++)
			s.append((char) ('0' + Math.min(m[pointerAddress + i] & 0x0f, 9)));
		// The last byte is read on its own because its zone carries the sign.
		int last = m[pointerAddress + itemSize - 1] & 0xff;
		s.append((char) ('0' + Math.min(lastDigit(last), 9)));
		setFromDigits(s, isNegative(last));
	}

	@Override
	public void flushToMemoryNow() {
		// s must hold at least itemSize digit characters, one for each byte.
		String s = unscaledDigits(itemSize);
		byte[] m = pointerMemory.memory;
		for (int i = 0; i < itemSize; i++)
			m[pointerAddress + i] = (byte) digitByte(s.charAt(i) - '0');
		if (signPosition != 0)
			m[pointerAddress + itemSize - 1] = (byte) signedDigitByte(s.charAt(itemSize - 1) - '0',
					value.toBigDecimal().signum() < 0);
	}

	@Override
	public String getUsage() {
		return "Display";
	}
}
