/*
 * Compares byte fields with each FieldComparator and checks the sign of the result: character
 * order by charset or by the collating table, unsigned binary, zoned decimal in two sign
 * conventions, and packed decimal. It also covers the rejection of malformed digits and the
 * zoned-decimal validity check in SortUtils.
 */
package com.welbenex.pgm.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.enums.ExpressionFormat;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/** Each format's comparison on signed values, and the collating orders of SortUtils. */
class FieldComparatorTest {

  private static int compare(FieldComparator c, byte[] first, byte[] second, ExpressionFormat format) {
    // Only the sign of compareFields is kept, so the asserts do not depend on the size of the
    // difference.
    return Integer.signum(c.compareFields(first, second, StandardCharsets.ISO_8859_1, null, format));
  }

  private static int compare(FieldComparator c, String first, String second) {
    return compare(c, first.getBytes(StandardCharsets.ISO_8859_1), second.getBytes(StandardCharsets.ISO_8859_1), null);
  }

  private static byte[] hex(String s) {
    return HexFormat.of().parseHex(s);
  }

  @Test
  void characterFieldsCompareInCharsetOrEbcdicOrder() {
    // CH follows ISO-8859-1 byte order, where upper case precedes lower case, so Z9 sorts before
    // "a ".
    assertEquals(-1, compare(FieldComparator.CH, "A1", "a1"));
    assertEquals(-1, compare(FieldComparator.CH, "Z9", "a "));
    // EBCDIC: blank < lower case < upper case < digits
    assertEquals(1, compare(FieldComparator.COLLATING, "A1", "a1"));
    assertEquals(-1, compare(FieldComparator.COLLATING, "Z9", "9 "));
    assertEquals(-1, compare(FieldComparator.COLLATING, " z", "a "));
    assertEquals(0, compare(FieldComparator.COLLATING, "AB", "AB"));
    assertEquals(1, Integer.signum(FieldComparator.COLLATING.compareFields("A".getBytes(), "a".getBytes(),
        StandardCharsets.US_ASCII, null, ExpressionFormat.AQ)));
  }

  @Test
  void binaryFieldsAreUnsigned() {
    // ff00 ranks above 7fff, so the top bit counts as magnitude, not as a sign.
    assertEquals(1, compare(FieldComparator.BI, hex("ff00"), hex("7fff"), ExpressionFormat.BI));
    assertEquals(0, compare(FieldComparator.BI, hex("0001"), hex("0001"), ExpressionFormat.BI));
  }

  @Test
  void zonedFieldsCompareSignedValuesInTheChosenSignConvention() {
    // ASCII sign: negative digit in zone 7 ("12q" is -121)
    assertEquals(-1, compare(FieldComparator.ZD, "12q".getBytes(), "005".getBytes(), ExpressionFormat.ZD));
    // By the same convention 12r is -122, which is below -121.
    assertEquals(1, compare(FieldComparator.ZD, "12q".getBytes(), "12r".getBytes(), ExpressionFormat.ZD));
    // The property switches the sign convention for the comparisons that follow and is cleared in
    // finally, so other tests see the default.
    System.setProperty("hsort.signflag", "HOST");
    try {
      // host overpunch: "12J" is -121, "12A" is +121
      assertEquals(-1, compare(FieldComparator.ZD, "12J".getBytes(), "12A".getBytes(), ExpressionFormat.ZD));
      assertEquals(0, compare(FieldComparator.ZD, "12A".getBytes(), "121".getBytes(), ExpressionFormat.ZD));
    } finally {
      System.clearProperty("hsort.signflag");
    }
    // A blank among the digits is rejected.
    assertThrows(IllegalArgumentException.class,
        () -> FieldComparator.ZD.compareFields("1 2".getBytes(), "123".getBytes(), null, null, ExpressionFormat.ZD));
  }

  @Test
  void packedFieldsCompareSignedValuesAndRejectBadNibbles() {
    // The last nibble is the sign: d makes 999 negative, so it sorts below +1; f counts as
    // positive like c, so 012c equals 012f.
    assertEquals(-1, compare(FieldComparator.PD, hex("00999d"), hex("00001c"), ExpressionFormat.PD));
    assertEquals(1, compare(FieldComparator.PD, hex("00002f"), hex("00001c"), ExpressionFormat.PD));
    assertEquals(0, compare(FieldComparator.PD, hex("012c"), hex("012f"), ExpressionFormat.PD));
    // A digit nibble outside 0 to 9 and a final nibble that is not a sign are both rejected.
    assertThrows(IllegalArgumentException.class,
        () -> FieldComparator.PD.compareFields(hex("0a1c"), hex("001c"), null, null, ExpressionFormat.PD));
    assertThrows(IllegalArgumentException.class,
        () -> FieldComparator.PD.compareFields(hex("0011"), hex("001c"), null, null, ExpressionFormat.PD));
  }

  @Test
  void zonedChecksAcceptEveryKnownSignByte() {
    for (String last : new String[] { "5", "u", "{", "}", "R" })
      assertTrue(SortUtils.isValidZonedDecimal(("12" + last).getBytes()), last);
    assertTrue(SortUtils.isValidZonedDecimal(hex("f1f2d3")));
  }
}
