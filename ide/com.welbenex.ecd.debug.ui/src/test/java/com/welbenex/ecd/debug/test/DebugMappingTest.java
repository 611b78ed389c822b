/*
 * Checks four things without a workspace: the SMAP line mapping between COBOL sources and
 * generated Java, both ways, on a file and on an inline table; the breakpoint marker updater as a
 * jface Document is edited; the condition parser on literal-only expressions; and how launch
 * options become VM arguments. The marker and the launch configuration are dynamic proxies over
 * plain maps.
 */
package com.welbenex.ecd.debug.test;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.Position;
import org.junit.jupiter.api.Test;

import com.welbenex.ecd.core.ExecutionOptions;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.internal.debug.core.utils.CobolParsers;
import com.welbenex.ecd.internal.debug.ui.CobolBreakpointMarkerUpdater;
import com.welbenex.ecd.internal.debug.ui.launcher.CobolLocalApplicationLauncherDelegate;

/** The SMAP line mapping of the README example, the breakpoint marker updater, the launch arguments. */
class DebugMappingTest {

	static final String SMAP = "src/test/resources/example/HELLO.smap";

	@Test
	void mapsCobolLinesToJavaLinesAndBack() throws Exception {
		String smap = new String(Files.readAllBytes(Paths.get(SMAP)));
		// An entry is an int array: [0] is the file id, [1] the first COBOL line, [3] the first
		// Java line and [4] the Java lines per COBOL line. The lower-case name still finds
		// HELLO.cbl.
		int[] e = CDIDebugModel.mapLine(smap, "hello.cbl", 10);
		// the breakpoint line the UI computes from the entry: [3] + (line - [1]) * [4]
		assertEquals(14, e[3] + (10 - e[1]) * e[4]);
		assertEquals(16, CDIDebugModel.mapLine(smap, "HELLO.cbl", 12)[3]);
		assertNull(CDIDebugModel.mapLine(smap, "HELLO.cbl", 8), "a paragraph name has no code");
		assertNull(CDIDebugModel.mapLine(smap, "OTHER.cbl", 10), "a line of another source");
		assertArrayEquals(new int[] { 1, 11, 3, 15, 1 }, CDIDebugModel.reverseMapLine(smap, 15));
		assertEquals(12, CDIDebugModel.reverseMapLine(smap, 16)[1]);
		assertNull(CDIDebugModel.reverseMapLine(smap, 12), "generated code of no COBOL line");
		assertEquals("cobol/HELLO.cbl", CDIDebugModel.parseFiles(smap).get(0)[2]);
	}

	@Test
	void repeatedLinesWithAnIncrementAndFileIdsCarriedOver() {
		String smap = "SMAP\nP.java\nCOBOL\n*S COBOL\n*F\n1 P.cbl\n2 C.cpy\n*L\n5#1,2:100,3\n7:110\n20#2:200\n21:201\n*E\n";
		int[] e = CDIDebugModel.mapLine(smap, "P.cbl", 6);
		assertEquals(103, e[3] + (6 - e[1]) * e[4], "three Java lines a COBOL line");
		assertEquals(6, CDIDebugModel.reverseMapLine(smap, 105)[1], "the second of three Java lines of COBOL line 6");
		assertEquals(7, CDIDebugModel.reverseMapLine(smap, 110)[1]);
		assertEquals(2, CDIDebugModel.reverseMapLine(smap, 201)[0], "the file id holds for the lines after it");
		assertEquals(201, CDIDebugModel.mapLine(smap, "C.cpy", 21)[3]);
	}

