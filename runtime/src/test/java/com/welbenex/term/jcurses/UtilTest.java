/*
 * Checks that util.getenv takes values from jcurses.properties, which setup_env loads from
 * user.dir, and that a system property overrides them. Names found in neither come from the
 * process environment. Also checks that util.execute returns the exit code and copies the
 * program's output to System.out.
 */
package com.welbenex.term.jcurses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {
	@Test
	void environmentFromPropertiesFileThenProcess(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("jcurses.properties"), "# terminal\n  JC_TERM=vt220\nJC_EMPTY=\nno pair here\n");
		String old = System.getProperty("user.dir");
		// setup_env finds the file through user.dir, so user.dir is pointed at the temporary
		// directory and restored even if setup_env fails.
		System.setProperty("user.dir", dir.toString());
		try {
			util.setup_env();
		} finally {
			System.setProperty("user.dir", old);
		}
		assertEquals("vt220", util.getenv("JC_TERM"));
		assertEquals("", util.getenv("JC_EMPTY"));
		System.setProperty("JC_TERM", "xterm");
		try {
			assertEquals("xterm", util.getenv("JC_TERM"));
		} finally {
			System.clearProperty("JC_TERM");
		}
		assertEquals(System.getenv("PATH"), util.getenv("PATH"));
		assertNull(util.getenv("JC_NOT_SET_ANYWHERE"));
	}

	@Test
	void executeReturnsExitCodeAndCopiesOutput() {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// execute writes to System.out, so System.out is swapped for a buffer and restored in
		// finally.
		System.setOut(new PrintStream(buf, true));
		int rc;
		try {
			rc = util.execute("echo captured");
		} finally {
			System.setOut(old);
		}
		assertEquals(0, rc);
		assertEquals("captured\n", buf.toString());
		assertThrows(RuntimeException.class, () -> util.execute(new File("no-such-program").getAbsolutePath()));
	}
}
