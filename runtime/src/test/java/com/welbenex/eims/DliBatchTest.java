/*
 * Runs the DL/I batch tools the way a job would, each as a child JVM in a temporary directory.
 * DBDGEN and PSBGEN turn the example DBD and PSB sources into files under lib, the example program
 * is compiled, and DFSRRC00 runs it against the database while its printed status lines are
 * checked. The generated DMB and PSB are also read back and checked in-process. Other tests run
 * the generators standalone, drive the key-sequenced cluster file's COBOL status codes directly,
 * and parse segment search arguments. run stores each child's exit code in rc, so rc only means
 * something right after a run.
 */
package com.welbenex.eims;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.ecs.isamsql.VDB;
import com.welbenex.eims.dli.DBD;
import com.welbenex.eims.dli.PCB;
import com.welbenex.eims.dli.PSB;
import com.welbenex.eims.dli.SSA;
import com.welbenex.eims.util.DBDGEN;
import com.welbenex.eims.util.PSBGEN;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DBDGEN, PSBGEN and DFSRRC00 as batch steps on the example database of src/test/resources/dli. */
class DliBatchTest {
  /**
   * JUnit gives each test a fresh empty directory, so files one test copies or generates never
   * reach another.
   */
  @TempDir
  Path dir;

  /**
   * The class path surefire records for tests is preferred, with this JVM's own as the fallback.
   * Both the child JVMs and the compiler use it.
   */
  private static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));

  /**
   * Holds the exit code of the most recent child started by run.
   */
  private int rc;

  /** Runs a main class in a child JVM in dir; opts are JVM options, stdin a file in dir or null. Returns its output. */
  private String run(List<String> opts, String cp, String stdin, String main, String... args) throws Exception {
    // The java launcher of the running JDK is used, so each child runs on the same Java as the
    // test.
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
    cmd.addAll(opts);
    cmd.addAll(List.of("-cp", cp, main));
    cmd.addAll(List.of(args));
    // Merging stderr into stdout lets one read capture every message. It also keeps a child from
    // blocking on an error pipe nobody reads.
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
    if (stdin != null) pb.redirectInput(dir.resolve(stdin).toFile());
    Process p = pb.start();
    // All output is read before waitFor, because waiting first could stall a child whose output
    // pipe has filled.
    String out = new String(p.getInputStream().readAllBytes());
    rc = p.waitFor();
    return out;
  }

  private void copy(String name) throws Exception {
    Files.copy(Path.of("src/test/resources/dli", name), dir.resolve(name));
  }

  @Test
  void dbdgenPsbgenAndDfsrrc00RunTheExampleProgram() throws Exception {
    for (String f : new String[] { "PARTSDB.dbd", "PARTPSB.psb", "PARTS.java" }) copy(f);
    Files.createDirectories(dir.resolve("lib"));
    // datalib=lib makes the tools write and read their generated files under dir/lib, which is why
    // that directory is created first.
    List<String> lib = List.of("-Ddatalib=lib", "-DLOCK-RECORD=JDK14"); // record locks without a lock server
    // The DBD source goes in on standard input, and the PSB source does the same in the next run.
    String out = run(lib, CP, "PARTSDB.dbd", "com.welbenex.pgm.DBDGEN");
    assertEquals(0, rc, out);
    // The listing shows a 14-byte key starting at offset 0. The same 14 is read back from the DMB
    // below.
    assertTrue(out.contains("KEY: (0 START; 14 LENGTH)"), out);
    out = run(lib, CP, "PARTPSB.psb", "com.welbenex.pgm.PSBGEN");
    assertEquals(0, rc, out);

    DBD dbd = DBDGEN.ReadDMB(dir.resolve("lib/PARTSDB.DMB").toString());
    assertEquals("PART", dbd.getRootSeg().getName());
    assertEquals("STOCK", dbd.getChildSegs().get(0).getName());
    assertEquals(14, dbd.getSSAKeySize());
    assertTrue(dbd.getUniqueSSA());
    PSB psb = PSBGEN.ReadPSB(dir.resolve("lib/PARTPSB.PSB").toString());
    PCB pcb = psb.getPcb();
    assertEquals("PARTSDB", pcb.getDbdName());
    assertEquals(2, pcb.getSenSegs().size());                 // each SENSEG once
    assertEquals(1, pcb.getSenSegs().get(0).getSenFlds().size());
    assertNull(pcb.getSenSegs().get(1).getSenFlds());

    // PARTS.java is compiled into dir so the child's class path, CP plus dir, can load it. A
    // result of 0 means it compiled.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", CP, "-d", dir.toString(),
        dir.resolve("PARTS.java").toString()));
    // Here DLI, the program and the PSB go in one comma-separated argument. The second run passes
    // them as three separate arguments.
    out = run(lib, CP + File.pathSeparator + dir, null, "com.welbenex.pgm.DFSRRC00", "DLI,PARTS,PARTPSB");
    assertEquals(0, rc, out);
    // Each expected line shows the call, its two-character status in brackets (blank for success),
    // then the segment name and data, in order. The second insert of P0000001 gets II, GE marks
    // not-found and GB ends the final GN.
    String expected = String.join("\n", "ISRT [  ]  P0000001BOLT", "ISRT [  ]  P0000002NUT", "ISRT [II]  P0000001SCREW",
        "ISRT [  ]  L001000050", "ISRT [  ]  L002000075", "GU   [  ] PART P0000001BOLT", "GN   [  ] STOCK L001000050",
        "GNP  [  ] STOCK L002000075", "GNP  [GE] STOCK L002000075", "GU   [  ] STOCK L001000050",
        "GHU  [  ] PART P0000002NUT",
        "REPL [  ] PART P0000002HEX NUT", "GU   [  ] PART P0000002HEX NUT",
        "GU   [GE] PART P0000002HEX NUT", "GU   [GE] PART P0000002HEX NUT",
        "GHU  [  ] STOCK L002000075", "DLET [  ] STOCK L002000075", "GU   [  ] PART P0000001BOLT",
        "GN   [  ] STOCK L001000050", "GN   [  ] PART P0000002HEX NUT", "GN   [GB] PART P0000002HEX NUT");
    assertTrue(out.contains(expected), out);

    // The cluster keeps the segments: a second run finds every root there already.
    out = run(lib, CP + File.pathSeparator + dir, null, "com.welbenex.pgm.DFSRRC00", "DLI", "PARTS", "PARTPSB");
    // On the second run the BOLT insert already gets II, and the part data carries HEX NUT from
    // the first run's REPL.
    assertTrue(out.contains("ISRT [II]  P0000001BOLT"), out);
    assertTrue(out.contains("GN   [  ] PART P0000002HEX NUT"), out);
  }

  /** DLET of a qualified key that is not there deletes nothing. */
  @Test
  void dletOfAMissingKeyDeletesNothing() throws Exception {
    for (String f : new String[] { "PARTSDB.dbd", "PARTPSB.psb" }) copy(f);
    // The program's unqualified DLET is replaced by one qualified on part P0000000, which the
    // example data never inserts.
    Files.writeString(dir.resolve("PARTS.java"), Files.readString(Path.of("src/test/resources/dli/PARTS.java"))
        .replace("dli(\"DLET\", null);", "dli(\"DLET\", null, \"PART    (PARTNO  = P0000000)\");"));
    Files.createDirectories(dir.resolve("lib"));
    List<String> lib = List.of("-Ddatalib=lib", "-DLOCK-RECORD=JDK14");
    run(lib, CP, "PARTSDB.dbd", "com.welbenex.pgm.DBDGEN");
    run(lib, CP, "PARTPSB.psb", "com.welbenex.pgm.PSBGEN");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", CP, "-d", dir.toString(),
        dir.resolve("PARTS.java").toString()));
    String out = run(lib, CP + File.pathSeparator + dir, null, "com.welbenex.pgm.DFSRRC00", "DLI,PARTS,PARTPSB");
    // That DLET gets GE, and GN afterwards still reads the STOCK segment L002000075 that the
    // unchanged program deletes.
    assertTrue(out.contains(String.join("\n", "DLET [GE] STOCK L002000075", "GU   [  ] PART P0000001BOLT",
        "GN   [  ] STOCK L001000050", "GN   [  ] STOCK L002000075", "GN   [  ] PART P0000002HEX NUT")), out);
  }

  @Test
  void dfsrrc00EndsWith16WithoutItsPsb() throws Exception {
    // No files are copied into dir, so the data library holds no PSB named NOPSB.
    String out = run(List.of(), CP, null, "com.welbenex.pgm.DFSRRC00", "DLI,PARTS,NOPSB");
    assertEquals(16, rc, out);
    assertTrue(out.contains("HCI205E PSB NOPSB NOT FOUND IN DATA LIBRARY"), out);
  }

  /** Run by hand, without PRINT= or LISTING=, the generators write their files; DATASET=proto:name names the cluster. */
  @Test
  void generatorsRunStandalone() throws Exception {
    // The PRINT NOGEN statement is replaced by a comment line, so PSBGEN runs without any PRINT
    // statement.
    Files.writeString(dir.resolve("p.psb"), Files.readString(Path.of("src/test/resources/dli/PARTPSB.psb")).replace("         PRINT NOGEN", "* NO PRINT STATEMENT"));
    copy("PARTSDB.dbd");
    String out = run(List.of(), CP, null, "com.welbenex.eims.util.PSBGEN", "DIRECTORY=.", "p.psb");
    assertEquals(0, rc, out);
    assertTrue(Files.isRegularFile(dir.resolve("PARTPSB.PSB")), out);
    // DATASET=VDB:PARTS.KSDS names the cluster DBDGEN creates, and DIRECTORY=. puts its output in
    // dir, the child's working directory.
    out = run(List.of(), CP, null, "com.welbenex.eims.util.DBDGEN", "DATASET=VDB:PARTS.KSDS", "DIRECTORY=.", "PARTSDB.dbd");
    assertEquals(0, rc, out);
    assertTrue(Files.isRegularFile(dir.resolve("PARTS.KSDS")), out);
    // Reading the cluster's DCB back shows the VDB protocol and the 14-byte key that DBDGEN
    // recorded.
    DCB dcb = new DCB("PARTS.KSDS", dir.resolve("PARTS.KSDS").toString(), false);
    assertEquals("VDB:", dcb.getProtocol());
    assertEquals(14, dcb.getKeyLength()[0]);
  }

  @Test
  void clusterStatusCodes() throws Exception {
    // The cluster has one key of two bytes starting at offset 1, so in xBBone the key is BB.
    DCB dcb = new DCB();
    dcb.setDatasetNamePath(dir.resolve("KSDS").toString());
    dcb.setKeyOffset(new Integer[] { 1 });
    dcb.setKeyLength(new Integer[] { 2 });
    COBOLFile f = new COBOLFile(dcb);
    // With exceptions off, an open with false on a file that does not exist yet fails with status
    // 35 instead of throwing. The next open passes true and succeeds.
    VDB.ThrowExceptions(false);
    assertFalse(f.open(COBOLFile.Mode.INPUT_OUTPUT, false));
    assertEquals("35", f.getStatus());
    VDB.ThrowExceptions(true);
    assertTrue(f.open(COBOLFile.Mode.INPUT_OUTPUT, true));
    assertTrue(f.write("xBBone".getBytes()));
    assertTrue(f.write("xAAtwo".getBytes()));
    // yBBdup has the key BB, the same as xBBone, so the write is refused as a duplicate with
    // status 22.
    assertFalse(f.write("yBBdup".getBytes()));
    assertEquals("22", f.getStatus());
    // A delete with no record read first gives status 43.
    assertFalse(f.delete());
    assertEquals("43", f.getStatus());
    // In mode 0 the start fails with 23 because no key equals AB. Mode 1 positions at the first
    // key not less than AB, which is BB.
    assertFalse(f.start(0, "AB".getBytes()));
    assertEquals("23", f.getStatus());
    assertTrue(f.start(1, "AB".getBytes()));                  // not less than
    assertArrayEquals("xBBone".getBytes(), f.read());
    // No key is higher than BB, so read returns null and leaves status 10.
    assertNull(f.read());
    assertEquals("10", f.getStatus());
    // rewrite takes the key from the record. CC is absent, giving 23, while zBBnew replaces the
    // record whose key is BB.
    assertFalse(f.rewrite("xCCnew".getBytes()));
    assertEquals("23", f.getStatus());
    assertTrue(f.rewrite("zBBnew".getBytes()));
    f.close();
    // After reopening, reading starts at the lowest key, AA. Once that record is deleted, the next
    // read gives the rewritten BB record.
    f.open(COBOLFile.Mode.INPUT_OUTPUT);
    assertArrayEquals("xAAtwo".getBytes(), f.read());
    assertTrue(f.delete());
    assertArrayEquals("zBBnew".getBytes(), f.read());
  }

  @Test
  void ssaQualification() {
    // The segment name is padded to 8, followed by a parenthesised field name padded to 8, an
    // operator and the value.
    SSA q = new SSA(new Variable("PART    (PARTNO  = P0000001)"));
    assertEquals("PART", q.getSegName());
    assertArrayEquals("P0000001".getBytes(), q.getFieldValue("PARTNO"));
    assertNull(q.getFieldValue("DESC"));                      // a field it does not qualify
    // EQ is accepted as the operator where the first SSA has a space and =.
    assertArrayEquals("L1".getBytes(), new SSA(new Variable("STOCK   (LOC     EQL1)")).getFieldValue("LOC"));
    // A * after the 8-byte name starts command codes. An SSA with no parenthesis qualifies no
    // field.
    SSA u = new SSA(new Variable("STOCK   *D"));
    assertEquals("STOCK", u.getSegName());
    assertNull(u.getFieldValue("LOC"));
    assertTrue(u.hasCommand(SSA.CmdOp.D));
    assertFalse(u.hasCommand(SSA.CmdOp.P));
  }

  @Test
  void ssaQualificationAfterCommandCodesOrAnotherQualification() {
    // Qualification is still found after command codes, and after an & that joins a second
    // qualification, whose value is returned by its field name.
    assertArrayEquals("P0000001".getBytes(), new SSA(new Variable("PART    *D(PARTNO  = P0000001)")).getFieldValue("PARTNO"));
    assertArrayEquals("BOLT".getBytes(), new SSA(new Variable("PART    (PARTNO  = P0000001)&DESC    = BOLT)")).getFieldValue("DESC"));
  }
}
