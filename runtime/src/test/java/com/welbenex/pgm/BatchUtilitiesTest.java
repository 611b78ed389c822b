/*
 * Runs each batch utility class as a separate Java process in a temporary work directory and
 * checks its exit code, its console output and the files it leaves behind. The run helper turns
 * each DD into a system property, passes PARM words as program arguments and feeds optional text
 * on standard input. The only state the steps share is that directory.
 */
package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each utility run in a child JVM as a batch step: DDs as -D allocations, PARM as arguments. */
class BatchUtilitiesTest {
  @TempDir
  Path dir;

  /** Exit code and standard output (SYSPRINT when unallocated) of one step. */
  private static final class Step {
    int rc;
    String out;
  }

  /** dds: "NAME=file" relative to the work directory; stdin: text for the step, or null. */
  private Step run(String pgm, String stdin, String[] dds, String... parm) throws Exception {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    for (String dd : dds) {
      String[] p = dd.split("=", 2);
      // Only all-upper-case names count as DDs and have their file resolved against the work
      // directory; lower-case settings such as datalib, dsntiad.url or dmxmmsrtcommand pass
      // through unchanged.
      cmd.add("-D" + p[0] + "=" + (p[0].equals(p[0].toUpperCase()) ? dir.resolve(p[1]).toString() : p[1]));
    }
    cmd.add("-cp");
    // Prefers the test runner's class path property and falls back to java.class.path, so the
    // child sees the same classes as the tests.
    cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
    cmd.add("com.welbenex.pgm." + pgm);
    for (String a : parm) cmd.add(a);
    File in = dir.resolve("stdin.txt").toFile();
    // The file is written even for null, so the child reads an empty standard input instead of
    // inheriting the test's.
    Files.writeString(in.toPath(), stdin == null ? "" : stdin);
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectInput(in).redirectErrorStream(true).start();
    Step s = new Step();
    // The output is drained before waitFor, so a child that fills the pipe cannot stall waiting
    // for it to be read.
    s.out = new String(p.getInputStream().readAllBytes());
    s.rc = p.waitFor();
    return s;
  }

  private String write(String name, String text) throws IOException {
    Path p = dir.resolve(name);
    Files.createDirectories(p.getParent());
    Files.writeString(p, text);
    return name;
  }

  private String read(String name) throws IOException {
    return Files.readString(dir.resolve(name));
  }

  private static String[] dds(String... dds) {
    return dds;
  }

  @Test
  void iebgenerCopiesSysut1ToSysut2() throws Exception {
    write("in.txt", "REC1\nREC2\n");
    Step s = run("IEBGENER", null, dds("SYSUT1=in.txt", "SYSUT2=out.txt", "SYSPRINT=print.txt"));
    assertEquals(0, s.rc);
    assertEquals("REC1\nREC2\n", read("out.txt"));
    assertTrue(read("print.txt").contains("HCI209I COPY ENDED, RC=0"));
  }

  @Test
  void icegenerRunsIebgenerUnderItsOwnName() throws Exception {
    write("in.txt", "DATA\n");
    Step s = run("ICEGENER", null, dds("SYSUT1=in.txt", "SYSUT2=out.txt"), "EXTRA");
    assertEquals(0, s.rc, s.out);
    assertEquals("DATA\n", read("out.txt"));
    assertTrue(s.out.contains("HCI200I ICEGENER STARTED"));
    assertTrue(s.out.contains("HCI206W PARAMETER IGNORED: EXTRA"));
  }

  @Test
  void iebgenerWithoutSysut1Ends12() throws Exception {
    Step s = run("IEBGENER", null, dds("SYSUT2=out.txt"));
    assertEquals(12, s.rc);
    assertTrue(s.out.contains("HCI252E SYSUT1 DD IS NOT ACCESSIBLE"));
  }

