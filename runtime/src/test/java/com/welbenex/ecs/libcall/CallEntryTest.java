/*
 * Calls runtime library routines through Context.call the way translated programs reach them, and
 * checks their results, their effects on parameters and RETURN-CODE. Items are declared over
 * shared Memory at explicit offsets, so a group and its subordinate fields overlay the same bytes.
 * x builds alphanumeric items, bin builds signed binary items, and call passes every item by
 * reference. The tests cover dispatch and instance reuse, memory calls, OS info, file name
 * joining, SQL message formatting, Java method invocation, and a README example run in a child
 * JVM.
 */
package com.welbenex.ecs.libcall;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ChildJvm;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.BinaryRev;
import com.welbenex.ecs.exec.CobolException;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.Display;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.OO;
import com.welbenex.ecs.exec.SpaceClearedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.Version;
import com.welbenex.ecs.exec.parameterList;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Library calls reached as a translated program reaches them: through Context.call. */
class CallEntryTest {
	/**
	 * One Context per test instance holds the return code and the loaded call targets that the
	 * assertions read.
	 */
	final Context ctx = new Context();

	Object call(String name, Object... items) {
		boolean[] byRef = new boolean[items.length];
		java.util.Arrays.fill(byRef, true);
		// Every item goes by reference, and the last argument is null, so no GIVING item is
		// passed.
		return ctx.call(name, "TEST", 1, null, new parameterList(items, byRef), null);
	}

	static Variable x(Memory m, int at, int len, Object value) {
		return new Variable().declare(m, at, len, "X" + at, null, null, null, null, value, 0);
	}

	/**
	 * Declares a SIGNED binary item named B plus its offset, optionally under a parent group.
	 */
	static Variable bin(Memory m, int at, int len, Variable parent, Object value) {
		return new Binary().declare(m, at, len, "B" + at, null, null, null, parent, value, Variable.SIGNED);
	}

	@Test
	void dispatchesByInterfaceAndSetsReturnCode() {
		Memory m = new Memory(40);
		Variable date = bin(m, 0, 4, null, (124 << 9) | 5);
		Variable clock = bin(m, 4, 4, null, 13 << 24 | 7 << 16);
		Variable text = x(m, 8, 30, null);
		Object r = ctx.call("fmtdate", "TEST", 1, null,
				new parameterList(new Object[] {date, clock, text}, new boolean[] {true, true, true}), text);
		assertEquals("FRI, JAN  5, 2024,  1:07 PM", r); // ICallTarget, lower-case name, GIVING
		assertEquals("FRI, JAN  5, 2024,  1:07 PM", text.toString().trim());

		Variable n = bin(m, 0, 4, null, null);
		// ENVPROBE counts its calls in n, so two calls leave 2.
		call("ENVPROBE", n);
		call("ENVPROBE", n); // the same instance until CANCEL
		assertEquals(2, n.toInt());
		assertEquals("conn", ctx.getProgramEnvironment().getJMSConnection(null));
		ctx.cancel("ENVPROBE");
		// The table maps the called name PROBE to ENVPROBE. Because CANCEL dropped the old
		// instance, the count restarts at 1.
		ctx.call("PROBE", "TEST", 1, new String[][] {{"PROBE", "ENVPROBE"}}, new parameterList(new Object[] {n}, null), null);
		assertEquals(1, n.toInt());

		assertEquals(1, ((Variable) call("CBL_JOIN_FILENAME")).toInt()); // too few parameters
		assertEquals(1, ctx.getReturnCode().toInt());
		// An unknown name throws instead of setting a return code.
		assertThrows(CobolException.class, () -> call("NO_SUCH_CALL"));
	}

