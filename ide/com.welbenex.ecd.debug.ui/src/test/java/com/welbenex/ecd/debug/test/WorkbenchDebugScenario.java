/*
 * Drives a full debug session in a running workbench from a background thread. It creates and
 * builds the HELLO project from the example files, sets a line breakpoint through the plugin and
 * launches in debug mode. It then follows the suspensions, opens the COBOL context view and
 * evaluates breakpoint conditions on the stopped frame. UI steps go through syncExec on the
 * display thread, while waits are sleeps on the calling thread. Outcomes are stored as scenario.*
 * system properties, and the workbench is closed at the end whatever happened.
 */
package com.welbenex.ecd.debug.test;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.core.utils.CobolParsers;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

/**
 * What a user does with the README example in the workbench, run inside the workbench of
 * WorkbenchDebugTest: the project HELLO (cobol/, java/, build/ with the SMAP, the runtime's classes
 * on its build path), a breakpoint on COBOL line 10 from the ruler's action, a debug launch with
 * the COBOL launcher. It records what it saw in system properties.
 */
public class WorkbenchDebugScenario {

	/**
	 * Both paths come from system properties: the folder holding HELLO.cbl, HELLO.java and
	 * HELLO.smap, and the runtime classes added as a library on the build path.
	 */
	static String example = System.getProperty("example.dir"), runtime = System.getProperty("runtime.classes");

	static void put(String key, Object value) {
		// String.valueOf turns a null value into the text null.
		System.setProperty("scenario." + key, String.valueOf(value));
	}

	static void ui(Runnable r) {
		PlatformUI.getWorkbench().getDisplay().syncExec(r);
	}

	/**
	 * Creates the folder when it is missing and copies the example file of the same name into it.
	 */
	static IFile file(IProject p, String folder, String name) throws Exception {
		IFolder f = p.getFolder(folder);
		if (!f.exists())
			f.create(true, true, null);
		IFile file = f.getFile(name);
		file.create(new ByteArrayInputStream(Files.readAllBytes(Paths.get(example, name))), true, null);
		return file;
	}

