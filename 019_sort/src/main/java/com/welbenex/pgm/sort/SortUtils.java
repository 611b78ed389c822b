package com.welbenex.pgm.sort;

import com.welbenex.pgm.sort.enums.ExpressionFormat;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Collating orders, field checks and the SQL names of fields shared by the sort program (HSORT)
 * and its comparators.
 */
public class SortUtils {

    private static final Charset EBCDIC = Charset.forName("IBM037");

    /**
     * The last byte is looked up here as an ASCII character code.
     */
    private static final String OVERPUNCH = "{ABCDEFGHI}JKLMNOPQR";

    /** Orders text by the EBCDIC (code page 037) codes of its characters: blank, lower case, upper case, digits. */
    public static final Comparator<String> EBCDIC_COLLATOR = (first, second) -> Arrays
            .compareUnsigned(first.getBytes(EBCDIC), second.getBytes(EBCDIC));

    /** The alternate sequence. No ALTSEQ statement is read, so it is the default one: the EBCDIC order. */
    public static final Comparator<String> ALTSEQ_COLLATOR = EBCDIC_COLLATOR;

    /**
     * Zoned decimal: each byte but the last a digit (ASCII 0x30-0x39 or EBCDIC 0xF0-0xF9); the last
     * a digit, an ASCII negative digit (0x70-0x79), a host-signed digit (zone C, D or F) or an
     * overpunch letter ({ A-I } J-R).
     */
    public static boolean isValidZonedDecimal(byte[] number) {
        // An empty field is never valid.
        if (number.length == 0)
            return false;
        for (int i = 0; i < number.length - 1; i++) {
            // The high half-byte is the zone: 0x35 has zone 3 and digit 5; 0xF5 has zone F and
            // digit 5.
            int zone = (number[i] & 0xf0) >> 4;
            if ((zone != 0x3 && zone != 0xf) || (number[i] & 0x0f) > 9)
                return false;
        }
        // Masking makes the byte unsigned: 0xF5 becomes 245, whose zone is 15, while the signed
        // -11 would shift to -1.
        int last = number[number.length - 1] & 0xff;
        int zone = last >> 4;
        return OVERPUNCH.indexOf(last) >= 0
                || (last & 0x0f) <= 9 && (zone == 0x3 || zone == 0x7 || zone == 0xc || zone == 0xd || zone == 0xf);
    }

    /** Packed decimal: every half-byte a digit but the last, which is a sign (A-F). */
    public static boolean isValidPackedDecimal(byte[] number) {
        if (number.length == 0)
            return false;
        // n bytes hold 2n half-bytes, and all but the last must be digits: 0x12 0x3C gives digits
        // 1, 2, 3 and sign C.
        for (int i = 0; i < number.length * 2 - 1; i++) {
            // Even indexes take the high half-byte. The mask drops the sign bits that the shift of
            // a negative byte brings in.
            if (((i % 2 == 0 ? number[i / 2] >> 4 : number[i / 2]) & 0x0f) > 9)
                return false;
        }
        return (number[number.length - 1] & 0x0f) >= 0xa;
    }

    /**
     * The SQL name of the field of fieldOffset bytes at start (from 1) in a given format: a column of
     * HSORT's work table that holds the field cast to its type, its bytes for CH and AQ and its
     * value as a decimal number for BI, ZD and PD.
     */
    public static String castToType(ExpressionFormat format, int start, int fieldOffset) {
        // ZD at 5 for 3 bytes gives "zd_5_3".
        return format.name().toLowerCase() + "_" + start + "_" + fieldOffset;
    }
}
