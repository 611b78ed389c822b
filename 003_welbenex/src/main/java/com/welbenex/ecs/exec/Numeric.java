package com.welbenex.ecs.exec;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A numeric item. Its value is kept as a {@link Bignum} of the item's decimal places; the storage
 * formats ({@link BignumType} subclasses) move it to and from memory. A Numeric of this class
 * itself keeps its value in Java only (RETURN-CODE, results of calls).
 */
public class Numeric extends Variable {
	public Bignum value = new Bignum(0);
	/**
	 * safeValue holds the value before the latest setValue; ON SIZE ERROR puts it back.
	 */
	public Bignum safeValue = new Bignum(0);
	public String numericString;
	/** 0 when the item is unsigned. */
	public int signPosition;
	public int storeSize;
	/** The PICTURE's digits (0: as many as the storage holds) and decimal places. */
	public int digits, scale;
	protected boolean sizeError, tableElement;

	public Numeric() {
		// A bare Numeric is signed; declare then sets signPosition from the SIGNED flag.
		signPosition = 1;
	}

	public Numeric(int v) {
		this();
		value.make(v);
	}

	@Override
	public Variable declare(Memory m, int address, int size, String name, Object digits, Object scale,
			Object occurs, Object parent, Object value, int flags) {
		this.digits = digits instanceof Number ? ((Number) digits).intValue() : defaultDigits(size);
		this.scale = scale instanceof Number ? ((Number) scale).intValue() : 0;
		signPosition = (flags & SIGNED) != 0 ? 1 : 0;
		// A freshly declared item is zero but not valid, so the first read comes from memory.
		this.value.make(BigDecimal.ZERO.setScale(this.scale));
		valid = false;
		calcStoreSize();
		return super.declare(m, address, size, name, digits, scale, occurs, parent, value, flags);
	}

	/** The digits an item of this many bytes holds when the declaration gives none. */
	protected int defaultDigits(int size) {
		return 0;
	}

	protected void load() {
		// A dirty cache holds a newer value than memory, so memory must not be loaded over it.
		if (!dirty)
			updateFromMemory(false);
	}

	/** Stores a new value: cut to the item's digits and decimal places, then marked for write-back. */
	public void setValue(BigDecimal d) {
		safeValue.make(value);
		value.make(d);
		sizeError = false;
		truncate();
		numericString = null;
		updateToMemory();
	}

	/** MOVE rules: decimals beyond the scale and high-order digits beyond the picture are dropped. */
	protected void truncate() {
		// Example: with digits 3 and scale 1, 123.45 keeps 23.4, and -5.67 in an unsigned item
		// keeps 5.6.
		BigDecimal d = value.toBigDecimal().setScale(scale, RoundingMode.DOWN);
		if (signPosition == 0)
			d = d.abs();
		// digits 0 sets no limit on the high-order digits.
		if (digits > 0) {
			BigDecimal limit = BigDecimal.TEN.pow(digits - scale);
			// remainder keeps the sign, so -123.4 in a signed item becomes -23.4.
			d = d.remainder(limit);
		}
		value.make(d);
	}

	protected boolean tooLarge() {
		// Example: with digits 3 and scale 1 the largest allowed value is 99.9, and 100.0 is too
		// large.
		return digits > 0 && value.toBigDecimal().abs().compareTo(BigDecimal.TEN.pow(digits - scale)) >= 0;
	}

	/** ON SIZE ERROR: a value too large keeps the previous one. */
	protected void truncateSE() {
		// Decimals are dropped before the size test, so 99.99 fits as 99.9.
		value.make(value.toBigDecimal().setScale(scale, RoundingMode.DOWN));
		if (tooLarge()) {
			setSizeError();
			value.make(safeValue);
		}
	}

	/** ROUNDED with ON SIZE ERROR. */
	protected void roundSE() {
		// Rounding comes first, so 99.95 becomes 100.0 and is a size error with digits 3 and scale
		// 1.
		value.make(value.toBigDecimal().setScale(scale, RoundingMode.HALF_UP));
		if (tooLarge()) {
			setSizeError();
			value.make(safeValue);
		}
	}

	public void setSizeError() {
		sizeError = true;
	}

	public boolean isSizeError() {
		return sizeError;
	}

	public void calcStoreSize() {
		storeSize = digits;
	}

	public void setToValue(int v) {
		setValue(BigDecimal.valueOf(v));
	}

	public void flushDirtyToMemory() {
		flushToMemory();
	}

	public void setTableElement() {
		tableElement = true;
	}

	public Numeric odoNumeric() {
		return this;
	}

	@Override
	public Object clone() {
		Numeric n = (Numeric) super.clone();
		n.value = new Bignum(value);
		n.safeValue = new Bignum(safeValue);
		return n;
	}

	@Override
	public byte[] getBytes() {
		// Without storage, the bytes are the numeric text, such as -12.50, in the platform
		// charset.
		if (pointerMemory == null)
			return toNumericString().getBytes();
		return super.getBytes();
	}

	@Override
	public BigDecimal toBigDecimal() {
		load();
		return value.toBigDecimal();
	}

	/** The value as a plain number text, such as -12.50. */
	public String toNumericString() {
		load();
		return value.toString();
	}

	@Override
	public String toString() {
		return toNumericString();
	}

	@Override
	public String toText() {
		return toNumericString();
	}

	/** DISPLAY form: a leading minus when negative, the picture's digits with leading zeros. */
	@Override
	public String toDisplayString() {
		BigDecimal d = toBigDecimal();
		// Example: -3.5 with digits 4 and scale 2 gives -03.50.
		String s = d.abs().setScale(scale, RoundingMode.DOWN).unscaledValue().toString();
		while (s.length() < digits)
			s = "0" + s;
		if (scale > 0)
			s = s.substring(0, s.length() - scale) + "." + s.substring(s.length() - scale);
		return d.signum() < 0 ? "-" + s : s;
	}

	/** MOVE of a text to a numeric item: its number, 0 when it holds none. */
	@Override
	public void move(String s) {
		// Blank text moves 0, and text that is no number also moves 0 instead of failing.
		s = s.trim();
		try {
			setValue(s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s));
		} catch (NumberFormatException e) {
			setValue(BigDecimal.ZERO);
		}
	}

	@Override
	public void fromBigDecimal(BigDecimal d) {
		setValue(d);
	}

	@Override
	public void fromDatatype(com.welbenex.ecs.api.IDatatype v) {
		setValue(v.toBigDecimal());
	}

	@Override
	public int getDecimalPositions() {
		return scale;
	}

	@Override
	public boolean isAlphabetic() {
		return false;
	}

	@Override
	public boolean isNumeric(ZonedDescription zd) {
		return true;
	}

	@Override
	public int getAcceptSize() {
		// Example: digits 7 and scale 2 in a signed item give 9 characters.
		return digits + (signPosition != 0 ? 1 : 0) + (scale > 0 ? 1 : 0);
	}

	@Override
	public Object getObjectParameter() {
		// Whole items pass as a Long and items with decimals as a BigDecimal.
		return scale > 0 ? (Object) toBigDecimal() : (Object) Long.valueOf(toLong());
	}

	@Override
	public int getBasicType(int type) {
		// Bit 0 marks a signed type.
		return signPosition != 0 ? type | 1 : type;
	}
}
