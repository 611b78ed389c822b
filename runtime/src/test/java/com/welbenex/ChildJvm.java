/*
 * run starts the main class with this JVM's java executable and class path, in the given
 * directory, with stdout and stderr sent to temporary files. It waits up to 120 seconds and
 * returns the exit code and both texts read as UTF-8. A child still running at that point is
 * killed, and an IllegalStateException is thrown.
 */
package com.welbenex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a program's main class in a child JVM, as its users start it, and keeps what it printed. */
public final class ChildJvm {
	public final int exitCode;
	public final String out;
	public final String err;

	private ChildJvm(int exitCode, String out, String err) {
		this.exitCode = exitCode;
		this.out = out;
		this.err = err;
	}

	public static ChildJvm run(File dir, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass);
		cmd.addAll(List.of(args));
		// Files rather than pipes, so a child that prints a lot cannot block on a full pipe while
		// the parent only waits.
		File out = File.createTempFile("out", ".txt");
		File err = File.createTempFile("err", ".txt");
		Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).redirectError(err).start();
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IllegalStateException(mainClass + " did not end");
		}
		return new ChildJvm(p.exitValue(), Files.readString(out.toPath(), StandardCharsets.UTF_8),
				Files.readString(err.toPath(), StandardCharsets.UTF_8));
	}
}
