/*
 * Presents four bytes of a parent datatype's byte image, starting at parentOffset, as a big-endian
 * IEEE 754 single-precision float. Reads decode a fresh copy of the parent's bytes; writes patch
 * such a copy and hand it back through parent.fromByteArray. Double, integer and text conversions
 * pass through toFloat or fromFloat, so values are rounded to float precision on write. A window
 * past the parent's end reads as 0.0f and ignores writes.
 */
package com.welbenex.viewj.api;

import com.welbenex.ecs.api.IDatatype;

import java.math.BigDecimal;

public class MPERealDatatype implements IDatatype {
    /**
     * Datatype whose byte image holds the value; it is read and rewritten on every access.
     */
    private IDatatype parent;
    /**
     * Zero-based index of the first of the four bytes in the parent's image.
     */
    private int parentOffset;

    public MPERealDatatype(IDatatype parent, int parentOffset) {
        this.parent = parent;
        this.parentOffset = parentOffset;
    }

    public int getType() {
        return 112;
    }

    @Override
    public int getLength() {
        return 4;
    }

    public int getSize() {
        return 4;
    }

    public int getDecimalPositions() {
        return 0;
    }

    @Override
    public byte[] toByteArray() {
        byte[] bytes = new byte[4];
        toByteArray(bytes, 0, 4);
        return bytes;
    }

    @Override
    public void toByteArray(byte[] buffer, int offset, int length) {
        // Copies at most four bytes; a longer request is cut to four, a non-positive one does
        // nothing, and nothing is copied when the window would pass the parent's end.
        if (length > 4) {
            length = 4;
        } else if (length <= 0) {
            return;
        }

        byte[] parentBytes = parent.toByteArray();
        if (parentOffset + length > parentBytes.length)
            return;

        System.arraycopy(parentBytes, parentOffset, buffer, offset, length);
    }

    @Override
    public void fromByteArray(byte[] buffer) {
        if (buffer == null)
            return;

        fromByteArray(buffer, 0, buffer.length);
    }

    @Override
    public void fromByteArray(byte[] buffer, int offset, int length) {
        // Writes the first length bytes of buffer, capped at four, into the window, so a two-byte
        // buffer changes only the sign, exponent and high mantissa bits.
        if (length > 4) {
            length = 4;
        } else if (length <= 0) {
            return;
        }

        byte[] parentBytes = parent.toByteArray();
        if (parentOffset + length > parentBytes.length)
            return;

        System.arraycopy(buffer, offset, parentBytes, parentOffset, length);
        parent.fromByteArray(parentBytes);
    }

    public boolean toBoolean() {
        return toFloat() != 0.0f;
    }

    public byte toByte() {
        return (byte) toFloat();
    }

    public char toChar() {
        return (char) toFloat();
    }

    @Override
    public short toShort() {
        return (short) toFloat();
    }

    @Override
    public int toInt() {
        // Truncates toward zero; NaN becomes 0 and values beyond the int range clamp to its
        // limits.
        return (int) toFloat();
    }

    @Override
    public long toLong() {
        return (long) toFloat();
    }

    @Override
    public float toFloat() {
        byte[] bytes = parent.toByteArray();
        if (parentOffset + 4 > bytes.length)
            return 0.0f;

        int byte1 = bytes[parentOffset] & 0xff;
        int byte2 = bytes[parentOffset + 1] & 0xff;
        int byte3 = bytes[parentOffset + 2] & 0xff;
        int byte4 = bytes[parentOffset + 3] & 0xff;
        int bits1 = (byte1 << 24) | (byte2 << 16) | (byte3 << 8) | byte4;

        // Bytes 3F 80 00 00 give bits 0x3F800000, which is 1.0f.
        return Float.intBitsToFloat(bits1);
    }

    @Override
    public double toDouble() {
        return toFloat();
    }

    public BigDecimal toBigDecimal() {
        try {
            // Widening to double is exact, so 0.1f yields 0.100000001490116119384765625; NaN or
            // infinity yields null.
            return new BigDecimal(toDouble());
        } catch (Exception e) {
            return null;
        }
    }

    public IDatatype toDatatype() {
        return this;
    }

    @Override
    public String toText() {
        // Uses Java's float formatting, so a stored 5 reads as "5.0".
        return "" + toFloat();
    }

    public void fromDataPointer(byte[] cpVar) {
    }

    public void fromBoolean(boolean bd) {
        if (bd)
            fromFloat(1.0f);
        else
            fromFloat(0.0f);
    }

    public void fromByte(byte bd) {
        fromFloat(bd);
    }

    public void fromChar(char bd) {
        fromFloat(bd);
    }

    @Override
    public void fromShort(short bd) {
        fromFloat(bd);
    }

    @Override
    public void fromInt(int bd) {
        fromFloat(bd);
    }

    /**
     * Ints and longs above 2^24 in magnitude can lose low digits; 16777217 is stored as 16777216.
     */
    @Override
    public void fromLong(long bd) {
        fromFloat(bd);
    }

    @Override
    public void fromFloat(float bd) {
        byte[] bytes = parent.toByteArray();
        if (parentOffset + 4 > bytes.length)
            return;

        // floatToIntBits writes every NaN with the same canonical bit pattern.
        int bits = Float.floatToIntBits(bd);

        int byte1 = (bits >> 24) & 0xff;
        int byte2 = (bits >> 16) & 0xff;
        int byte3 = (bits >> 8) & 0xff;
        int byte4 = bits & 0xff;

        bytes[parentOffset] = (byte) byte1;
        bytes[parentOffset + 1] = (byte) byte2;
        bytes[parentOffset + 2] = (byte) byte3;
        bytes[parentOffset + 3] = (byte) byte4;

        parent.fromByteArray(bytes);
    }

    @Override
    public void fromDouble(double bd) {
        // Rounds to the nearest float; magnitudes beyond the float range become infinity.
        fromFloat((float) bd);
    }

    public void fromBigDecimal(BigDecimal bd) {
        fromDouble(bd.doubleValue());
    }

    public void fromDatatype(IDatatype bd) {
        fromFloat(bd.toFloat());
    }

    @Override
    public void fromText(String bd) {
        // Null or text that does not parse as a float leaves the stored value unchanged, since the
        // exception is swallowed.
        try {
            fromFloat(Float.valueOf(bd));
        } catch (Exception e) {
        }
    }

    @Override
    public Object[] getElements() {
        return null;
    }
}
