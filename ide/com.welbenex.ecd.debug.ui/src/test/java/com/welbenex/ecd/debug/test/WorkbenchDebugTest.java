/*
 * Starts an Eclipse framework inside the test JVM from the assembled workbench's config.ini, with
 * this worktree's four own bundles swapped in as project directories, and runs the IDE workbench
 * application on the test thread. A second thread waits until the workbench is running. It loads
 * the scenario class through the debug UI bundle on the display thread and then invokes the
 * class's static run method. Results come back only as system properties, and the assertions read
 * them after the framework has shut down. A scenario failure stores its text in scenario.error and
 * stops the system bundle, so the blocking run call returns.
 */
package com.welbenex.ecd.debug.test;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * A debug launch of the README example in the workbench that ide/workbench/run.sh assembles (its
 * config.ini, this worktree's bundles as directories), started in this JVM; runs where that
 * workbench was assembled and there is a display (xvfb-run). WorkbenchDebugScenario does the steps.
 */
class WorkbenchDebugTest {

	@Test
	void debugLaunchStopsAtTheCobolBreakpointWithTheContextViewAndEvaluatesConditions() throws Throwable {
		File config = new File("../workbench/target/configuration/config.ini"), runtime = new File("../../runtime/target/classes");
		// Both paths are relative to the module directory the test runs in. Without config.ini,
		// the runtime classes or a DISPLAY variable, the test is skipped rather than failed.
		assumeTrue(config.isFile() && runtime.isDirectory() && System.getenv("DISPLAY") != null, "no assembled workbench or display");
		Properties ini = new Properties();
		try (FileInputStream in = new FileInputStream(config)) {
			ini.load(in);
		}
		StringBuilder bundles = new StringBuilder();
		// Each osgi.bundles entry is kept as written, except one whose path contains "/<own>-" for
		// one of the four own bundles. Such an entry becomes a reference:file: URL to the sibling
		// project directory, so the code under test replaces what the assembly listed.
		for (String b : ini.getProperty("osgi.bundles").split(",")) {
			for (String own : new String[] { "com.welbenex.ecd.core", "com.welbenex.ecd.debug.core", "com.welbenex.ecd.ui", "com.welbenex.ecd.debug.ui" })
				if (b.contains("/" + own + "-"))
					b = "reference:file:" + new File("../" + own).getCanonicalPath();
			// Entries are comma-joined, and a separator is written only once the builder already
			// holds an entry.
			bundles.append(bundles.length() > 0 ? "," : "").append(b);
		}
		// The instance and configuration areas sit in a fresh temp directory, so every run starts
		// with an empty workspace and an empty framework cache.
		File area = Files.createTempDirectory("ecd-wb").toFile();
		Map<String, String> p = new HashMap<String, String>();
		p.put("osgi.bundles", bundles.toString());
		p.put("osgi.bundles.defaultStartLevel", "4");
		p.put("osgi.instance.area", new File(area, "ws").toURI().toString());
		p.put("osgi.configuration.area", new File(area, "config").toURI().toString());
		// This makes the directory bundles take their classes from target/classes and
		// target/test-classes, where the projects keep compiled code and test code.
		p.put("osgi.dev", "target/classes,target/test-classes");
		p.put("osgi.parentClassloader", "app");
		// With osgi.parentClassloader set to app, boot delegation gives every bundle the JUnit
		// classes of the application loader. Assertion errors raised inside the framework are then
		// the same types this test uses.
		p.put("org.osgi.framework.bootdelegation", "org.junit.*,org.opentest4j.*,org.apiguardian.*");
		// With ignoreApp false, EclipseStarter.run starts this application. With noShutdown false,
		// the framework stops when the application returns.
		p.put("eclipse.application", "org.eclipse.ui.ide.workbench");
		p.put("eclipse.ignoreApp", "false");
		p.put("osgi.noShutdown", "false");
		System.setProperty("java.awt.headless", "true"); // CobolParsers reports a syntax error in a Swing dialog
		// These paths are handed on as system properties, which code inside the framework sees as
		// well.
		System.setProperty("example.dir", new File("src/test/resources/example").getAbsolutePath());
		System.setProperty("runtime.classes", runtime.getCanonicalPath());
		EclipseStarter.setInitialProperties(p);
		// Starts the framework without running the application yet; the scenario thread uses the
		// returned context.
		BundleContext context = EclipseStarter.startup(new String[] { "-nosplash" }, null);
		Thread scenario = new Thread(() -> {
			try {
				// If no installed bundle has this symbolic name, nothing runs and no error is
				// recorded, so the result assertions below fail instead.
				for (Bundle b : context.getBundles())
					if (b.getSymbolicName().equals("com.welbenex.ecd.debug.ui")) {
						// the plug-in starts on the workbench's display thread, as when a view or the ruler starts it
						Class<?> display = b.loadClass("org.eclipse.swt.widgets.Display"), ui = b.loadClass("org.eclipse.ui.PlatformUI");
						// The SWT and workbench classes are taken from the bundle's class loader
						// and called by reflection. This polls every 200 ms, with no upper limit,
						// until the workbench reports that it is running.
						while (!(Boolean) ui.getMethod("isWorkbenchRunning").invoke(null))
							Thread.sleep(200);
						Object workbench = ui.getMethod("getWorkbench").invoke(null);
						Object d = b.loadClass("org.eclipse.ui.IWorkbench").getMethod("getDisplay").invoke(workbench);
						// A one-element array carries the loaded class out of the lambda, which
						// can only capture effectively final locals.
						Class<?>[] scenarioClass = { null };
						display.getMethod("syncExec", Runnable.class).invoke(d, (Runnable) () -> {
							try {
								scenarioClass[0] = b.loadClass(WorkbenchDebugScenario.class.getName());
							} catch (ClassNotFoundException e) {
								throw new RuntimeException(e);
							}
						});
						// run is invoked on this scenario thread, not on the display thread, so
						// the display thread keeps dispatching events while the scenario waits on
						// it.
						scenarioClass[0].getMethod("run").invoke(null);
					}
			} catch (Throwable e) {
				e.printStackTrace();
				// Only the text of the failure crosses back, as a system property; the stack goes
				// to standard error.
				System.setProperty("scenario.error", e.toString());
				try {
					// Stopping bundle 0, the system bundle, shuts the framework down so that
					// EclipseStarter.run below returns.
					context.getBundle(0).stop();
				} catch (Exception stop) {
					// the framework is stopping already
				}
			}
		});
		scenario.start();
		// Blocks the test thread until the workbench application returns.
		EclipseStarter.run(null);
		// Gives the scenario thread at most 60 s more before the framework is shut down.
		scenario.join(60000);
		EclipseStarter.shutdown();
		assertNull(System.getProperty("scenario.error"));
		assertEquals("true", System.getProperty("scenario.built"), "JDT built the example");
		assertEquals("true", System.getProperty("scenario.breakpoint"), "the ruler action set the breakpoint");
		assertEquals("9 10", System.getProperty("scenario.lines"), "stopped in main at COBOL line 9, then at the breakpoint on line 10");
		assertEquals("HELLO.cbl", System.getProperty("scenario.editor"), "the COBOL source is shown");
		assertTrue(System.getProperty("scenario.context").toUpperCase().contains("WS_COUNT="), System.getProperty("scenario.context"));
		// comparisons, NOT, OR of a bracketed AND, AND; an unbalanced bracket is a syntax error (its dialog)
		assertEquals("true false true false syntax", System.getProperty("scenario.conditions"));
	}
}