	@Test
	void allocatesPutsGetsAndFreesMemory() {
		Memory m = new SpaceClearedMemory(20);
		DataPointer p = new DataPointer();
		// CBL_ALLOC_MEM points p at 16 newly allocated bytes.
		assertEquals(0, call("CBL_ALLOC_MEM", p, bin(m, 0, 4, null, 16), bin(m, 4, 4, null, 0)));
		Variable based = x(new Memory(0), 0, 16, null); // LINKAGE item, SET ADDRESS OF based TO p
		based.setAddress(p);
		based.move("allocated");
		// move pads the nine characters to the item's 16 bytes with spaces, writing straight into
		// the allocated memory.
		assertEquals("allocated       ", new String(p.getTarget().memory, StandardCharsets.ISO_8859_1));
		assertEquals(0, call("CBL_FREE_MEM", based));
		// After CBL_FREE_MEM the item is left on empty memory.
		assertEquals(0, based.getMemory().memory.length);

		Variable buf = x(m, 8, 6, null);
		// M.ALLOC returns the size, 6, and gives buf its own memory.
		assertEquals(6, call("M.ALLOC", bin(m, 0, 4, null, 6), buf));
		Variable src = x(m, 14, 6, "abcdef");
		// Offsets are 0-based: 3 bytes of src go to position 2 of buf, giving bytes 2 to 4 as abc.
		assertEquals(0, call("M.PUT", src, buf, bin(m, 0, 4, null, 3), bin(m, 4, 4, null, 2)));
		assertEquals("\0\0abc\0", buf.toString()); // allocated as binary zeros
		Variable back = x(m, 14, 6, null);
		assertEquals(0, call("M.GET", back, buf, bin(m, 0, 4, null, 4), bin(m, 4, 4, null, 1)));
		// 4 bytes from position 1 of buf (NUL,a,b,c) overwrite the front of back, which overlays
		// src, so ef remains from abcdef.
		assertEquals("\0abcef", back.toString());
		// With only one item, M.PUT returns 1.
		assertEquals(1, call("M.PUT", src));
		assertEquals(0, call("M.FREE", buf));
		// After M.FREE, buf still reports length 6 but its memory is empty.
		assertEquals(0, buf.length() - 6 + buf.getMemory().memory.length);
	}

	@Test
	void osInfoFillsTheBlockAndShiftsProductFieldsForReversedBinary() {
		Memory m = new Memory(56);
		Variable plain = x(m, 0, 28, null);
		// The result's integer value is 0. The 28-byte block gets flags at byte 2, 9 at byte 19,
		// and the runtime major version at byte 21.
		assertEquals(0, ((Variable) call("CBL_GET_OS_INFO", plain)).toInt());
		byte[] b = plain.getBytes();
		assertEquals(0x80, b[2] & 0xff); // not Windows, not Mac
		assertEquals(9, b[19]);
		assertEquals(Version.getMajor() & 0xff, b[21] & 0xff);

		Variable rev = x(m, 28, 28, null);
		// PRODUCT is a reversed binary over bytes 18-19 of the second block. The call writes the
		// value in that byte order, so it reads back as 9.
		Variable product = new BinaryRev().declare(m, 46, 2, "PRODUCT", 4, null, null, rev, null, 0);
		call("CBL_GET_OS_INFO", rev);
		assertEquals(9, product.toInt());
	}

	@Test
	void joinFilenameKeepsEveryByteOfItsBinaryFields() {
		Memory m = new Memory(600);
		Variable sj = x(m, 0, 24, null);
		for (int i = 0; i < 3; i++) {
			// The 24-byte block holds pairs of 2-byte binaries at offsets 4/6, 8/10 and 12/14, set
			// to 1 and 200, followed by TOTAL at 16.
			bin(m, 4 + 4 * i, 2, sj, 1);
			bin(m, 6 + 4 * i, 2, sj, 200);
		}
		Variable total = new Binary().declare(m, 16, 2, "TOTAL", 4, null, null, sj, null, 0);
		String dir = "/" + "d".repeat(150);
		Variable out = x(m, 24, 200, null);
		// A 151-character directory plus /name.txt gives 160 characters, which fit the 200-byte
		// destination.
		assertEquals(0, ((Variable) call("CBL_JOIN_FILENAME", sj, out, x(m, 224, 200, dir), x(m, 424, 10, "name"),
				x(m, 434, 10, ".txt"))).toInt());
		assertEquals(dir + "/name.txt", out.toString().trim());
		assertEquals(160, total.toInt()); // 0x00A0: its low byte survives
		assertEquals(1, ((Variable) call("CBL_JOIN_FILENAME", sj, x(m, 24, 100, null), x(m, 224, 200, dir),
				x(m, 424, 10, "name"), x(m, 434, 10, ".txt"))).toInt()); // longer than the destination
	}

	/** 01 SQLCA: SQLCODE S9(9) COMP, SQLERRM (SQLERRML S9(4) COMP, SQLERRMC X(70)). */
	static Variable sqlca(Memory m, String text) {
		// SQLCODE starts at -204, SQLERRML at the length of the text, and SQLERRMC holds the text.
		Variable sqlca = new Variable().declare(m, 0, 78, "SQLCA", null, null, null, null, null, 0);
		new Binary().declare(m, 0, 4, "SQLCODE", 9, null, null, sqlca, -204, Variable.SIGNED);
		Variable errm = new Variable().declare(m, 4, 74, "SQLERRM", null, null, null, sqlca, null, 0);
		bin(m, 4, 2, errm, text.length());
		new Variable().declare(m, 6, 70, "SQLERRMC", null, null, null, errm, text, 0);
		return sqlca;
	}

