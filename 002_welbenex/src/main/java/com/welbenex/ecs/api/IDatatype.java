package com.welbenex.ecs.api;

import java.math.BigDecimal;

/**
 * A view of one COBOL data item as a library call receives it: its type code (0 alphanumeric,
 * 48 binary, 112 floating point), its sizes, and conversions of its value to and from Java.
 */
public interface IDatatype {
	/**
	 * Returns one of the type codes above: 0 alphanumeric, 48 binary, 112 floating point.
	 */
	int getType();
	int getLength();
	int getSize();
	int getDecimalPositions();

	byte[] toByteArray();
	void toByteArray(byte[] b, int off, int len);
	void fromByteArray(byte[] b);
	void fromByteArray(byte[] b, int off, int len);

	boolean toBoolean();
	byte toByte();
	char toChar();
	short toShort();
	int toInt();
	long toLong();
	float toFloat();
	double toDouble();
	BigDecimal toBigDecimal();
	IDatatype toDatatype();
	String toText();

	void fromBoolean(boolean value);
	void fromByte(byte value);
	void fromChar(char value);
	void fromShort(short value);
	void fromInt(int value);
	void fromLong(long value);
	void fromFloat(float value);
	void fromDouble(double value);
	void fromBigDecimal(BigDecimal value);
	void fromDatatype(IDatatype value);
	void fromText(String value);
	void fromDataPointer(byte[] pointer);

	Object[] getElements();
}
