/*
 * Treats a run of textLen bytes inside a parent datatype's byte image as a fixed-length text field
 * of one byte per character. toText reads those bytes as characters 0 to 255, and the numeric and
 * boolean getters parse the trimmed text, falling back to zero or false when it doesn't parse.
 * Every typed setter turns its value into a string and goes through fromText, which fetches the
 * parent's array, overwrites the field and passes the array back through parent.fromByteArray.
 * Nothing is read or written when the field would extend past the parent's data.
 */
package com.welbenex.viewj.api;

import com.welbenex.ecs.api.IDatatype;

import java.math.BigDecimal;

public class MPETextDatatype implements IDatatype {

	private IDatatype parent;
	private int parentOffset, textLen;
	
	public MPETextDatatype(IDatatype parent, int parentOffset, int textLen)
	{
		this.parent = parent;
		this.parentOffset = parentOffset;
		this.textLen = textLen;
	}

	public int getType() {
		return 0;
	}

	public int getLength() {
		return textLen;
	}

	public int getSize() {
		return textLen;
	}

	public int getDecimalPositions() {
		return 0;
	}

	public byte[] toByteArray() {
		byte[] b = new byte[textLen];
		toByteArray(b, 0, textLen);
		return b;
	}

	public void toByteArray(byte[] b, int offset, int length) {
		// Requests longer than the field are cut to textLen, and non-positive lengths copy
		// nothing.
		if(length > textLen)
			length = textLen;
		else if(length <= 0)
			return;

		byte[] p = parent.toByteArray();
		if((parentOffset + length) > p.length)
			return;
		System.arraycopy(p, parentOffset, b, offset, length);
	}

	public void fromByteArray(byte[] b) {
		if(b == null)
			return;
		fromByteArray(b, 0, b.length);
	}

	public void fromByteArray(byte[] b, int offset, int length) {
		if(length > textLen)
			length = textLen;
		else if(length <= 0)
			return;
		
		byte[] p = parent.toByteArray();
		if((parentOffset + length) > p.length)
			return;
		// No padding is applied here, so writing a 2-byte array into a 5-byte field through
		// fromByteArray(b) leaves the last 3 bytes as they were.
		System.arraycopy(b, offset, p, parentOffset, length);
		parent.fromByteArray(p);
	}

	public boolean toBoolean() {
		try {
			// Parsing sees the stored field, so a value truncated by fromText reads back
			// differently: true stored in a 3-byte field becomes tru, which reads as false.
			return (Boolean.valueOf(toText().trim())).booleanValue();
		}
		catch(Exception e) {
			return false;
		}
	}

	public byte toByte() {
		try {
			return (Byte.valueOf(toText().trim())).byteValue();
		}
		catch(Exception e) {
			return (byte)0;
		}
	}

	/**
	 * Returns the first character of the text, or 0 when there is none.
	 */
	public char toChar() {
		String text = toText();
		// Leading spaces are not skipped here, unlike in the parsing getters.
		return text != null && !text.isEmpty() ? text.charAt(0) : (char)0;
	}

	public short toShort() {
		try {
			return (Short.valueOf(toText().trim())).shortValue();
		}
		catch(Exception e) {
			return (short)0;
		}
	}

	public int toInt() {
		try {
			return (Integer.valueOf(toText().trim())).intValue();
		}
		catch(Exception e) {
			return 0;
		}
	}

	public long toLong() {
		try {
			return (Long.valueOf(toText().trim())).longValue();
		}
		catch(Exception e) {
			return (long)0;
		}
	}

	public float toFloat() {
		try {
			return (Float.valueOf(toText().trim())).floatValue();
		}
		catch(Exception e) {
			return (float)0;
		}
	}

	public double toDouble() {
		try {
			return (Double.valueOf(toText().trim())).doubleValue();
		}
		catch(Exception e) {
			return (double)0;
		}
	}

	public BigDecimal toBigDecimal() {
		try {
			return new BigDecimal(toText().trim());
		}
		catch(Exception e) {
			try {
				// Unparsable text, including an all-space field, yields zero rather than null.
				return new BigDecimal((double)0);
			}
			catch(Exception e2) {
				return null;
			}
		}
	}
	
	public IDatatype toDatatype() {
		return this;
	}

	public String toText() {
		byte[] b = parent.toByteArray();
		// Returns null rather than a partial string when the parent has no data or is too short;
		// the parsing getters then catch the exception from trim and return their defaults.
		if(b == null)
			return null;
		if((parentOffset + textLen) > b.length)
			return null;
		char[] text = new char[textLen];
		for(int i = 0; i < textLen; i++)
			text[i] = (char)(b[parentOffset + i] & 0x00ff);
		return new String(text);
	}

	public void fromBoolean(boolean val) {
		fromText("" + val);
	}

	public void fromByte(byte val) {
		fromText("" + val);
	}

	public void fromChar(char val) {
		fromText("" + val);
	}

	public void fromShort(short val) {
		fromText("" + val);
	}

	public void fromInt(int val) {
		fromText("" + val);
	}

	public void fromLong(long val) {
		fromText("" + val);
	}

	public void fromFloat(float val) {
		fromText("" + val);
	}

	public void fromDouble(double val) {
		// Uses Java's default formatting, so 1.0E10 is written in that exponent form, and a 3-byte
		// field keeps only 1.0, which reads back as 1.0.
		fromText("" + val);
	}

	public void fromBigDecimal(BigDecimal val) {
		fromText("" + val);
	}
	
	public void fromDatatype(IDatatype val) {
		fromText(val.toText());
	}

	// writes the text into the parent's bytes, truncated or space-padded to textLen
	public void fromText(String val) {
		if(val == null)
			return;
		byte[] b = parent.toByteArray();
		if((parentOffset + textLen) > b.length)
			return;
		int srcLen = val.length();
		if(srcLen > textLen)
			srcLen = textLen;
		int pos = parentOffset;
		for(int i = 0; i < srcLen; i++)
			b[pos++] = (byte)(val.charAt(i) & 0x00ff);
		// Example: 42 in a 5-byte field is stored as 4, 2 and three spaces (byte 32), which toInt
		// reads back as 42 after trimming.
		for(int i = srcLen; i < textLen; i++)
			b[pos++] = 32;
		parent.fromByteArray(b);
	}

	public Object[] getElements() {
		return null;
	}

	public void fromDataPointer(byte[] data) {
	}

}
