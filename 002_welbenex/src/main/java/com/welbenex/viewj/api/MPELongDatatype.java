package com.welbenex.viewj.api;

import com.welbenex.ecs.api.IDatatype;

import java.math.BigDecimal;

public class MPELongDatatype implements IDatatype {
    /**
     * Datatype whose byte image holds the value; it is read and rewritten on every access.
     */
    private IDatatype parent;
    /**
     * Zero-based index of the first of the eight bytes in the parent's image.
     */
    private int parentOffset;

    public MPELongDatatype(IDatatype parent, int parentOffset) {
        this.parent = parent;
        this.parentOffset = parentOffset;
    }

    public int getType() {
        return 112;
    }

    @Override
    public int getLength() {
        return 8;
    }

    public int getSize() {
        return 8;
    }

    public int getDecimalPositions() {
        return 0;
    }

    @Override
    public byte[] toByteArray() {
        byte[] bytes = new byte[8];
        toByteArray(bytes, 0, 8);
        return bytes;
    }

    @Override
    public void toByteArray(byte[] buffer, int offset, int length) {
        // Copies at most eight bytes; a longer request is cut to eight, a non-positive one does
        // nothing, and nothing is copied when the window would pass the parent's end.
        if (length > 8) {
            length = 8;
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
        // Writes the first length bytes of buffer, capped at eight, into the window, so a
        // four-byte buffer replaces only the high word.
        if (length > 8) {
            length = 8;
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
        return toDouble() != 0;
    }

    public byte toByte() {
        return (byte) toDouble();
    }

    public char toChar() {
        return (char) toDouble();
    }

    @Override
    public short toShort() {
        // The double is narrowed to int first and then to its low 16 bits, so 70000.0 becomes
        // 4464.
        return (short) toDouble();
    }

    @Override
    public int toInt() {
        return (int) toDouble();
    }

    @Override
    public long toLong() {
        // Truncates toward zero; NaN becomes 0 and values beyond the long range clamp to its
        // limits.
        return (long) toDouble();
    }

    @Override
    public float toFloat() {
        return (float) toDouble();
    }

    @Override
    public double toDouble() {
        byte[] bytes = parent.toByteArray();
        if (parentOffset + 8 > bytes.length)
            return 0.0;

        int byte1 = bytes[parentOffset] & 0xff;
        int byte2 = bytes[parentOffset + 1] & 0xff;
        int byte3 = bytes[parentOffset + 2] & 0xff;
        int byte4 = bytes[parentOffset + 3] & 0xff;
        // bits1 sign-extends when byte1 is 0x80 or more, but the shift by 32 below pushes those
        // extended bits out.
        long bits1 = (byte1 << 24) | (byte2 << 16) | (byte3 << 8) | byte4;

        byte1 = bytes[parentOffset + 4] & 0xff;
        byte2 = bytes[parentOffset + 5] & 0xff;
        byte3 = bytes[parentOffset + 6] & 0xff;
        byte4 = bytes[parentOffset + 7] & 0xff;
        // Mask so the low word does not sign-extend into the high word
        long bits2 = ((byte1 << 24) | (byte2 << 16) | (byte3 << 8) | byte4) & 0xffffffffL;

        // Bytes 3F F0 00 00 00 00 00 00 give bits 0x3FF0000000000000, which is 1.0.
        long bits = (bits1 << 32) | bits2;

        return Double.longBitsToDouble(bits);
    }

    public BigDecimal toBigDecimal() {
        try {
            // new BigDecimal(double) throws for NaN and infinities, which surfaces here as null.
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
        // Uses Java's double formatting, so a stored 5 reads as "5.0".
        return "" + toDouble();
    }

    public void fromDataPointer(byte[] cpVar) {
    }

    public void fromBoolean(boolean bd) {
        if (bd)
            fromDouble(1.0);
        else
            fromDouble(0.0);
    }

    public void fromByte(byte bd) {
        fromDouble(bd);
    }

    public void fromChar(char bd) {
        fromDouble(bd);
    }

    @Override
    public void fromShort(short bd) {
        fromDouble(bd);
    }

    @Override
    public void fromInt(int bd) {
        fromDouble(bd);
    }

    @Override
    public void fromLong(long bd) {
        // Longs above 2^53 in magnitude can lose low digits in the conversion to double; 2^53 + 1
        // is stored as 2^53.
        fromDouble(bd);
    }

    @Override
    public void fromFloat(float bd) {
        fromDouble(bd);
    }

    @Override
    public void fromDouble(double bd) {
        byte[] bytes = parent.toByteArray();
        if (parentOffset + 8 > bytes.length)
            return;

        // doubleToLongBits writes every NaN with the same canonical bit pattern.
        long bits = Double.doubleToLongBits(bd);

        int bits1 = (int) (bits >> 32 & 0xffffffffL);
        int byte1 = (bits1 >> 24) & 0xff;
        int byte2 = (bits1 >> 16) & 0xff;
        int byte3 = (bits1 >> 8) & 0xff;
        int byte4 = bits1 & 0xff;

        bytes[parentOffset] = (byte) byte1;
        bytes[parentOffset + 1] = (byte) byte2;
        bytes[parentOffset + 2] = (byte) byte3;
        bytes[parentOffset + 3] = (byte) byte4;

        bits1 = (int) (bits & 0xffffffffL);
        byte1 = (bits1 >> 24) & 0xff;
        byte2 = (bits1 >> 16) & 0xff;
        byte3 = (bits1 >> 8) & 0xff;
        byte4 = bits1 & 0xff;

        bytes[parentOffset + 4] = (byte) byte1;
        bytes[parentOffset + 5] = (byte) byte2;
        bytes[parentOffset + 6] = (byte) byte3;
        bytes[parentOffset + 7] = (byte) byte4;

        parent.fromByteArray(bytes);
    }

    public void fromBigDecimal(BigDecimal bd) {
        fromDouble(bd.doubleValue());
    }

    public void fromDatatype(IDatatype bd) {
        fromDouble(bd.toDouble());
    }

    @Override
    public void fromText(String bd) {
        // Null or text that does not parse as a double leaves the stored value unchanged, since
        // the exception is swallowed.
        try {
            fromDouble(Double.valueOf(bd));
        } catch (Exception e) {
        }
    }

    @Override
    public Object[] getElements() {
        return null;
    }
}
