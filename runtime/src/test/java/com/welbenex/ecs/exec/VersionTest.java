/*
 * Runs the Version main class in a child JVM and checks that it exits with status zero and that
 * its trimmed output ends with the expected version tag.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ChildJvm;
import java.io.File;
import org.junit.jupiter.api.Test;

class VersionTest {
	@Test
	void printsTheVersionLine() throws Exception {
		ChildJvm r = ChildJvm.run(new File("."), "com.welbenex.ecs.exec.Version", "ignored");
		assertEquals(0, r.exitCode);
		assertTrue(r.out.trim().endsWith(" V17.8.24"), r.out);
	}
}
