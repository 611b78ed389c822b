/*
 * Drives each indexed-file implementation through the calls a translated program makes and checks
 * the COBOL-style status returned at each step. described gives every file the same layout:
 * 30-byte records, a unique prime key in bytes 0-5 and a duplicate-allowed alternate key in bytes
 * 6-11. rec pads text to that length and text trims it back. job and locks are shared scenarios
 * run once per implementation through a Supplier. main runs in a child JVM so that a record lock
 * can be checked from another process.
 */
package com.welbenex.ecs.exec.indexed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import com.welbenex.ChildJvm;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.ecs.exec.ACUIndexedFile;
import com.welbenex.ecs.exec.BTreeIndexedFile;
import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.SynkronixIndexedFile;

/** Each kind of indexed file as a program uses it: a prime key (0-5) and an alternate key with duplicates (6-11). */
class IndexedFileTest implements FileConstants {
	@TempDir
	Path dir;

	/**
	 * Key 0 covers offsets 0-5 and key 1 covers offsets 6-11. Only key 1 allows duplicates, which
	 * is why the load loop ends with status 02.
	 */
	static BTreeIndexedFile described(Supplier<BTreeIndexedFile> kind) {
		BTreeIndexedFile f = kind.get();
		f.describe(10, 30, new int[][] { { 0, 6 }, { 6, 6 } }, new boolean[] { false, true });
		return f;
	}

	static byte[] rec(String s) {
		// ISO-8859-1 maps each char to one byte, so the 30-character padded string is exactly one
		// 30-byte record.
		return String.format("%-30s", s).getBytes(StandardCharsets.ISO_8859_1);
	}

	static String text(byte[] r) {
		return new String(r, StandardCharsets.ISO_8859_1).trim();
	}

	/** Reads by each key, START/READ NEXT, REWRITE, DELETE, reopen; the status of each step. */
	void job(Supplier<BTreeIndexedFile> kind) {
		String name = dir.resolve("cust.dat").toString();
		BTreeIndexedFile f = described(kind);
		assertEquals(0, f.open(name, OPEN_OUTPUT));
		for (int i = 0; i < 300; i++)
			f.write(rec(String.format("C%05d%-6sdata %d", i, "N" + (i % 7), i)), 30);
		assertEquals("02", f.getStatus()); // a duplicate alternate key is kept
		// C00005 already exists, so the duplicate prime key is refused with 22.
		assertEquals(22, f.write(rec("C00005OTHER"), 30));
		f.close();

		assertEquals(0, f.open(name, OPEN_IO));
		byte[] r = rec("C00123");
		assertEquals(0, f.read(r, 0));
		assertEquals("C00123N4    data 123", text(r));
		// A read by key 1 looks only at bytes 6-11. The first N3 record in order is C00003 (3 mod
		// 7), and readNext stays on that key to reach C00010.
		r = rec("      N3");
		assertEquals(0, f.read(r, 1));
		assertEquals("C00003N3    data 3", text(r));
		assertEquals(0, f.readNext(r));
		assertEquals("C00010N3    data 10", text(r));
		// START NOT LESS at C00298 lets readNext return 298 and then 299, after which the next
		// readNext reports end of file with 10.
		assertEquals(0, f.start(rec("C00298"), 0, START_NOT_LESS));
		assertEquals(0, f.readNext(r));
		assertEquals("C00298N4    data 298", text(r));
		f.readNext(r);
		assertEquals(10, f.readNext(r));
		// No prime key is greater than C00299, so START fails with 23.
		assertEquals(23, f.start(rec("C00299"), 0, START_GREATER));
		// The rewrite keeps prime key C00003 but moves its alternate key from N3 to N9, which the
		// reopen below checks.
		assertEquals(0, f.rewrite(rec("C00003N9    moved"), 30));
		// The first DELETE removes C00004. Deleting or reading it again gives 23 because the key
		// is gone.
		assertEquals(0, f.delete(rec("C00004")));
		assertEquals(23, f.delete(rec("C00004")));
		assertEquals(23, f.read(rec("C00004"), 0));
		f.close();

		assertEquals(0, f.open(name, OPEN_INPUT));
		assertEquals(0, f.read(r = rec("      N9"), 1));
		assertEquals("C00003N9    moved", text(r));
		// Since C00003 has left N3, the first N3 record is now C00010.
		assertEquals(0, f.start(rec("      N3"), 1, START_EQUAL));
		f.readNext(r);
		assertEquals("C00010N3    data 10", text(r));
		int n = 0;
		// A blank key starts before the first record. Of the 300 records written, one was deleted,
		// leaving 299.
		for (f.start(rec(""), 0, START_NOT_LESS); f.readNext(r) == 0; n++)
			;
		assertEquals(299, n);
		// A WRITE on a file opened INPUT is refused with 48.
		assertEquals(48, f.write(rec("C99999"), 30));
		f.close();
	}

