/*
 * Drives one ISAM file through its whole life: build it with a unique prime key, write three
 * records, add a colour index that allows duplicates, read by each key, rewrite and delete the
 * current record, then reopen it read-only to check that those changes persisted before the files
 * are deleted.
 */
package com.welbenex.isam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ISAM API as user code calls it: build, write, read by two keys, rewrite, delete, reopen. */
class ISAMFileTest implements ISAMConstants {
	@TempDir
	Path dir;

	/**
	 * Builds a one-part character key over the record bytes start to start+length-1, so key(0, 4,
	 * ...) covers bytes 0 to 3.
	 */
	static ISAMKey key(int start, int length, int flags) {
		ISAMKey k = new ISAMKey();
		k.setParts(1);
		k.setStart(0, start);
		k.setLength(0, length);
		k.setType(0, CHARTYPE);
		k.setFlags(flags);
		return k;
	}

	static ISAMRecord rec(String s) {
		// Pads every record to 20 bytes, the record length the file is built with.
		return new ISAMRecord(String.format("%-20s", s).getBytes(StandardCharsets.ISO_8859_1));
	}

	static String text(ISAMRecord r) {
		return new String(r.getData(), StandardCharsets.ISO_8859_1).trim();
	}

	@Test
	void buildWriteReadByTwoKeys() throws IOException {
		ISAMFile f = new ISAMFile(dir.resolve("parts").toString(), 20);
		ISAMKey prime = key(0, 4, ISNODUPS), colour = key(4, 5, ISDUPS);
		f.build(prime, ISINOUT + ISAUTOLOCK);
		for (String s : new String[] { "P003red  bolt", "P001blue nut", "P002red  screw" })
			f.write(rec(s));
		IOException dup = assertThrows(IOException.class, () -> f.write(rec("P001grey washer")));
		assertEquals(EDUPL, f.getErrorNumber(), dup.getMessage());
		f.addIndex(colour);

		ISAMRecord r = rec("    red");
		f.start(colour, 0, r, ISEQUAL);
		f.read(r, ISNEXT); // duplicates in the order the index was built: by prime key
		assertEquals("P002red  screw", text(r));
		f.read(r, ISNEXT);
		assertEquals("P003red  bolt", text(r));
		// Changes P003 from red to blue, which is why, after reopening, the search from "bl" finds
		// P003 and ISLAST on the colour index lands on P002, the only red record left.
		f.rewriteCurrent(rec("P003blue bolt"));
		f.start(prime, 0, r, ISFIRST);
		f.read(r, ISNEXT);
		assertEquals("P001blue nut", text(r));
		// Removes P001, so the reopened file holds two records and an exact start on P001 fails
		// with ENOREC.
		f.delcurr();
		f.read(r = rec("P003"), ISEQUAL);
		assertEquals("P003blue bolt", text(r));
		f.close();

		assertTrue(f.exists() && f.getKeyFile().exists());
		f.open(ISINPUT);
		f.start(colour, 2, r = rec("    bl"), ISGTEQ);
		f.read(r, ISNEXT);
		assertEquals("P003blue bolt", text(r));
		f.read(r, ISLAST);
		assertEquals("P002red  screw", text(r));
		assertThrows(IOException.class, () -> f.start(prime, 0, rec("P001"), ISEQUAL));
		assertEquals(ENOREC, f.getErrorNumber());
		ISAMDictInfo info = new ISAMDictInfo();
		f.indexinfo(info, 0);
		assertEquals(2, info.getNKeys());
		assertEquals(2, info.getNRecords());
		f.close();
		assertTrue(f.delete());
		assertTrue(!f.exists());
	}
}
