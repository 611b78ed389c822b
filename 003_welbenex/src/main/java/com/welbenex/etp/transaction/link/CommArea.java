package com.welbenex.etp.transaction.link;

import com.welbenex.ecs.api.IDatatype;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Fixed-size byte buffer exposed through IDatatype; its length is set at construction and never
 * changes, so every from* method writes into the existing array.
 */
public class CommArea implements IDatatype, Serializable {

    // Serialization
    private static final long serialVersionUID = 1L;
    /**
     * This variable contains the COMMAREA data.
     */
    protected final byte[] commarea;

    /**
     * This method creates a CommArea using the supplied byte array contents.
     * @param commarea
     */
    public CommArea(byte[] commarea) {
        if (commarea == null) {
            this.commarea = new byte[0];
        } else {
            // The caller's array is kept, not copied, so later changes by either side are seen by
            // both.
            this.commarea = commarea;
        }
    }

    /**
     * This method creates a CommArea using the supplied byte array contents.
     *
     * @param commarea
     * @param length
     */
    public CommArea(byte[] commarea, int length) {
        // Result is always exactly length bytes; a shorter source leaves the tail zero, a longer
        // one is truncated. A negative length throws here.
        this.commarea = new byte[length];
        int tmplen = length;
        if (tmplen > commarea.length) {
            tmplen = commarea.length;
        }
        if (length > 0) {
            System.arraycopy(commarea, 0, this.commarea, 0, tmplen);
        }
    }

    /**
     * This method creates a CommArea using the supplied byte array contents.
     *
     * @param commarea
     * @param offset
     * @param length
     */
    public CommArea(byte[] commarea, int offset, int length) {
        // Same rule as above, taken from offset: with a 10-byte source, offset 6 and length 8,
        // four bytes are copied and four stay zero.
        this.commarea = new byte[length];
        int tmplen = length;
        if (tmplen > commarea.length - offset) {
            tmplen = commarea.length - offset;
        }
        if (length > 0) {
            System.arraycopy(commarea, offset, this.commarea, 0, tmplen);
        }
    }

    /**
     * This method creates a CommArea using the supplied IDatatype contents. This method is provided for user program
     * convenience.
     *
     * @param commarea
     */
    public CommArea(IDatatype commarea) {
        if (commarea == null) {
            this.commarea = new byte[0];
        } else {
            // The buffer returned by the datatype is kept as is, so its length becomes this
            // CommArea's fixed size.
            byte[] buffer = commarea.toByteArray();
            if (buffer == null) {
                this.commarea = new byte[0];
            } else {
                this.commarea = buffer;
            }
        }
    }

    /**
     * This methods return the field type. For COMMAREA datatypes, the type is always 0.
     */
    @Override
    public int getType() {
        return 0;
    }

    /**
     * This methods returns the field length. For COMMAREA datatypes, the length is always the same as its size.
     */
    @Override
    public int getLength() {
        return commarea.length;
    }

    /**
     * This methods returns the field size. For COMMAREA datatypes, it returns the byte length.
     */
    @Override
    public int getSize() {
        return commarea.length;
    }

    /**
     * This methods returns the number of decimal positions. For COMMAREA datatypes, the value is always 0.
     */
    @Override
    public int getDecimalPositions() {
        return 0;
    }

    /**
     * This methods will map its current content to a byte array.
     */
    @Override
    public byte[] toByteArray() {
        // Returns a copy; callers may change it without touching this CommArea.
        return commarea.clone();
    }

    /**
     * Returns the live array; writes to it change this CommArea directly.
     */
    public byte[] toByteArrayNoCopy() {
        return commarea;
    }

    /**
     * This methods will map its current content to a byte array.
     */
    @Override
    public void toByteArray(byte[] buffer, int offset, int length) {
        // Copies min(size, length) bytes to buffer at offset and zero-fills the rest up to length.
        int tmplen = commarea.length;
        int delta = length - tmplen;
        if (delta > 0) {
            // zero-fill the part of the target beyond the COMMAREA data
            for (int i = commarea.length; i < length; i++) {
                buffer[offset + i] = (byte) 0x00;
            }
        } else {
            tmplen = length;
        }
        System.arraycopy(commarea, 0, buffer, offset, tmplen);
    }

