/*
 * Presents two bytes inside another datatype's byte image as a signed 16-bit big-endian number, so
 * that field can be read and written through the common IDatatype conversions. Every typed getter
 * and setter funnels into toShort or fromShort. Writes fetch the parent's byte array, patch the
 * two bytes at parentOffset and hand the array back through parent.fromByteArray, so the parent
 * holds the data and this object keeps none of its own. When the parent's data is too short to
 * hold both bytes, reads yield 0 and writes do nothing.
 */
package com.welbenex.viewj.api;

import com.welbenex.ecs.api.IDatatype;

import java.math.BigDecimal;

public class MPEShortDatatype implements IDatatype {

	private IDatatype parent;
	private int parentOffset;
	
	public MPEShortDatatype(IDatatype parent, int parentOffset)
	{
		this.parent = parent;
		this.parentOffset = parentOffset;
	}

	public int getType() {
		return 48;
	}

	public int getLength() {
		return 2;
	}

	public int getSize() {
		return 2;
	}

	public int getDecimalPositions() {
		return 0;
	}

	public byte[] toByteArray() {
		byte[] b = new byte[2];
		toByteArray(b, 0, 2);
		return b;
	}

	public void toByteArray(byte[] b, int offset, int length) {
		// Only two bytes exist, so longer requests are cut to 2 and a non-positive length copies
		// nothing.
		if(length > 2)
			length = 2;
		else if(length <= 0)
			return;

		byte[] p = parent.toByteArray();
		// If the field would run past the parent's data, b is left untouched, so toByteArray()
		// then returns two zero bytes.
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
		if(length > 2)
			length = 2;
		else if(length <= 0)
			return;
		
		byte[] p = parent.toByteArray();
		if((parentOffset + length) > p.length)
			return;
		System.arraycopy(b, offset, p, parentOffset, length);
		parent.fromByteArray(p);
	}

	public boolean toBoolean() {
		return (toShort() != 0);
	}

	public byte toByte() {
		return (byte) toShort();
	}

	public char toChar() {
		return (char) toShort();
	}

	// big-endian 16-bit value at parentOffset within the parent's bytes
	public short toShort() {
		byte[] b = parent.toByteArray();
		if((parentOffset + 2) > b.length)
			return 0;
		// The high byte comes first: bytes 0xFF, 0xFE give 0xFFFE, which the cast to short turns
		// into -2.
		return (short) ((((b[parentOffset+0] & 0x00ff) << 8) | (b[parentOffset+1] & 0x00ff)) & 0xffff);
	}

	public int toInt() {
		return (int) toShort();
	}

	public long toLong() {
		return (long) toShort();
	}

	public float toFloat() {
		return (float) toShort();
	}

	public double toDouble() {
		return (double) toShort();
	}

	public BigDecimal toBigDecimal() {
		try {
			return new BigDecimal(toDouble());
		}
		catch(Exception e) {
			return null;
		}
	}
	
	public IDatatype toDatatype() {
		return this;
	}

	public String toText() {
		return ("" + toShort());
	}

	public void fromBoolean(boolean val) {
		if(val)
			fromShort((short)1);
		else
			fromShort((short)0);
	}

	public void fromByte(byte val) {
		fromShort((short)val);
	}

	public void fromChar(char val) {
		fromShort((short)val);
	}

	public void fromShort(short val) {
		byte[] b = parent.toByteArray();
		if((parentOffset + 2) > b.length)
			return;
		// Splits the value in the same order that toShort reads it, so -2 gives 0xFF then 0xFE.
		int msByte = (val >> 8) & 0xff;
		int lsByte = (val & 0xff);
		b[parentOffset + 0] = (byte) msByte;
		b[parentOffset + 1] = (byte) lsByte;
		parent.fromByteArray(b);
	}

	public void fromInt(int val) {
		fromShort((short)val);		
	}

	public void fromLong(long val) {
		fromShort((short)val);		
	}

	public void fromFloat(float val) {
		// Java narrows a float through int first, so 70000.5f becomes 70000 and then keeps only
		// its low 16 bits, giving 4464.
		fromShort((short)val);		
	}

	public void fromDouble(double val) {
		fromShort((short)val);		
	}

	public void fromBigDecimal(BigDecimal val) {
		fromDouble(val.doubleValue());		
	}
	
	public void fromDatatype(IDatatype val) {
		fromShort(val.toShort());		
	}

	public void fromText(String val) {
		try {
			// Text that doesn't parse, or lies outside -32768 to 32767, throws inside valueOf and
			// is ignored, leaving the stored value as it was.
			fromShort(Short.valueOf(val));
		}
		catch(Exception e) {}
	}

	public Object[] getElements() {
		return null;
	}

	public void fromDataPointer(byte[] data) {
	}

}