	@Test
	void dsntiarWrapsTheMessageIntoTheLinesOfTheErrorArea() {
		Memory m = new SpaceClearedMemory(200);
		Variable sqlca = sqlca(m, "TABLE WELBENEX.ORDERS IS AN UNDEFINED NAME");
		// ERROR-MESSAGE is a 2-byte length at 80 followed by three 20-byte lines from 82.
		Variable area = new Variable().declare(m, 80, 62, "ERROR-MESSAGE", null, null, null, null, null, 0);
		Variable len = bin(m, 80, 2, area, 0);
		Variable lines = new Variable().declare(m, 82, 20, "ERROR-TEXT", null, null, 3, area, null, 0);
		ctx.getReturnCode().setToValue(8);
		// Lines are 20 columns and words stay whole, so the 21-character TABLE WELBENEX.ORDERS
		// splits after TABLE. RETURN-CODE goes from 8 to 0, and the length reports 3*20 = 60.
		call("DSNTIAR", sqlca, area, bin(m, 150, 4, null, 20));
		assertEquals(0, ctx.getReturnCode().toInt());
		assertEquals("TABLE", lines.subscript(1).toString().trim());
		assertEquals("WELBENEX.ORDERS IS", lines.subscript(2).toString().trim());
		assertEquals("AN UNDEFINED NAME", lines.subscript(3).toString().trim());
		assertEquals(60, len.toInt());

		Variable one = new Variable().declare(m, 160, 40, "MSG", null, null, null, null, null, 0);
		Variable oneLen = bin(m, 160, 2, one, 0);
		Variable oneText = new Variable().declare(m, 162, 38, "MSG-TEXT", null, null, null, one, null, 0);
		call("DSNTIAR", sqlca, one); // the line length is missing: nothing is written
		assertEquals(0, oneLen.toInt());
		call("DSNTIAR", sqlca, one, bin(m, 150, 4, null, 38));
		// A single 38-byte line takes the first 38 characters of the text, cut mid-phrase, and
		// nothing is wrapped past it.
		assertEquals("TABLE WELBENEX.ORDERS IS AN UNDEFINED ", oneText.toString());
		assertEquals(70, oneLen.toInt()); // the length of SQLERRMC
	}

	@Test
	void invokeConvertsCobolItemsToJavaArguments() throws Throwable {
		Memory m = new Memory(12);
		// Display numerics holding 2 and 5 become int arguments, so substring(2, 5) returns llo.
		Variable from = new Display().declare(m, 0, 2, "FROM", 2, 0, null, null, 2, 0);
		Variable to = new Display().declare(m, 2, 2, "TO", 2, 0, null, null, 5, 0);
		assertEquals("llo", OO.invoke("hello world", "substring", new Object[] {from, to}));
		assertEquals("hello world", OO.invoke("hello ", "concat", new Object[] {x(m, 4, 5, "world")}));
		// An alphanumeric Variable is converted to the String parameter parseInt takes.
		assertEquals(7, OO.invokeObject(Integer.class, "parseInt", new Object[] {new Variable("7")}));
		// The digit string is converted to the Date parameter of before, and the boolean result
		// comes back as the text true.
		assertEquals("true", OO.invoke(new java.util.Date(0), "before", new Object[] {new Variable("20240105")}));
	}

	@Test
	void readmeExampleRuns(@TempDir Path dir) throws Exception {
		String readme = Files.readString(Path.of("..", "README.md"));
		// The example is the first java fence after the Runtime data core heading. Adding 7 skips
		// the seven characters of the fence marker.
		int start = readme.indexOf("```java", readme.indexOf("## Runtime data core")) + 7;
		Path src = dir.resolve("JOINNAME.java");
		Files.writeString(src, readme.substring(start, readme.indexOf("```", start)));
		ChildJvm run = ChildJvm.run(new File("."), src.toString());
		assertEquals(0, run.exitCode, run.err);
		// The output must begin with the joined path line and mention OS type 128, the 0x80 flag
		// the OS info test reads at byte 2.
		assertTrue(run.out.startsWith("/tmp/data/report.txt (20 chars) RETURN-CODE 0"), run.out);
		assertTrue(run.out.contains("OS type 128"), run.out);
	}
}