	public static void run() {
		try {
			// Polls until the workbench runs and then until a window has an active page. The page
			// is read on the UI thread into a one-element array, which the lambda can write.
			while (!PlatformUI.isWorkbenchRunning())
				Thread.sleep(200);
			IWorkbenchPage[] page = { null };
			while (page[0] == null) {
				Thread.sleep(500);
				ui(() -> page[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null ? null
						: PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
			}
			IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("HELLO");
			// The description and class path are written to disk first, so create() and open()
			// take the Java and COBOL natures, the Java builder and the runtime library from them.
			Files.createDirectories(p.getWorkspace().getRoot().getLocation().append("HELLO").toFile().toPath());
			Files.writeString(p.getWorkspace().getRoot().getLocation().append("HELLO/.project").toFile().toPath(),
					"<projectDescription><name>HELLO</name><buildSpec><buildCommand><name>org.eclipse.jdt.core.javabuilder</name></buildCommand></buildSpec>"
							+ "<natures><nature>org.eclipse.jdt.core.javanature</nature><nature>com.welbenex.ecd.core.cobolnature</nature></natures></projectDescription>");
			Files.writeString(p.getWorkspace().getRoot().getLocation().append("HELLO/.classpath").toFile().toPath(),
					"<classpath><classpathentry kind=\"src\" path=\"java\"/><classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\"/>"
							+ "<classpathentry kind=\"lib\" path=\"" + runtime + "\"/><classpathentry kind=\"output\" path=\"bin\"/></classpath>");
			p.create(null);
			p.open(null);
			IFile cbl = file(p, "cobol", "HELLO.cbl");
			file(p, "java", "HELLO.java");
			file(p, "build", "HELLO.smap");
			p.build(IncrementalProjectBuilder.FULL_BUILD, null);
			// Records whether the Java build put the class into the bin output folder.
			put("built", p.getFile("bin/HELLO.class").exists());
			ui(() -> {
				try {
					IDE.openEditor(page[0], cbl);
					// The editor is opened before the breakpoint is added, both on the UI thread,
					// and any failure goes to the error property.
					put("breakpoint", CDIDebugUIPlugin.getDefault().addLineBreakpoint(cbl, 10));
				} catch (Exception e) {
					put("error", e);
				}
			});
			ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
					.getLaunchConfigurationType("com.welbenex.ecd.debug.ui.launcher.localCobolApplicationLauncher").newInstance(null, "HELLO");
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "HELLO");
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "HELLO.cbl");
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN, true); // as the COBOL Application shortcut sets it
			ui(() -> DebugUITools.launch(wc, "debug"));
			// the stop in main (COBOL line 9), then the breakpoint on line 10
			StringBuilder lines = new StringBuilder();
			CDIStackFrame frame = null;
			for (int i = 0; i < 120 && !lines.toString().endsWith("10 "); i++) {
				Thread.sleep(500);
				for (ILaunch l : DebugPlugin.getDefault().getLaunchManager().getLaunches())
					if (l.getDebugTarget() instanceof CDIDebugTarget)
						for (IThread t : l.getDebugTarget().getThreads())
							if (t.isSuspended() && ((CDIThread) t).getTopStackFrame() != null && ((CDIThread) t).getTopStackFrame().isCobolSource()) {
								frame = ((CDIThread) t).getTopStackFrame();
								lines.append(frame.getLineNumber()).append(' ');
								if (frame.getLineNumber() != 10)
									t.resume();
							}
			}
			put("lines", lines.toString().trim());
			// The pauses give the view time to appear and fill before its tree is read.
			Thread.sleep(3000);
			ui(() -> {
				try {
					page[0].showView("com.welbenex.ecd.debug.ui.views.CobolContextView");
				} catch (Exception e) {
					put("error", e);
				}
			});
			Thread.sleep(3000);
			StringBuilder items = new StringBuilder();
			ui(() -> {
				Tree tree = findTree(page[0].findView("com.welbenex.ecd.debug.ui.views.CobolContextView"));
				// Each row is written as its first column, an equals sign and its second column.
				// With no tree found, the property is empty.
				for (TreeItem ti : tree == null ? new TreeItem[0] : tree.getItems())
					items.append(ti.getText(0)).append('=').append(ti.getText(1)).append(';');
				put("editor", page[0].getActiveEditor() == null ? null : page[0].getActiveEditor().getEditorInput().getName());
			});
			put("context", items);
			// frame stays null if no COBOL suspension was seen, and then the conditions are
			// skipped.
			if (frame != null) {
				// breakpoint conditions on the stopped program (WS-NAME holds "WORLD")
				StringBuilder conditions = new StringBuilder();
				// With WS-NAME holding WORLD, the first four evaluate to true, false, true and
				// false. The last has an unclosed parenthesis.
				for (String c : new String[] { "WS-NAME = \"WORLD\"", "WS-NAME NOT = \"WORLD\"", "WS-NAME = \"X\" OR (WS-NAME = \"WORLD\" AND 2 > 1)",
						"WS-NAME = \"X\" AND 1 = 1", "(WS-NAME = \"X\" AND 2 > 1" }) {
					try {
						conditions.append(CobolParsers.parseConditionalBreak(frame.getCDIDebugTarget(), c, frame.getCobolThread().getJavaThread(),
								frame.getJavaStackFrame().getThis()));
					} catch (java.awt.HeadlessException e) {
						conditions.append("syntax");
					}
					conditions.append(' ');
				}
				put("conditions", conditions.toString().trim());
				// Terminating the debug target ends the launched program before the workbench
				// closes.
				frame.getDebugTarget().terminate();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			put("error", e);
		} finally {
			// Runs after success or failure, so a failed scenario still closes the workbench.
			ui(() -> PlatformUI.getWorkbench().close());
		}
	}

	/**
	 * Searches only when the view is the COBOL context view, and then looks through the whole
	 * shell of the view's site.
	 */
	static Tree findTree(Object view) {
		if (!(view instanceof com.welbenex.ecd.debug.ui.views.CobolContextView))
			return null;
		Tree[] found = { null };
		find(((org.eclipse.ui.part.ViewPart) view).getSite().getShell(), found);
		return found[0];
	}

	private static void find(org.eclipse.swt.widgets.Control c, Tree[] found) {
		// Matches a visible three-column tree whose third header starts with Picture. If several
		// match, the last one found depth-first wins.
		if (c instanceof Tree && c.isVisible() && ((Tree) c).getColumnCount() == 3 && ((Tree) c).getColumn(2).getText().startsWith("Picture"))
			found[0] = (Tree) c;
		if (c instanceof org.eclipse.swt.widgets.Composite)
			for (org.eclipse.swt.widgets.Control k : ((org.eclipse.swt.widgets.Composite) c).getChildren())
				find(k, found);
	}
}
