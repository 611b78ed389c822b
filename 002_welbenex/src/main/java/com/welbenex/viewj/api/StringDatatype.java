/*
 * Holds a fixed-length text value of len characters in its own StringBuffer, with no parent
 * datatype behind it. fromText replaces the contents and forces the length back to len, so the
 * buffer keeps exactly len characters after construction and after each fromText. toByteArray and
 * fromByteArray move characters as single bytes, and the parsing getters read the trimmed text,
 * returning zero or false when it doesn't parse.
 */
package com.welbenex.viewj.api;

import com.welbenex.ecs.api.IDatatype;

import java.math.BigDecimal;

public class StringDatatype implements IDatatype {

	private StringBuffer buffer;
	private int len = 0;
	
	public StringDatatype(int len)
	{
		buffer = new StringBuffer();
		// setLength fills the new buffer with NUL characters, so a fresh value reads as len NULs;
		// trim removes them, the text parses as empty, and the numeric getters return 0.
		buffer.setLength(len);
		this.len = len;
	}

	public int getType() {
		return 0;
	}

	public int getLength() {
		return len;
	}

	public int getSize() {
		return len;
	}

	public int getDecimalPositions() {
		return 0;
	}

	public byte[] toByteArray() {
		byte[] b = new byte[len];
		toByteArray(b, 0, len);
		return b;
	}

	public void toByteArray(byte[] b, int offset, int length) {
		if(length > len)
			length = len;
		for(int i = 0; i < length; i++)
			b[offset++] = (byte)(buffer.charAt(i) & 0x00ff);
	}

	public void fromByteArray(byte[] b) {
		if(b == null)
			return;
		fromByteArray(b, 0, b.length);
	}

	public void fromByteArray(byte[] b, int offset, int length) {
		if(b == null)
			return;
		
		if(length > len)
			length = len;
		for(int i = 0; i < length; i++) {
			try {
				// Characters past the written range keep their old values, and an index out of
				// range on either side ends the loop quietly, keeping the characters already set.
				buffer.setCharAt(i, (char)(b[offset++] & 0x00ff));
			}
			catch(Exception e) {
				return;
			}
		}
	}

	public boolean toBoolean() {
		try {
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

	public char toChar() {
		// Returns the NUL padding character when nothing was stored at position 0.
		return len > 0 ? buffer.charAt(0) : (char)0;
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
		// The result includes the padding: after fromText of ab with len 4 it is ab followed by
		// two NULs.
		return buffer.toString();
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
		fromText("" + val);
	}

	public void fromBigDecimal(BigDecimal val) {
		fromText("" + val);
	}

	public void fromDatatype(IDatatype val) {
		if(val == null)
			return;
		fromText(val.toText());
	}

	public void fromText(String val) {
		buffer.setLength(0);
		buffer.append(val);
		// Truncates longer text or pads shorter text with NUL characters, not spaces, and a null
		// val is appended by StringBuffer as the four characters null.
		buffer.setLength(len);
	}

	public Object[] getElements() {
		return null;
	}

	public void fromDataPointer(byte[] data) {
	}

}