	/** A record read in I-O mode by one opener is refused to a second until released. */
	void locks(Supplier<BTreeIndexedFile> kind) {
		String name = dir.resolve("lock.dat").toString();
		BTreeIndexedFile a = described(kind), b = described(kind);
		a.open(name, OPEN_OUTPUT);
		a.write(rec("K00001A"), 30);
		a.write(rec("K00002A"), 30);
		assertEquals(61, b.open(name, OPEN_IO)); // an OUTPUT opener lets no one in
		a.close();
		a.open(name, OPEN_IO);
		assertEquals(0, b.open(name, OPEN_IO));
		assertEquals(0, a.read(rec("K00001"), 0));
		// In I-O mode, a's read holds K00001, so b gets 51 on both reading and rewriting it, while
		// K00002 stays readable.
		assertEquals(51, b.read(rec("K00001"), 0));
		assertEquals(51, b.rewrite(rec("K00001B"), 30));
		assertEquals(0, b.read(rec("K00002"), 0));
		// Once a releases its lock, b's rewrite of K00001 succeeds.
		a.unlock();
		assertEquals(0, b.rewrite(rec("K00001B"), 30));
		a.close();
		b.close();
	}

	@Test
	void synkronixFile() {
		job(SynkronixIndexedFile::new);
	}

	@Test
	void synkronixLocks() {
		locks(SynkronixIndexedFile::new);
	}

	@Test
	void acuFile() {
		job(ACUIndexedFile::new);
	}

	@Test
	void acuLocks() {
		locks(ACUIndexedFile::new);
	}

	/** In another process: OPEN OUTPUT, then OPEN I-O and READ of K00001; prints the statuses. */
	public static void main(String[] args) {
		BTreeIndexedFile f = described(SynkronixIndexedFile::new);
		// Prints the OPEN OUTPUT status and then the statuses of reading K00001 and K00002,
		// separated by spaces, for the parent to compare.
		System.out.print(f.open(args[0], OPEN_OUTPUT) + " ");
		f.open(args[0], OPEN_IO);
		System.out.print(f.read(rec("K00001"), 0) + " " + f.read(rec("K00002"), 0));
		f.close();
	}

	@Test
	void locksSeenByAnotherProcess() throws Exception {
		String name = dir.resolve("shared.dat").toString();
		BTreeIndexedFile a = described(SynkronixIndexedFile::new);
		a.open(name, OPEN_OUTPUT);
		a.write(rec("K00001A"), 30);
		a.write(rec("K00002A"), 30);
		a.close();
		a.open(name, OPEN_IO);
		a.read(rec("K00001"), 0);
		Files.writeString(dir.resolve("runtime.properties"), "LOCK-RECORD=JDK14\n"); // no lock server here
		// a stays open with K00001 read in I-O mode until the child has returned. The child
		// therefore sees 61 for OPEN OUTPUT, 51 for the held record and 0 for K00002.
		ChildJvm child = ChildJvm.run(dir.toFile(), IndexedFileTest.class.getName(), name);
		a.close();
		assertEquals("61 51 0", child.out, child.err);
	}
}
