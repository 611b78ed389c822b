/*
 * Runs the batch server's web app in Jetty inside this JVM on a free loopback port and defines job
 * class A on it. It then packs this module's classes, plus a fragment holding EbpClientScenario,
 * into plug-in jars. It builds a configuration with Assemble.java and launches the workbench as a
 * separate process. The server URL and the result file path reach the scenario as system
 * properties, and each property it writes back is checked. The server is stopped whether or not
 * the checks pass.
 */
package com.welbenex.ecd.ui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;

/**
 * The batch server in Jetty on loopback (users file: bob=secret), and the IDE workbench started
 * as ide/workbench starts it (Assemble.java, the Equinox launcher) with this bundle and a fragment
 * that runs EbpClientScenario: the server list through the preference page, submit and scan through
 * the dynamic menus and their handlers, the JES server view, the tools command.
 */
class EbpClientWorkbenchTest {

	@Test
	void serversSubmitScanJobsAndToolInTheWorkbench() throws Exception {
		// Skipped rather than failed when there is no X display.
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		Path target = Paths.get("target").toAbsolutePath(), run = target.resolve("wb-run");
		// Clears the previous run so a stale result file or workspace is not read.
		deleteTree(run);
		Path home = Files.createDirectories(run.resolve("ebp"));
		Files.writeString(home.resolve("users.properties"), "bob=secret\n");
		// The web app runs in this JVM, so a system property set here is visible to it.
		System.setProperty("ebp.home", home.toString());
		// Port 0 lets the system pick a free port, which is read back from the connector below.
		Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		WebAppContext app = new WebAppContext("../../batch-server/src/main/webapp", "/");
		// Classes on the test's classpath take precedence over the web app's own.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		try {
			String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			// Defines job class A, so decks with CLASS=A are accepted while class B stays
			// undefined; the answer body is read and dropped.
			try (InputStream in = new URL(url + "/define?class=A&type=JCL&maxcputime=60").openStream()) {
				in.readAllBytes();
			}
			Path plugins = target.resolve("wb/plugins");
			// The UI bundle, built from the compiled classes and the module's own manifest.
			jar(plugins.resolve("com.welbenex.ecd.ui.jar"), Paths.get("META-INF/MANIFEST.MF"), target.resolve("classes"), null, null);
			Manifest fragment = new Manifest();
			Attributes a = fragment.getMainAttributes();
			a.putValue("Manifest-Version", "1.0");
			a.putValue("Bundle-ManifestVersion", "2");
			a.putValue("Bundle-SymbolicName", "com.welbenex.ecd.ui.tests;singleton:=true");
			a.putValue("Bundle-Version", "1.0.0");
			a.putValue("Fragment-Host", "com.welbenex.ecd.ui");
			// Holds only entries whose path starts with the scenario's class name, plus a
			// fragment.xml that registers it for org.eclipse.ui.startup.
			jar(plugins.resolve("com.welbenex.ecd.ui.tests.jar"), fragment, target.resolve("test-classes"), "com/welbenex/ecd/ui/views/EbpClientScenario",
					"<?xml version=\"1.0\"?>\n<fragment><extension point=\"org.eclipse.ui.startup\"><startup class=\""
					+ EbpClientScenario.class.getName() + "\"/></extension></fragment>\n");
			String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
			Path config = run.resolve("configuration");
			// Assemble.java runs as a single-file program and has to exit with 0.
			assertEquals(0, new ProcessBuilder(java, "../workbench/Assemble.java", plugins.toString(), config.toString(), "org.eclipse.ui.ide.workbench")
					.inheritIO().start().waitFor());
			Path launcher;
			try (Stream<Path> s = Files.list(plugins)) {
				// The launcher jar is found by its name prefix; get() throws when there is none.
				launcher = s.filter(p -> p.getFileName().toString().startsWith("org.eclipse.equinox.launcher-")).findFirst().get();
			}
			Path result = run.resolve("result.properties");
			// Output and errors go to workbench.log. The run directory is also the working
			// directory, where the tools command's sysinfo.txt is looked for.
			Process wb = new ProcessBuilder(java, "-Xmx1g", "-Debp.url=" + url, "-Debp.result=" + result, "-jar", launcher.toString(),
					"-configuration", config.toUri().toString(), "-data", run.resolve("workspace").toString(),
					"-application", "org.eclipse.ui.ide.workbench", "-nosplash", "-consoleLog")
					.directory(run.toFile()).redirectErrorStream(true).redirectOutput(run.resolve("workbench.log").toFile()).start();
			// After five minutes the workbench is killed; if it wrote no result file, the read
			// below fails the test.
			if (!wb.waitFor(5, TimeUnit.MINUTES)) wb.destroyForcibly();
			Properties r = new Properties();
			try (InputStream in = new FileInputStream(result.toFile())) {
				r.load(in);
			}
			String other = url.replace("127.0.0.1", "localhost");
			// The failure trace, if any, doubles as the message.
			assertNull(r.getProperty("failure"), r.getProperty("failure"));
			// the store holds what the page's Add and Delete wrote
			List<String> stored = List.of(r.getProperty("prefs.store").split(", "));
			assertEquals(2, stored.size(), r.getProperty("prefs.store"));
			assertTrue(stored.contains(url + "=GOOD: 6000: bob: secret") && stored.contains(other + "=BAD: 6000: bob: wrong"), stored.toString());
			assertTrue(r.getProperty("submit.console").contains("JOB00001 PAYROLL submitted\n"), r.getProperty("submit.console"));
			// Eight space-separated cells, the last a timestamp, followed by a newline.
			assertTrue(r.getProperty("view.jobs").matches("JOB00001 PAYROLL JOB A INPUT - bob \\d{4}-\\d\\d-\\d\\dT[0-9:.]+\n"), r.getProperty("view.jobs"));
			assertEquals("GOOD " + url, r.getProperty("view.server"));
			assertTrue(r.getProperty("scan.console").contains("JOB PAYROLL: 3 statements scanned, RC=0\n"), r.getProperty("scan.console"));
			// the error line of the answer as the error dialog's text; a wrong password as the 401 message
			String[] dialogs = r.getProperty("dialogs").split("\n--\n");
			assertEquals(2, dialogs.length, r.getProperty("dialogs"));
			assertTrue(dialogs[0].startsWith("JCL Submit Error\n") && dialogs[0].contains("\nline 1: error: job class B is not defined\n"), dialogs[0]);
			assertTrue(dialogs[1].startsWith("JCL Submit\n") && dialogs[1].contains("\nYour User id or Password is not correct"), dialogs[1]);
			assertTrue(r.getProperty("picked.view").startsWith("JES Server [BAD]"), r.getProperty("picked.view"));
			assertEquals("JOB00002 BILLING submitted\n", r.getProperty("second.submit"));
			// Two rows, and the last one is the BILLING job.
			assertEquals("2 BILLING", r.getProperty("refreshed.jobs"));
			// no system browser here: the embedded browser's window, or the message that names what is missing
			assertTrue(r.getProperty("help").matches("(?s)EBP Server Help|EBP Help\n.*A supported native browser must be installed.*|"), r.getProperty("help"));
			assertTrue(r.getProperty("tool.output").startsWith("Linux "), r.getProperty("tool.output"));
		} finally {
			server.stop();
		}
	}

	/** A jar of the classes under dir (those starting with prefix, else all) with the manifest and a fragment.xml. */
	static void jar(Path out, Object manifest, Path dir, String prefix, String fragmentXml) throws IOException {
		// manifest is either a Manifest or a Path to read one from.
		Manifest mf = manifest instanceof Manifest ? (Manifest) manifest : new Manifest(Files.newInputStream((Path) manifest));
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(out), mf); Stream<Path> files = Files.walk(dir)) {
			// Adapts the stream to a for loop so that an IOException from Files.copy can
			// propagate.
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String name = dir.relativize(f).toString().replace(File.separatorChar, '/');
				// A manifest file among the classes is skipped, since JarOutputStream writes the
				// given one itself.
				if (name.equals("META-INF/MANIFEST.MF") || prefix != null && !name.startsWith(prefix)) continue;
				jar.putNextEntry(new JarEntry(name));
				Files.copy(f, jar);
			}
			if (fragmentXml != null) {
				jar.putNextEntry(new JarEntry("fragment.xml"));
				jar.write(fragmentXml.getBytes("UTF-8"));
			}
		}
	}

	static void deleteTree(Path dir) throws IOException {
		// Walks in reverse order so files are removed before their directories; a failed delete is
		// ignored.
		if (!Files.exists(dir)) return;
		try (Stream<Path> s = Files.walk(dir)) {
			s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
