package com.welbenex.ecd.ui.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Two commands in one shell: each echoed (sh -v) with its output, the environment from system properties. */
class ProcessTaskTest {

	@Test
	void runsTwoCommandsInOneShell() {
		// The system property reaches the shell as the COPYLIB environment variable.
		System.setProperty("COPYLIB", "/tmp/copylib");
		// Each command is echoed in parentheses before its output, and a closing --EOF-- echo
		// follows. The second command's exit 3 still leaves that closing echo in the lines.
		List<String> lines = new ProcessTask(List.of("echo first", "cd / && echo $COPYLIB; exit 3")).call();
		assertEquals(List.of("(echo first)", "first", "(cd / && echo $COPYLIB; exit 3)", "/tmp/copylib",
				"(echo --EOF--) || echo --EOF--", "--EOF--"), lines);
	}
}
