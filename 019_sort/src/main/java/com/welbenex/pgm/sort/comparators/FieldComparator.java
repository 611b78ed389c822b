/*
 * Compares two raw field byte arrays according to the field's data format and returns a result in
 * the sign convention of compareTo. The character constants decode both arrays with the given
 * charset and then compare the strings directly, through a collator chosen by format, or through
 * precomputed collation keys. The numeric constants decode both arrays into BigDecimal through the
 * shared toBigDecimal helper and compare the numbers. Each constant reads only the parameters it
 * needs, so the others may be null for it.
 */
package com.welbenex.pgm.sort.comparators;

import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.pgm.HSORT;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.enums.ExpressionFormat;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.CollationKey;
import java.util.Map;

public enum FieldComparator {

    /**
     * Decodes both arrays and orders them with String.compareTo, which compares UTF-16 code units
     * rather than locale rules; format and collationKeys are not read.
     */
    CH {
        @Override
        public int compareFields(byte[] first, byte[] second, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat format) {
            return new String(first, charset).compareTo(new String(second, charset));
        }
    },

    COLLATING {
        @Override
        public int compareFields(byte[] first, byte[] second, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat format) {
            String firstRecord = new String(first, charset);
            String secondRecord = new String(second, charset);
            // A CH field uses EBCDIC_COLLATOR and every other format uses ALTSEQ_COLLATOR; both
            // sides are decoded with the same charset before collating.
            return format == ExpressionFormat.CH ? SortUtils.EBCDIC_COLLATOR.compare(firstRecord, secondRecord) : 
                SortUtils.ALTSEQ_COLLATOR.compare(firstRecord, secondRecord);
        }
    },

    COLLATING_WITH_KEYS {
        @Override
        public int compareFields(byte[] first, byte[] second, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat format) {
            String firstRecord = new String(first, charset);
            String secondRecord = new String(second, charset);
            // Keys are looked up by the decoded text, so collationKeys needs an entry for every
            // value that can reach here; equal text from different byte arrays maps to the same
            // key.
            CollationKey firstKey = collationKeys.get(firstRecord);
            CollationKey secondKey = collationKeys.get(secondRecord);
            return firstKey.compareTo(secondKey);
        }
    },

    BI {
        @Override
        public int compareFields(byte[] first, byte[] second, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat format) {
            // Each side gets its own Binary instance declared over its own buffer;
            // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 count as equal.
            BigDecimal firstNum = toBigDecimal(new Binary(), first);
            BigDecimal secondNum = toBigDecimal(new Binary(), second);
            return firstNum.compareTo(secondNum);
        }
    },

    ZD {
        @Override
        public int compareFields(byte[] first, byte[] second, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat format) {

            // Both fields are checked before decoding, so one malformed value fails the whole
            // comparison with IllegalArgumentException instead of being ordered.
            if (!SortUtils.isValidZonedDecimal(first) || !SortUtils.isValidZonedDecimal(second))
                throw new IllegalArgumentException("Error: Data is not in the correct format!");

            BignumType firstType;
            BignumType secondType;

            // The global HSORT sign flag picks the decoder type, and both sides get the same type
            // so they are read the same way.
            if (HSORT.isSignFlagASCII()) {
                firstType = new DisplayP();
                secondType = new DisplayP();
            } else {
                firstType = new DisplayH();
                secondType = new DisplayH();
            }
            BigDecimal firstNum = toBigDecimal(firstType, first);
            BigDecimal secondNum = toBigDecimal(secondType, second);
            return firstNum.compareTo(secondNum);
        }
    },

    PD {
        @Override
        public int compareFields(byte[] first, byte[] second, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat format) {

            // Same up-front check as ZD, here for the packed decimal layout.
            if (!SortUtils.isValidPackedDecimal(first) || !SortUtils.isValidPackedDecimal(second))
                throw new IllegalArgumentException("Error: Data is not in the correct format!");

            BigDecimal firstNum = toBigDecimal(new PackedDecimalI(), first);
            BigDecimal secondNum = toBigDecimal(new PackedDecimalI(), second);
            return firstNum.compareTo(secondNum);
        }
    };

    public abstract int compareFields(byte[] first, byte[] second, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat format);

    /**
     * Declares the given type over a Memory that wraps the whole array, from offset 0 for
     * number.length bytes, then reads the value back as a BigDecimal.
     */
    public static BigDecimal toBigDecimal(BignumType bignumType, byte[] number) {
        bignumType.declare(new Memory(number), 0, number.length, null, null, null, null, null, null, 0);
        return bignumType.toBigDecimal();
    }
}