  @Test
  void iebcopyCopiesSelectedMembers() throws Exception {
    write("in/MEMA", "a\n");
    write("in/MEMB", "b\n");
    write("in/MEMC", "c\n");
    write("out/MEMA", "old a\n");
    write("out/MEMB", "old b\n");
    // COPY continues onto the next card after its trailing comma; in SELECT, (MEMB,,R) replaces in
    // place, (MEMC,NEWC) copies under a new name, and MEMX does not exist in the input.
    write("cards.txt", "STEP1 COPY OUTDD=OUT,\n           INDD=IN\n  SELECT MEMBER=(MEMA,(MEMB,,R),(MEMC,NEWC),MEMX)\n");
    Step s = run("IEBCOPY", null, dds("IN=in", "OUT=out", "SYSIN=cards.txt"));
    // MEMA already exists in OUT and has no R, so it is kept and reported as an error; MEMX draws
    // a warning, only MEMB and NEWC are copied, and the step ends 8.
    assertEquals(8, s.rc, s.out);
    assertTrue(s.out.contains("HCI215E MEMBER MEMA EXISTS AND IS NOT REPLACED"));
    assertTrue(s.out.contains("HCI218W MEMBER MEMX NOT FOUND"));
    assertTrue(s.out.contains("HCI214I STEP1: 2 MEMBERS COPIED, RC=8"));
    assertEquals("old a\n", read("out/MEMA"));
    assertEquals("b\n", read("out/MEMB"));
    assertEquals("c\n", read("out/NEWC"));
  }

  @Test
  void iebcopyWithoutCardsCopiesSysut1WhenParmSaysCopy() throws Exception {
    write("in/M1", "1\n");
    write("in/M2", "2\n");
    Files.createDirectories(dir.resolve("out"));
    Step s = run("IEBCOPY", null, dds("SYSUT1=in", "SYSUT2=out"), "COPY");
    assertEquals(0, s.rc, s.out);
    assertEquals("2\n", read("out/M2"));
    assertEquals(8, run("IEBCOPY", null, dds("SYSUT1=in", "SYSUT2=out")).rc);
  }

  @Test
  void iebcopyCardErrors() throws Exception {
    write("in/M1", "1\n");
    write("bad.txt", "  COPY OUTDD=OUT,INDD=IN,FOO=BAR\n");
    Step s = run("IEBCOPY", null, dds("IN=in", "OUT=in", "SYSIN=bad.txt"));
    // An unknown keyword ends 16, an unbalanced parenthesis ends 32, and an OUT that names a path
    // that is not a library directory ends 16.
    assertEquals(16, s.rc);
    assertTrue(s.out.contains("HCI205E INVALID KEYWORD FOO IN COPY"));
    write("bad.txt", "  COPY OUTDD=OUT,INDD=(IN\n");
    assertEquals(32, run("IEBCOPY", null, dds("IN=in", "OUT=in", "SYSIN=bad.txt")).rc);
    write("ok.txt", "  COPY OUTDD=OUT,INDD=IN\n");
    s = run("IEBCOPY", null, dds("IN=in", "OUT=in.txt", "SYSIN=ok.txt"));
    assertEquals(16, s.rc);
    assertTrue(s.out.contains("HCI212E OUT IS NOT A PARTITIONED DATA SET"));
  }

  @Test
  void sortSortsSortinIntoANewSortout() throws Exception {
    write("in.txt", "ABCz\nABCa\nAAAq\n");
    write("cards.txt", " SORT FIELDS=(1,3,CH,D,4,1,CH,A)\n");
    // FIELDS=(1,3,CH,D,4,1,CH,A) sorts bytes 1 to 3 descending and then byte 4 ascending, so ABC
    // comes before AAA, and within ABC, a comes before z.
    Step s = run("SORT", null, dds("SORTIN=in.txt", "SORTOUT=out.txt", "SYSIN=cards.txt"));
    assertEquals(0, s.rc, s.out);
    assertEquals("ABCa\nABCz\nAAAq\n", read("out.txt"));
  }

  @Test
  void sortFormatAppliesToFieldsWithoutOne() throws Exception {
    write("in.txt", "10\n9 \n100\n");
    write("cards.txt", " SORT FIELDS=(1,3,A),FORMAT=UFF\n");
    assertEquals(0, run("SORT", null, dds("SORTIN=in.txt", "SORTOUT=out.txt", "SYSIN=cards.txt")).rc);
    // The field has no format of its own, so FORMAT=UFF applies and 9, 10 and 100 come out in
    // numeric order, where a byte comparison would put 9 last.
    assertEquals("9 \n10\n100\n", read("out.txt"));
  }