	/**
	 * Fake IMarker backed by the map: getAttribute returns the stored value or the given default,
	 * setAttribute stores, exists is true, and any other call returns null.
	 */
	static IMarker marker(Map<String, Object> attributes) {
		return (IMarker) Proxy.newProxyInstance(IMarker.class.getClassLoader(), new Class<?>[] { IMarker.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getAttribute":
				return attributes.getOrDefault((String) a[0], a.length > 1 ? a[1] : null);
			case "setAttribute":
				attributes.put((String) a[0], a[1]);
				return null;
			case "exists":
				return true;
			default:
				return null;
			}
		});
	}

	@Test
	void breakpointMarkersFollowTheirLineWhenTheDocumentIsEdited() throws Exception {
		Document doc = new Document(String.join("\n", Files.readAllLines(Paths.get("src/test/resources/example/HELLO.cbl"))));
		Map<String, Object> attributes = new HashMap<String, Object>(Map.of(IMarker.LINE_NUMBER, 10));
		Position pos = new Position(doc.getLineOffset(9), doc.getLineLength(9));
		// Once added to the document, the position is moved by the document on each replace.
		doc.addPosition(pos);
		// Two lines inserted above the breakpoint push it down two lines, to 12.
		doc.replace(doc.getLineOffset(8), 0, "000850* ONE\n000860* TWO\n");
		CobolBreakpointMarkerUpdater updater = new CobolBreakpointMarkerUpdater();
		assertTrue(updater.updateMarker(marker(attributes), doc, pos));
		assertEquals(12, attributes.get(IMarker.LINE_NUMBER));
		// Deleting the first three lines moves it from 12 back up to 9.
		doc.replace(0, doc.getLineOffset(3), "");
		assertTrue(updater.updateMarker(marker(attributes), doc, pos));
		assertEquals(9, attributes.get(IMarker.LINE_NUMBER));
		pos.delete();
		assertFalse(updater.updateMarker(marker(attributes), doc, pos), "a breakpoint whose line was deleted goes");
	}

	@Test
	void breakpointConditionsTakeAndBeforeOrAndKeepQuotedSpaces() {
		// literals only, so no program is asked
		assertTrue(CobolParsers.parseConditionalBreak(null, "1 = 2 AND 1 = 1 OR 2 = 2", null, null), "X AND Y OR Z is (X AND Y) OR Z");
		assertTrue(CobolParsers.parseConditionalBreak(null, "\"A B\" = \"A B\"", null, null), "a literal holding a space is one operand");
	}

	/**
	 * Fake configuration that answers getAttribute(name, default) from the map; every other call
	 * returns null.
	 */
	static ILaunchConfiguration config(Map<String, String> attributes) {
		return (ILaunchConfiguration) Proxy.newProxyInstance(ILaunchConfiguration.class.getClassLoader(), new Class<?>[] { ILaunchConfiguration.class },
				(p, m, a) -> m.getName().equals("getAttribute") ? attributes.getOrDefault((String) a[0], (String) a[1]) : null);
	}

	/**
	 * getArguments is private, so it is called by reflection with no project. [0] holds the VM
	 * arguments and [1] the program arguments.
	 */
	static String[][] arguments(Map<String, String> attributes) throws Exception {
		Method m = CobolLocalApplicationLauncherDelegate.class.getDeclaredMethod("getArguments", org.eclipse.core.resources.IProject.class,
				ILaunchConfiguration.class, boolean.class);
		m.setAccessible(true);
		return (String[][]) m.invoke(new CobolLocalApplicationLauncherDelegate(), null, config(attributes), false);
	}

	@Test
	void executionOptionsOfTheLaunchBecomeSystemProperties() throws Exception {
		ExecutionOptions o = ExecutionOptions.getDefault();
		Map<String, String> attributes = new HashMap<String, String>(Map.of(o.getAttributeName("runtime.properties"), "/etc/my run.properties",
				o.getAttributeName("vplus.forms.dir"), "", o.getAttributeName("vplus.trace"), "true"));
		String[][] args = arguments(attributes);
		// The empty forms-directory option adds nothing, and the value with spaces stays one
		// argument.
		assertArrayEquals(new String[] { "-Druntime.properties=/etc/my run.properties", "-Dvplus.trace=true" }, args[0]);
		assertEquals(0, args[1].length, "options give no program arguments");
		// With every option empty, no -D argument is produced.
		attributes.replaceAll((k, v) -> "");
		assertEquals(0, arguments(attributes)[0].length);
	}
}
