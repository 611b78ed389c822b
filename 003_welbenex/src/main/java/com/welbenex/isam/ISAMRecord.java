package com.welbenex.isam;

/**
 * A class for reading and writing records from an ISAM file
 */
public class ISAMRecord {
	/**
	 * The backing array is shared with the caller and is not copied, so changes are visible both
	 * ways.
	 */
	private byte[] data;
	private int offset;
	private int length;
    /**
     * Constructs an <code>ISAMRecord</code> instance backed by an existing array of
     * bytes.
     * 
     * @param data
     *      Backing array
     * @param offset
     *      Offset of the record in the backing array
     * @param length
     *      Length of the record
     */
	public ISAMRecord(byte[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
	}
    /**
     * Constructs an <code>ISAMRecord</code> instance backed by an existing array of
     * bytes.
     * 
     * @param data
     *      Backing array
     * @param offset
     *      Offset of the record in the backing array
     */
	public ISAMRecord(byte[] data, int offset) {
		// The record runs from offset to the end of the array.
		this(data, offset, data.length - offset);
	}
    /**
     * Constructs a <code>ISAMRecord</code> instance backed by an existing array of
     * bytes.
     *
     * @param data
     *      Backing array
     */
	public ISAMRecord(byte[] data) {
		this(data, 0, data.length);
	}
    /**
     * Constructs a <code>ISAMRecord</code> instance with a zeroed array of
     * bytes of a specified size.
     *
     * @param size
     *      Backing array size
     */
	public ISAMRecord(int size) {
		this(new byte[size]);
	}
	/**
	 * Gets the raw byte array
	 * @return The bytes array
	 */
	public byte[] getByteArray() { return data; }
	/**
	 * Offset of the record in the backing array
	 * @return The offset
	 */
	public int getOffset() { return offset; }
	/**
	 * Gets the length of the record
	 * @return The length
	 */
	public int getLength() { return length; }
	/**
	 * Gets the data as an array of bytes
	 * @return An array of bytes
	 */
	public byte[] getData() {
		try {
    		byte[] b = new byte[length];
    		// If offset+length lies outside the array, this returns null rather than throwing.
    		System.arraycopy(data, offset, b, 0, length);
    		return b;
		} catch (Exception e) { return null; }
	}
	/**
	 * Sets the data from an array of bytes
	 * @param b The array of bytes
	 */
	public void setData(byte[] b) {
		// The copy is cut to the shorter of the record and b, and any remaining bytes of the
		// record keep their old contents.
		int min = length;
	    if (min > b.length) min = b.length;
	    // Unlike the three-argument overload, this one does not catch exceptions, so a null b
	    // throws.
	    System.arraycopy(b, 0, data, offset, min);
	}
	/**
	 * Sets the data from an array of bytes
	 * @param b The array of bytes
	 * @param ofs the offset
	 * @param len The length 
	 */
	public void setData(byte[] b, int ofs, int len) {
		try {
		    int min = len;
		    if (min > length) min = length;
	    	// Any out-of-range or null argument is silently ignored, and the record may be left
	    	// partly written.
	    	System.arraycopy(b, ofs, data, offset, min);
		} catch (Exception e) {
		}
	}

	protected String trim(String s) {
		return (s != null) ? s.trim() : s;
	}
	
	protected String rightTrim(String s) {
		if (s == null) return null;
		for (int i = s.length() - 1; i >= 0; i--) {
			// Only the space character counts here, while trim() also strips tabs and other
			// control characters.
			if (s.charAt(i) != ' ') {
				return s.substring(0, i + 1);
			}
		}
		return "";
	}
	
	protected String leftTrim(String s) {
		if (s == null) return null;
		int len = s.length();
		for (int i=0; i<len; i++) {
			if (s.charAt(i) != ' ') {
				return s.substring(i);
			}
		}
		return "";
	}
	/**
	 * Sets raw field data into the <code>Record</code>, starting at a specific
	 * offset of the record, and with a specific length.
	 * 
	 * @param fieldOffset
	 *      Byte offset in record of field to set
	 * @param data
	 *      Raw field data
	 * @param abStart
	 *      Start of raw byte data in <code>data</code>
	 * @param abLen
	 *      Number of bytes to copy
	 */
	public void setFieldData(int fieldOffset, byte[] data, int abStart,	int abLen) {
		// fieldOffset counts from the record offset, and nothing checks it against length.
		System.arraycopy(data, abStart, this.data, offset + fieldOffset, abLen);
	}
	/**
	 * Sets raw field data into the <code>Record</code>, starting at a
	 * specific offset of the record.
	 * 
	 * @param fieldOffset Byte offset in record of field to set
	 * @param data Raw field data
	 * @param abStart Start of raw byte data in <code>data</code>
	 */
	public void setFieldData(int fieldOffset, byte[] data, int abStart)
	{
		setFieldData(fieldOffset, data, abStart, data.length - abStart);
	}
	/**
	 * Sets raw field data into the <code>Record</code>
	 * 
	 * @param fieldOffset Byte offset in record of field to set
	 * @param data Raw field data
	 */
	public void setFieldData(int fieldOffset, byte[] data) {
		setFieldData(fieldOffset, data, 0, data.length);
	}
	/**
	 * Gets raw field data from the <code>Record</code>, starting at a specific
	 * offset of the record, and with a specific length.
	 * 
	 * @param fieldOffset Byte offset in record of field to get
	 * @param fieldLength Length of field
	 * @return field data
	 */
	public byte[] getFieldData(int fieldOffset, int fieldLength) {
		byte[] b = new byte[fieldLength];
		// As with setFieldData, fieldOffset counts from the record offset.
		System.arraycopy(data, offset + fieldOffset, b, 0, fieldLength);
		return b;
	}
	/**
	 * Gets raw field data from the <code>Record</code>, starting at a specific
	 * offset of the record, and with a specific length.
	 * 
	 * @param fieldOffset Byte offset in record of field to get
	 * @param fieldLength Length of field
	 * @param d Data that will be updated
	 * @return field data
	 */
	public byte[] getFieldData(int fieldOffset, int fieldLength, byte[] d) {
		System.arraycopy(data, offset + fieldOffset, d, 0, fieldLength);
		return d;
	}
	/**
	 * Gets raw field data from the <code>Record</code>
	 * 
	 * @param fieldOffset Byte offset in record of field to get
	 * @param fieldLength Length of field
	 * @param d Data that will be updated
	 * @param abStart Where to start writing in <code>d</code>
	 * @return field data
	 */
	public byte[] getFieldData(int fieldOffset, int fieldLength, byte[] d, int abStart) {
		System.arraycopy(data, offset + fieldOffset, d, abStart, fieldLength);
		return d;
	}
}
