/*
 * Converts packed items between memory and the cached value: reads turn each half-byte into a
 * digit, high half first, and writes pack two characters per byte. hasSign decides whether the
 * last half-byte holds the sign or one more digit.
 */
package com.welbenex.ecs.exec;

/**
 * Packed decimal (COMP-3): two digits per byte, the last half-byte the sign: C positive, D
 * negative, F unsigned; B and D read as negative.
 */
public class PackedDecimal extends BignumType {

	public PackedDecimal() {
	}

	protected boolean hasSign() {
		return true;
	}

	protected int nibbles() {
		return hasSign() ? itemSize * 2 - 1 : itemSize * 2;
	}

	@Override
	protected int defaultDigits(int size) {
		return hasSign() ? size * 2 - 1 : size * 2;
	}

	@Override
	public void fillFromMemoryNow() {
		byte[] m = pointerMemory.memory;
		StringBuilder s = new StringBuilder(itemSize * 2);
		int n = nibbles();
		for (int i = 0; i < n; i++) {
			int b = m[pointerAddress + i / 2];
			// A half-byte above 9 reads as digit 9, so even bad data still yields a digit string.
			s.append((char) ('0' + Math.min((i % 2 == 0 ? b >> 4 : b) & 0x0f, 9)));
		}
		int sign = m[pointerAddress + itemSize - 1] & 0x0f;
		setFromDigits(s, hasSign() && (sign == 0x0d || sign == 0x0b));
	}

	@Override
	public void flushToMemoryNow() {
		String s = unscaledDigits(nibbles());
		if (hasSign())
			s += (char) (signPosition == 0 ? 0x0f : value.toBigDecimal().signum() < 0 ? 0x0d : 0x0c);
		byte[] m = pointerMemory.memory;
		for (int i = 0; i < itemSize; i++)
			m[pointerAddress + i] = (byte) ((s.charAt(2 * i) & 0x0f) << 4 | (s.charAt(2 * i + 1) & 0x0f));
	}

	@Override
	public String getUsage() {
		return "PackedDecimal";
	}
}
