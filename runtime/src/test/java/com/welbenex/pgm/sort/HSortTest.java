/*
 * Each test writes its input and control cards into a fresh temporary directory, runs HSORT there
 * in a child JVM, and then checks the RC, the bytes of out.dat and the SYSOUT text. The sysout
 * field and out() reflect only the latest hsort call. Inputs and expected records are encoded by
 * the same helper, so they agree byte for byte.
 */
package com.welbenex.pgm.sort;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HSORT run as a batch step in a child JVM (SORTIN, SORTOUT, SYSIN and SYSOUT as -D allocations)
 * against the database of the settings hsort.url/user/password (default: PostgreSQL on localhost).
 */
class HSortTest {
  /**
   * Each test gets a new directory, and it becomes the child's working directory, so the relative
   * data set names resolve inside it.
   */
  @TempDir
  Path dir;

  private String sysout;

  /** Runs HSORT on SORTIN in.dat with the cards; returns the RC, keeps SYSOUT. */
  private int hsort(String cards, String... options) throws Exception {
    Files.writeString(dir.resolve("cards.txt"), cards);
    List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
        "-DSORTIN=in.dat", "-DSORTOUT=out.dat", "-DSYSIN=cards.txt", "-DSYSOUT=sysout.txt"));
    for (String key : new String[] { "hsort.url", "hsort.user", "hsort.password" })
      if (System.getProperty(key) != null) cmd.add("-D" + key + "=" + System.getProperty(key));
    // These options come before -cp and the main class, so the java launcher takes them as JVM
    // options such as system properties, not as program arguments.
    cmd.addAll(List.of(options));
    cmd.addAll(List.of("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
        "com.welbenex.pgm.HSORT"));
    // inheritIO sends the child's console to the test's console, and waitFor blocks until the
    // child ends and returns its exit code, the RC.
    int rc = new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start().waitFor();
    sysout = Files.readString(dir.resolve("sysout.txt"));
    return rc;
  }

  /** Fixed records of 12 bytes: key CH(3), amount PD(3), count ZD(4) with the ASCII sign, "XY". */
  private void records(Object... keyAmountCount) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int i = 0; i < keyAmountCount.length; i += 3)
      b.write(record((String) keyAmountCount[i], (Integer) keyAmountCount[i + 1], (Integer) keyAmountCount[i + 2]));
    Files.write(dir.resolve("in.dat"), b.toByteArray());
    // This gives in.dat fixed records of 12 bytes. The written "\=" is a properties escape that
    // reads back as '='. Without this file, as in the line test, the input is taken as
    // newline-ended lines.
    Files.writeString(dir.resolve(".dcb.properties"), "in.dat=RECFM\\=FB;LRECL\\=12\n");
  }

  private static byte[] record(String key, int amount, int count) {
    // For example, amount -3 becomes hex "00003d": three bytes whose last nibble d means negative
    // and c means positive. An amount of more than five digits would make the record longer than
    // 12 bytes.
    byte[] pd = HexFormat.of().parseHex(String.format("%05d", Math.abs(amount)) + (amount < 0 ? "d" : "c"));
    byte[] zd = String.format("%04d", Math.abs(count)).getBytes();
    // The OR sets the zone of the last digit to 7, the ASCII minus, so count -4 ends in 0x74
    // instead of 0x34.
    if (count < 0) zd[3] |= 0x70;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.writeBytes(key.getBytes());
    b.writeBytes(pd);
    b.writeBytes(zd);
    b.writeBytes("XY".getBytes());
    return b.toByteArray();
  }

  private byte[] out() throws Exception {
    return Files.readAllBytes(dir.resolve("out.dat"));
  }

  private static byte[] concat(byte[]... records) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (byte[] r : records) b.writeBytes(r);
    return b.toByteArray();
  }

  @Test
  void sortsOnACharacterKeyAscendingAndAPackedKeyDescending() throws Exception {
    // Within AAA the amounts come out as 12, -3, -30, so the packed key is compared by signed
    // value, not by raw bytes.
    records("BBB", 5, 1, "AAA", -3, 2, "BBB", 7, 3, "AAA", 12, 4, "AAA", -30, 5);
    assertEquals(0, hsort(" SORT FIELDS=(1,3,CH,A,\n               4,3,PD,D)\n"), sysout);
    assertArrayEquals(concat(record("AAA", 12, 4), record("AAA", -3, 2), record("AAA", -30, 5), record("BBB", 7, 3),
        record("BBB", 5, 1)), out());
    assertTrue(sysout.contains("HCI262I RECORDS - IN: 5, OUT: 5"), sysout);
  }

  @Test
  void includeKeepsAndOmitDropsTheRecordsTheConditionsSelect() throws Exception {
    records("BBB", 5, 1, "AAA", -3, 2, "CCC", -7, 9, "AAA", 12, -4);
    // BBB passes the first test. CCC passes the second because count 9 > 3 and amount -7 < -1.
    // Both AAA records fail, with counts 2 and -4.
    assertEquals(0, hsort(" SORT FIELDS=COPY\n INCLUDE COND=((1,3,CH,EQ,C'BBB'),OR,(7,4,ZD,GT,+3,AND,4,3,PD,LT,-1))\n"), sysout);
    assertArrayEquals(concat(record("BBB", 5, 1), record("CCC", -7, 9)), out());
    // an AQ constant is quoted text, as a CH one
    assertEquals(0, hsort(" OMIT COND=(1,3,EQ,C'AAA'),FORMAT=AQ\n SORT FIELDS=(4,3,PD,A)\n"), sysout);
    assertArrayEquals(concat(record("CCC", -7, 9), record("BBB", 5, 1)), out());
  }

  @Test
  void sumAddsTheZonedFieldsOfRecordsWithEqualKeysIntoTheFirst() throws Exception {
    records("BBB", 5, 10, "AAA", -3, 2, "BBB", 7, -4, "AAA", 12, 1, "CCC", 0, 5);
    assertEquals(0, hsort(" SORT FIELDS=(1,3,CH,A)\n SUM FIELDS=(7,4,ZD)\n"), sysout);
    // BBB's counts 10 and -4 sum to 6 and AAA's 2 and 1 sum to 3. Each kept record is the first of
    // its key, with that record's amount.
    assertArrayEquals(concat(record("AAA", -3, 3), record("BBB", 5, 6), record("CCC", 0, 5)), out());
    assertTrue(sysout.contains("HCI262I RECORDS - IN: 5, OUT: 3"), sysout);
  }

  @Test
  void linesAreRecordsWithoutAFixedLengthAndHostSignsAreReadWithTheHostSetting() throws Exception {
    Files.writeString(dir.resolve("in.dat"), "b 1J\na 05\nc 0B\n");
    // Under the host sign convention a trailing J is negative 1 and B is positive 2. The keys are
    // therefore -11, 5 and +2, and they sort as b, c, a.
    assertEquals(0, hsort(" SORT FIELDS=(3,2,ZD,A)\n", "-Dhsort.signflag=HOST"), sysout);
    assertEquals("b 1J\nc 0B\na 05\n", Files.readString(dir.resolve("out.dat")));
  }

  private void fails(String cards, String message) throws Exception {
    assertEquals(16, hsort(cards));
    assertTrue(sysout.contains(message), sysout);
  }

  @Test
  void badCardsAndBadDataEndTheStepWithRc16() throws Exception {
    records("AAA", 1, 1);
    fails(" SUM FIELDS=(7,4,ZD)\n", "HCI205E SUM NEEDS SORT FIELDS");
    fails(" INCLUDE COND=(7,4,ZD,EQ,C'1')\n", "HCI205E INCLUDE STATEMENT IS NOT VALID: CONSTANT C'1' DOES NOT FIT FORMAT ZD");
    fails(" SORT FIELDS=(1,3,XX,A)\n", "Expected formats are: CH, AQ, BI, ZD, PD but found: XX");
    fails(" SORT FIELDS=(1,2,CH,A,\n", "HCI205E CONTINUATION CARD EXPECTED");
    // Bytes 4 to 6 hold the packed amount, which is not valid zoned data.
    fails(" SORT FIELDS=(1,3,CH,A,4,3,ZD,A)\n", "HCI205E RECORD 1: FIELD 4,3,ZD IS NOT VALID");
    fails(" SORT FIELDS=(10,4,CH,A)\n", "HCI205E RECORD 1 IS SHORTER THAN FIELD 10,4");
    Files.delete(dir.resolve("in.dat"));
    fails(" SORT FIELDS=COPY\n", "HCI252E SORTIN DD IS NOT ACCESSIBLE");
  }
}
