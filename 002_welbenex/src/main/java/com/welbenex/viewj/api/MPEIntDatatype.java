/*
 * Presents four bytes of a parent datatype's byte image, starting at parentOffset, as a big-endian
 * 32-bit signed integer. Each read takes a fresh copy of the parent's bytes and decodes it; each
 * write patches four bytes of such a copy and hands the whole array back through
 * parent.fromByteArray, so no value is cached here. Other numeric and text conversions route
 * through toInt or fromInt. A window running past the parent's end reads as 0 and ignores writes.
 */
package com.welbenex.viewj.api;

import com.welbenex.ecs.api.IDatatype;

import java.math.BigDecimal;

public class MPEIntDatatype implements IDatatype {
    /**
     * Datatype whose byte image holds the value; it is read and rewritten on every access.
     */
    private IDatatype parent;
    /**
     * Zero-based index of the first of the four bytes in the parent's image.
     */
    private int parentOffset;

    public MPEIntDatatype(IDatatype parent, int parentOffset) {
        this.parent = parent;
        this.parentOffset = parentOffset;
    }

    public int getType() {
        return 48;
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
        return toInt() != 0;
    }

    public byte toByte() {
        return (byte) toInt();
    }

    public char toChar() {
        return (char) toInt();
    }

    @Override
    public short toShort() {
        // Keeps the low 16 bits, so 70000 becomes 4464.
        return (short) toInt();
    }

    @Override
    public int toInt() {
        byte[] bytes = parent.toByteArray();
        if (parentOffset + 4 > bytes.length)
            return 0;

        int byte1 = bytes[parentOffset] & 0xff;
        int byte2 = bytes[parentOffset + 1] & 0xff;
        int byte3 = bytes[parentOffset + 2] & 0xff;
        int byte4 = bytes[parentOffset + 3] & 0xff;
        // Masking each byte with 0xff stops sign extension; bytes 00 00 01 2C decode to 300 and FF
        // FF FF FF to -1.
        return (byte1 << 24) | (byte2 << 16) | (byte3 << 8) | byte4;
    }

    @Override
    public long toLong() {
        return toInt();
    }

    @Override
    public float toFloat() {
        return toInt();
    }

    @Override
    public double toDouble() {
        return toInt();
    }

    /**
     * Built from the double, which holds every int exactly; any exception in construction yields
     * null.
     */
    public BigDecimal toBigDecimal() {
        try {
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
        return "" + toInt();
    }

    public void fromDataPointer(byte[] cpVar) {
    }

    public void fromBoolean(boolean bd) {
        if (bd)
            fromInt(1);
        else
            fromInt(0);
    }

    public void fromByte(byte bd) {
        fromInt(bd);
    }

    public void fromChar(char bd) {
        fromInt(bd);
    }

    @Override
    public void fromShort(short bd) {
        fromInt(bd);
    }

    @Override
    public void fromInt(int bd) {
        byte[] bytes = parent.toByteArray();
        if (parentOffset + 4 > bytes.length)
            return;

        int byte1 = (bd >> 24) & 0xff;
        int byte2 = (bd >> 16) & 0xff;
        int byte3 = (bd >> 8) & 0xff;
        int byte4 = bd & 0xff;

        bytes[parentOffset] = (byte) byte1;
        bytes[parentOffset + 1] = (byte) byte2;
        bytes[parentOffset + 2] = (byte) byte3;
        bytes[parentOffset + 3] = (byte) byte4;

        parent.fromByteArray(bytes);
    }

    @Override
    public void fromLong(long bd) {
        // Keeps only the low 32 bits of the long.
        fromInt((int) bd);
    }

    @Override
    public void fromFloat(float bd) {
        // The cast truncates toward zero and clamps out-of-range values, so 2.9 stores 2, -2.9
        // stores -2 and NaN stores 0.
        fromInt((int) bd);
    }

    @Override
    public void fromDouble(double bd) {
        fromInt((int) bd);
    }

    public void fromBigDecimal(BigDecimal bd) {
        fromDouble(bd.doubleValue());
    }

    public void fromDatatype(IDatatype bd) {
        fromInt(bd.toInt());
    }

    @Override
    public void fromText(String bd) {
        // Null or text that does not parse as an int leaves the stored value unchanged, since the
        // exception is swallowed.
        try {
            fromInt(Integer.valueOf(bd));
        } catch (Exception e) {
        }
    }

    @Override
    public Object[] getElements() {
        return null;
    }
}