  @Test
  void sortCardErrors() throws Exception {
    write("in.txt", "x\n");
    write("cards.txt", " SORT FIELDS=(X,3,CH,A)\n");
    Step s = run("SORT", null, dds("SORTIN=in.txt", "SORTOUT=out.txt", "SYSIN=cards.txt"));
    assertEquals(16, s.rc);
    // A non-numeric start is a card error that ends 16, whereas a recognised but unsupported
    // format and a missing SORTIN both end 8.
    assertTrue(s.out.contains("HCI205E INVALID SORT FIELD 1"));
    write("cards.txt", " SORT FIELDS=(1,3,PD,A)\n");
    s = run("SORT", null, dds("SORTIN=in.txt", "SORTOUT=out.txt", "SYSIN=cards.txt"));
    assertEquals(8, s.rc);
    assertTrue(s.out.contains("HCI251E SORT FORMAT PD IS NOT SUPPORTED"));
    write("cards.txt", " SORT FIELDS=(1,3,CH,A)\n");
    s = run("SORT", null, dds("SORTOUT=out.txt", "SYSIN=cards.txt"));
    assertEquals(8, s.rc);
    assertTrue(s.out.contains("HCI252E SORTIN DD IS NOT ACCESSIBLE"));
  }

  @Test
  void bpxbatchRunsTheShellWithItsDDs() throws Exception {
    write("env.txt", "GREETING='hello there'\n");
    write("in.txt", "from stdin\n");
    // The PARM begins with SH and runs in a shell: GREETING comes from STDENV without its quotes,
    // cat copies STDIN to STDOUT, the shell's stderr goes to STDERR, and its exit status 3 becomes
    // the return code.
    Step s = run("BPXBATCH", null, dds("STDENV=env.txt", "STDIN=in.txt", "STDOUT=out.txt", "STDERR=err.txt"),
        "SH echo $GREETING; cat; echo oops >&2; exit 3");
    assertEquals(3, s.rc);
    assertEquals("hello there\nfrom stdin\n", read("out.txt"));
    assertEquals("oops\n", read("err.txt"));
  }

  @Test
  void bpxbatchTakesTheCommandFromStdparm() throws Exception {
    // STDPARM supplies the command when there is no PARM, and its two lines are joined, so the PGM
    // program receives both one and two.
    write("parm.txt", "PGM /bin/echo one\ntwo\n");
    Step s = run("BPXBATCH", null, dds("STDPARM=parm.txt"));
    assertEquals(0, s.rc);
    assertEquals("one two\n", s.out);
    s = run("BPXBATCH", null, dds());
    assertEquals(16, s.rc);
    assertTrue(s.out.contains("HCI207E STDPARM DD IS NOT ALLOCATED"));
  }

  @Test
  void dsntiadRunsSqlCardsAndGoesOnAfterAFailedStatement() throws Exception {
    write("sql.txt", "-- set up\nDROP TABLE IF EXISTS dsntiad_test;\n"
        + "CREATE TABLE dsntiad_test (id INTEGER, name VARCHAR(8));\n"
        + "INSERT INTO dsntiad_test VALUES (1, 'ONE'), (2, 'TWO');\n"
        + "SELECT * FROM dsntiad_missing;\nSELECT name FROM dsntiad_test\n WHERE id = 2;\nDROP TABLE dsntiad_test;\n");
    List<String> dds = new ArrayList<String>(List.of("SYSIN=sql.txt"));
    // Connection settings given to the test JVM are forwarded to the child; their lower-case names
    // keep them from being resolved as file paths.
    for (String key : new String[] { "dsntiad.url", "dsntiad.user", "dsntiad.password" })
      if (System.getProperty(key) != null) dds.add(key + "=" + System.getProperty(key));
    Step s = run("DSNTIAD", null, dds.toArray(new String[0]));
    // The SELECT on a missing table fails and sets 8, but processing continues, so the later
    // SELECT still lists TWO; the count of 6 treats the comment card as no statement and the
    // two-line SELECT as one.
    assertEquals(8, s.rc, s.out);
    assertTrue(s.out.contains("HCI281E SQL ERROR 42P01"), s.out);
    assertTrue(s.out.contains("HCI284I TWO"), s.out);
    assertTrue(s.out.contains("HCI283I 6 SQL STATEMENTS PROCESSED"));
  }