    /**
     * Load the CommArea from the buffer given.
     *
     * @param buffer the buffer to read from
     */
    @Override
    public void fromByteArray(byte[] buffer) {
        // Copies at most size bytes; a shorter buffer leaves the remaining old bytes unchanged, a
        // longer one is cut off.
        int tmplen = buffer.length;
        if (tmplen > commarea.length) {
            tmplen = commarea.length;
        }
        System.arraycopy(buffer, 0, commarea, 0, tmplen);
    }

    /**
     * Load the CommArea from the buffer given, starting at offset. The length is not used.
     *
     * @param buffer the buffer to read from
     * @param offset the position in the buffer to start reading from
     */
    @Override
    public void fromByteArray(byte[] buffer, int offset, int length) {
        // The length argument is ignored; everything from offset to the end of buffer is read,
        // capped at size.
        int tmplen = buffer.length - offset;
        if (tmplen > commarea.length) {
            tmplen = commarea.length;
        }
        System.arraycopy(buffer, offset, commarea, 0, tmplen);
    }

    /**
     * Return the CommArea as a boolean. False if zero length, or true if non-zero length.
     */
    @Override
    public boolean toBoolean() {
        return commarea.length > 0 ? true : false;
    }

    /**
     * Return the CommArea as a byte. 0 if zero length or indexOutOfBounds, or the first byte in CommArea.
     */
    @Override
    public byte toByte() {
        try {
            // An empty CommArea throws here and is mapped to 0.
            return commarea[0];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Return the CommArea as a char. 0 if zero length.
     */
    @Override
    public char toChar() {
        return (char) (toByte() & 255);
    }

    /**
     * Return the CommArea as a short.
     */
    @Override
    public short toShort() {
        // Big-endian; needs at least 2 bytes, otherwise ArrayIndexOutOfBoundsException. Bytes 0x01
        // 0x02 give 258.
        return (short) (((commarea[0] & 255) << 8) | ((commarea[1] & 255)));
    }

    /**
     * Return the CommArea as a int.
     */
    @Override
    public int toInt() {
        // Big-endian over the first 4 bytes; shorter data throws.
        return ((commarea[0] & 255) << 24) | ((commarea[1] & 255) << 16) | ((commarea[2] & 255) << 8) | ((commarea[3] & 255));
    }

    /**
     * Return the CommArea as a long.
     */
    @Override
    public long toLong() {
        // Big-endian over the first 8 bytes; shorter data throws.
        return (((long) (commarea[0] & 255) << 56L) | ((long) (commarea[1] & 255) << 48L)
                | ((long) (commarea[2] & 255) << 40L) | ((long) (commarea[3] & 255) << 32L)
                | ((long) (commarea[4] & 255) << 24L) | ((long) (commarea[5] & 255) << 16L)
                | ((long) (commarea[6] & 255) << 8L) | ((long) (commarea[7] & 255)));
    }

    /**
     * Return the CommArea as a float.
     */
    @Override
    public float toFloat() {
        return Float.intBitsToFloat(toInt());
    }

    /**
     * Return the CommArea as a double.
     */
    @Override
    public double toDouble() {
        return Double.longBitsToDouble(toLong());
    }

    /**
     * Return the CommArea as a BigDecimal.
     */
    @Override
    public BigDecimal toBigDecimal() {
        return new BigDecimal(toBigInteger());
    }

    /**
     * This method returns the current content as a Java BigInteger. This method is useful for passing field content to
     * Java BigInteger methods.
     */
    public BigInteger toBigInteger() {
        // Reads the whole array as a two's-complement big-endian number; an empty array makes
        // BigInteger throw.
        return new BigInteger(commarea);
    }

    @Override
    public IDatatype toDatatype() {
        return this;
    }

    /**
     * Return the CommArea as a String. Empty string if zero length.
     */
    @Override
    public String toText() {
        // Decodes with the platform default charset, so the text can differ between machines.
        return new String(commarea);
    }

    /**
     * Load commarea from a boolean. If value = false, sets byte to 0, else to -1.
     *
     * @param value
     */
    @Override
    public void fromBoolean(boolean value) {
        if (value) {
            // The cast keeps the low 8 bits, so the byte becomes 0xff, which is -1.
            commarea[0] = (byte) 0xffff;
        } else {
            commarea[0] = (byte) 0x00;
        }
    }

    /**
     * Load commarea from a byte. Sets the first byte to the specified value.
     *
     * @param value
     */
    @Override
    public void fromByte(byte value) {
        commarea[0] = value;
    }

    /**
     * Load commarea from a char. Sets the first byte to the specified value.
     *
     * @param value
     */
    @Override
    public void fromChar(char value) {
        // Only the low 8 bits of the char are kept.
        commarea[0] = (byte) value;
    }

    /**
     * Load commarea from a short.
     *
     * @param value
     */
    @Override
    public void fromShort(short value) {
        // The from* numeric methods write big-endian from byte 0 and throw if the CommArea is too
        // short.
        commarea[0] = (byte) ((value >> 8) & 255);
        commarea[1] = (byte) (value & 255);
    }

    /**
     * Load commarea from a int.
     *
     * @param value
     */
    @Override
    public void fromInt(int value) {
        commarea[0] = (byte) ((value >> 24) & 255);
        commarea[1] = (byte) ((value >> 16) & 255);
        commarea[2] = (byte) ((value >> 8) & 255);
        commarea[3] = (byte) (value & 255);
    }

    /**
     * Load commarea from a long.
     *
     * @param value
     */
    @Override
    public void fromLong(long value) {
        commarea[0] = (byte) ((value >> 56) & 255);
        commarea[1] = (byte) ((value >> 48) & 255);
        commarea[2] = (byte) ((value >> 40) & 255);
        commarea[3] = (byte) ((value >> 32) & 255);
        commarea[4] = (byte) ((value >> 24) & 255);
        commarea[5] = (byte) ((value >> 16) & 255);
        commarea[6] = (byte) ((value >> 8) & 255);
        commarea[7] = (byte) (value & 255);
    }

    /**
     * Load commarea from a float.
     *
     * @param value
     */
    @Override
    public void fromFloat(float value) {
        fromInt(Float.floatToIntBits(value));
    }

    /**
     * Load commarea from a double.
     *
     * @param value
     */
    @Override
    public void fromDouble(double value) {
        fromLong(Double.doubleToLongBits(value));
    }

    /**
     * Load commarea from a BigDecimal.
     *
     * @param value
     */
    @Override
    public void fromBigDecimal(BigDecimal value) {
        fromBigInteger(value.toBigInteger());
    }

    /**
     * This method sets the field content using a Java BigInteger instance as source.
     *
     * @param value
     */
    public void fromBigInteger(BigInteger value) {
        // BigInteger bytes are minimal big-endian, so a small value lands at the front, not
        // right-aligned: 258 writes 0x01 0x02 into bytes 0 and 1 and leaves the rest as it was.
        fromByteArray(value.toByteArray());
    }

    /**
     * Load commarea from a similar datatype.
     *
     * @param value
     */
    @Override
    public void fromDatatype(IDatatype value) {
        fromByteArray(value.toByteArray());
    }

    /**
     * Load commarea from a String.
     *
     * @param value
     */
    @Override
    public void fromText(String value) {
        // Encodes with the platform default charset; the result is truncated to the CommArea size.
        fromByteArray(value.getBytes());
    }

    /**
     * Not supported for CommArea; does nothing.
     *
     * @param dataPointer
     */
    @Override
    public void fromDataPointer(byte[] dataPointer) {
    }

    /**
     * A CommArea has no elements; always returns null.
     */
    @Override
    public Object[] getElements() {
        // Returns null, not an empty array, so callers must check for it.
        return null;
    }

    /**
     * This method returns the contents as a URL-encoded string.
     */
    public String toURLEncodedString() {
        // Letters and digits are kept, a space becomes + and every other byte becomes %xx in
        // lower-case hex.
        return EncodingManager.toURLEncodedString(commarea);
    }

    @Override
    public String toString() {
        return new String(commarea);
    }
}
