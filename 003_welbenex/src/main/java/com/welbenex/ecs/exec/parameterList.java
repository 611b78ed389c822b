package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;

import java.nio.charset.StandardCharsets;

/**
 * The USING items of a CALL: one value (a {@link Variable}, another {@link IDatatype}, a Java
 * value, or null when omitted) and one by-reference flag each. Texts are read and written as
 * ISO-8859-1, so every byte value passes unchanged.
 */
public class parameterList {
	private final Object[] values;
	private final boolean[] byReference;

	public parameterList(Object[] values, boolean[] byReference) {
		// Null values means no parameters. Null flags make every parameter by value.
		this.values = values == null ? new Object[0] : values;
		this.byReference = byReference == null ? new boolean[this.values.length] : byReference;
	}

	public Object[] getValues() {
		return values;
	}

	public boolean[] getByReference() {
		return byReference;
	}

	public int size() {
		return values.length;
	}

	/** The number of parameters, as {@link #size()}. */
	public int getLength() {
		return size();
	}

	public boolean isVariable(int i) {
		return values[i] instanceof Variable;
	}

	public Variable getVariable(int i) {
		return (Variable) values[i];
	}

	public int getInt(int i) {
		Object o = values[i];
		if (o instanceof IDatatype)
			return ((IDatatype) o).toInt();
		if (o instanceof Number)
			return ((Number) o).intValue();
		// Text that is not a plain integer throws NumberFormatException.
		return Integer.parseInt(String.valueOf(o).trim());
	}

	/** The size in bytes of parameter i. */
	public int getSize(int i) {
		Object o = values[i];
		if (o instanceof IDatatype)
			return ((IDatatype) o).getSize();
		return getString(i).length();
	}

	/** The bytes of parameter i, one char each. */
	public String getString(int i) {
		Object o = values[i];
		// A Numeric is not taken byte for byte; it falls through to the later tests.
		if (o instanceof Variable && !(o instanceof Numeric))
			return new String(((Variable) o).getBytes(), StandardCharsets.ISO_8859_1);
		if (o instanceof IDatatype)
			return ((IDatatype) o).toText();
		return String.valueOf(o);
	}

	/** Stores the bytes of v in parameter i (or replaces a parameter that is not an item). */
	public void set(int i, Variable v) {
		// An item keeps its identity, so the caller's storage is changed. Any other entry is
		// replaced.
		if (values[i] instanceof IDatatype)
			((IDatatype) values[i]).fromByteArray(v.getBytes());
		else
			values[i] = v;
	}

	/** Stores the text, one byte per char, in parameter i (or replaces a parameter that is not an item). */
	public void set(int i, String s) {
		if (values[i] instanceof IDatatype)
			((IDatatype) values[i]).fromByteArray(s.getBytes(StandardCharsets.ISO_8859_1));
		else
			values[i] = s;
	}
}
