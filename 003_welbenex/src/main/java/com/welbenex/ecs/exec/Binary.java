/*
 * Moves a numeric item's value between its BigDecimal and itemSize big-endian bytes at
 * pointerAddress in memory; reversed() lets a subclass flip the byte order just after reading and
 * just before writing.
 */
package com.welbenex.ecs.exec;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * COMP / BINARY: the unscaled value as a big-endian binary number of itemSize bytes, two's
 * complement when the item is signed.
 */
public class Binary extends BignumType {

	public Binary() {
	}

	protected boolean reversed() {
		return false;
	}

	@Override
	public void fillFromMemoryNow() {
		byte[] b = new byte[itemSize];
		System.arraycopy(pointerMemory.memory, pointerAddress, b, 0, itemSize);
		if (reversed())
			reverse(b);
		// Signed items decode as two's complement, others as unsigned: a single byte 0xFF gives -1
		// or 255.
		BigInteger i = signPosition != 0 ? new BigInteger(b) : new BigInteger(1, b);
		value.make(new BigDecimal(i, scale));
		numericString = null;
	}

	@Override
	public void flushToMemoryNow() {
		// Truncates to the item's scale, so 12.345 at scale 2 gives the unscaled value 1234.
		byte[] v = value.toBigDecimal().setScale(scale, RoundingMode.DOWN).unscaledValue().toByteArray();
		byte fill = v[0] < 0 ? (byte) -1 : 0;
		byte[] b = new byte[itemSize];
		for (int i = 0; i < itemSize; i++) {
			// Keeps the low itemSize bytes and pads the high ones with the sign, so -1 in two
			// bytes is FF FF; larger values lose their high bytes.
			int j = v.length - itemSize + i;
			b[i] = j >= 0 ? v[j] : fill;
		}
		if (reversed())
			reverse(b);
		System.arraycopy(b, 0, pointerMemory.memory, pointerAddress, itemSize);
	}

	private static void reverse(byte[] b) {
		for (int i = 0, j = b.length - 1; i < j; i++, j--) {
			byte t = b[i];
			b[i] = b[j];
			b[j] = t;
		}
	}

	@Override
	public String getUsage() {
		return "Binary";
	}

	@Override
	public int getType() {
		return 48;
	}
}
