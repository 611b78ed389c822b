/*
 * Runs IEFBR14 in a child JVM and checks that its argument tokens set the exit code and the text
 * written to standard output and standard error.
 */
package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ChildJvm;
import java.io.File;
import org.junit.jupiter.api.Test;

class IEFBR14Test {
	@Test
	void tokensGiveOutputAndExitCode() throws Exception {
		// Here + stands for a blank, and the later RC=x leaves the exit code at 4.
		ChildJvm r = ChildJvm.run(new File("."), "com.welbenex.pgm.IEFBR14", "RC=4 SYSOUT=step+done", "SYSERR=warn", "RC=x");
		assertEquals(4, r.exitCode);
		assertEquals("step done", r.out.trim());
		assertEquals("warn", r.err.trim());
	}

	@Test
	void noTokensEndWithZero() throws Exception {
		assertEquals(0, ChildJvm.run(new File("."), "com.welbenex.pgm.IEFBR14").exitCode);
	}
}