  @Test
  void dsntiadListsATextColumn() throws Exception {
    write("sql.txt", "SELECT 'ABC' AS label;\n");
    List<String> dds = new ArrayList<String>(List.of("SYSIN=sql.txt"));
    for (String key : new String[] { "dsntiad.url", "dsntiad.user", "dsntiad.password" })
      if (System.getProperty(key) != null) dds.add(key + "=" + System.getProperty(key));
    Step s = run("DSNTIAD", null, dds.toArray(new String[0]));
    assertEquals(0, s.rc, s.out);
    assertTrue(s.out.contains("HCI284I ABC"), s.out);
  }

  @Test
  void tmscleanDeletesExpiredDataSetsInEveryDataLibrary() throws Exception {
    write("lib/OLD.DATA", "x\n");
    write("lib/KEEP.DATA", "y\n");
    write("lib/ACCT/MASTER", "z\n");
    // The properties give OLD.DATA and ACCT.MASTER an EXPDT that has passed and KEEP.DATA a
    // far-future one; the dotted name ACCT.MASTER stands for the file ACCT/MASTER.
    write("lib/.dcb.properties", "OLD.DATA=RECFM\\=FB;EXPDT\\=2020-01-31\nKEEP.DATA=EXPDT\\=2999-12-31\nACCT.MASTER=EXPDT\\=2021-05-01\n");
    write("lib/sub/TEMP", "w\n");
    write("lib/sub/.dcb.properties", "TEMP=EXPDT\\=2001-01-01\n");
    // datalib lists a missing directory ahead of the real one without failing the step; the count
    // of 3 includes sub/TEMP, which is listed in its own subdirectory's .dcb.properties.
    Step s = run("TMSCLEAN", null, dds("datalib=" + dir.resolve("nolib") + File.pathSeparator + dir.resolve("lib")));
    assertEquals(0, s.rc, s.out);
    assertTrue(s.out.contains("HCI288I 3 DATA SETS DELETED"));
    assertFalse(Files.exists(dir.resolve("lib/OLD.DATA")));
    assertFalse(Files.exists(dir.resolve("lib/ACCT/MASTER")));
    assertFalse(Files.exists(dir.resolve("lib/sub/TEMP")));
    assertTrue(Files.exists(dir.resolve("lib/KEEP.DATA")));
    assertTrue(read("lib/.dcb.properties").contains("KEEP.DATA"));
    assertFalse(read("lib/.dcb.properties").contains("OLD.DATA"));
  }

  @Test
  void syncsortDrivesTheSortCommandWithAMapFile() throws Exception {
    write("sort.jcl", "//STEP1    EXEC PGM=SYNCSORT\n//SORTIN   DD DSN=MY.INPUT,DISP=SHR,\n//            DCB=(RECFM=LSEQ)\n"
        + "//SORTOUT  DD DSN=MY.OUTPUT,DISP=(NEW,CATLG),\n//            DCB=(RECFM=FB,LRECL=80)\n//SYSOUT   DD SYSOUT=*\n");
    write("in.txt", "c3\na1\nb2\n");
    // The path is resolved against the test JVM's working directory, because the relative path
    // would not reach the stub from the child's temporary directory.
    String stub = new File("../stubs/dmxmmsrt/dmxmmsrt").getAbsolutePath();
    // The control card arrives on standard input and ends up in sysin.dat, while the DCB
    // attributes from sort.jcl go to mapfile.dat, with LSEQ showing up as RECFM LN.
    Step s = run("SYNCSORT", " SORT FIELDS=(1,1,CH,A)\n",
        dds("SORTIN=in.txt", "SORTOUT=out.txt", "SYSOUT=sysout.txt", "dmxmmsrtcommand=sh " + stub));
    assertEquals(0, s.rc, s.out);
    assertEquals("a1\nb2\nc3\n", read("out.txt"));
    String map = read("mapfile.dat");
    assertTrue(map.contains("SORTIN_RECFM=LN"), map);
    assertTrue(map.contains("SORTOUT_LRECL=80\nSORTOUT_RECFM=FB"), map);
    assertEquals(" SORT FIELDS=(1,1,CH,A)\n", read("sysin.dat"));
    Files.delete(dir.resolve("sort.jcl"));
    s = run("SYNCSORT", "", dds("SORTIN=in.txt", "SORTOUT=out.txt"));
    assertEquals(16, s.rc);
    assertTrue(s.out.contains("HCI250E SORT.JCL NOT FOUND"));
  }
}
