package com.welbenex.vplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.viewj.api.MPEShortDatatype;
import com.welbenex.viewj.api.StringDatatype;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The VPLUS intrinsics on the example forms file, with the terminal's keys scripted on standard input.
 */
class VPlusCallsTest {

	private final InputStream stdin = System.in;
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
	/** The comarea: 61 words, zeroed. */
	private final IDatatype comarea = new StringDatatype(122);

	@BeforeEach
	void formsDir() throws Exception {
		System.setProperty("vplus.forms.dir", Paths.get(getClass().getResource("/vplus/orders.vform").toURI()).getParent().toString());
		System.setProperty("vplus.printer", System.getProperty("java.io.tmpdir") + "/vplus-test.prt");
	}

	@AfterEach
	void restore() {
		System.setIn(stdin);
		System.setOut(stdout);
	}

	/** CALL name USING args, through the runtime's CALL entry. */
	static Object call(String name, Object... args) {
		boolean[] byReference = new boolean[args.length];
		Arrays.fill(byReference, true);
		return new Context().call(name, "TEST", 0, null, new parameterList(args, byReference), null);
	}

	static IDatatype text(String value, int length) {
		IDatatype t = new StringDatatype(length);
		t.fromText(value);
		return t;
	}

	static IDatatype num(int value) {
		return text("" + value, 12);
	}

	int element(int i) {
		return new MPEShortDatatype(comarea, 2 * i + (i > 11 ? 28 : 0)).toShort();
	}

	/** Opens the terminal and the forms file, gets the first form, and returns its status. */
	void open(String keys) throws Throwable {
		open("orders.vform", "ORDER", keys);
	}

	void open(String file, String form, String keys) throws Throwable {
		System.setIn(new ByteArrayInputStream(keys.getBytes(StandardCharsets.ISO_8859_1)));
		System.setOut(new PrintStream(screen, true));
		call("VOPENTERM", comarea, text("TERM", 8));
		call("VOPENFORMF", comarea, text(file, 36));
		assertEquals(0, element(0));
		call("VGETNEXTFORM", comarea);
		assertEquals(0, element(0));
		assertEquals(form, comarea.toText().substring(20, 20 + form.length()));
	}

	void close() throws Throwable {
		assertEquals("0", call("VCLOSEFORMF", comarea));
		call("VCLOSETERM", comarea);
		assertEquals(0, element(0));
	}

	String get(int field) throws Throwable {
		IDatatype value = new StringDatatype(20), length = num(0), next = num(0);
		call("VGETFIELD", comarea, num(field), value, num(20), length, next);
		return value.toText().substring(0, length.toInt());
	}

	@Test
	void callSequenceReadsTypedFields() throws Throwable {
		open("123456\tWIDGET\t3\t19.99\t261224\r");
		call("VINITFORM", comarea);
		assertEquals(0, element(0));
		IDatatype fieldLength = num(0), next = num(0);
		call("VPUTFIELD", comarea, num(2), text("GADGET", 6), num(6), fieldLength, next);
		assertEquals(20, fieldLength.toInt());
		assertEquals(3, next.toInt());
		call("VSHOWFORM", comarea);
		assertEquals(0, element(0));
		assertTrue(screen.toString().contains("ORDER ENTRY"));
		call("VREADFIELDS", comarea);
		assertEquals(0, element(0));
		assertEquals(0, element(5));
		call("VFIELDEDITS", comarea);
		assertEquals(0, element(0));
		assertEquals(0, element(6));
		call("VFINISHFORM", comarea);
		assertEquals("123456", get(1));
		assertEquals("WIDGET", get(2));
		assertEquals("    3", get(3));
		assertEquals("    19.99", get(4));
		IDatatype date = new StringDatatype(6);
		call("VGETYYMMDD", comarea, num(5), date);
		assertEquals("261224", date.toText());
		IDatatype buffer = new StringDatatype(46);
		call("VGETBUFFER", comarea, buffer, num(46));
		assertEquals("123456WIDGET                  3    19.99261224", buffer.toText());
		close();
	}

	@Test
	void exampleProgramEntersOrders() throws Exception {
		Path dir = Paths.get(getClass().getResource("/vplus/ORDERS.java").toURI()).getParent();
		String runtime = Paths.get(ICallTarget.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", runtime, "ORDERS.java")
				.directory(dir.toFile()).redirectErrorStream(true).start();
		p.getOutputStream().write("1234x5\r123456\tWIDGET\t3\t19.99\r\033[19~".getBytes(StandardCharsets.ISO_8859_1));
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		assertEquals(0, p.waitFor());
		assertTrue(out.contains("CUSTNO: Only digits are allowed in this field"), out);
		assertTrue(out.endsWith("\ncustomer 123456: 3 x WIDGET at 19.99 = 59.97\n1 orders, total 59.97\n"), out);
	}

	@Test
	void editErrorOnNumericField() throws Throwable {
		open("\033[19~");
		IDatatype fieldLength = num(0), next = num(0);
		call("VPUTFIELD", comarea, num(3), text("12x", 3), num(3), fieldLength, next);
		call("VPUTFIELD", comarea, num(1), text("42", 2), num(2), fieldLength, next);
		call("VFIELDEDITS", comarea);
		assertEquals(0, element(0));
		assertEquals(1, element(6));
		IDatatype value = new StringDatatype(20), length = num(0);
		assertEquals("0", call("VGETFIELD", comarea, num(3), value, num(20), length, next));
		assertEquals(502, element(0));
		IDatatype message = new StringDatatype(60), used = num(0);
		call("VERRMSG", comarea, message, num(60), used);
		assertEquals("QTY: The value is not a number", message.toText().substring(0, used.toInt()));
		call("VSHOWFORM", comarea);
		call("VREADFIELDS", comarea);
		assertEquals(8, element(5));
		close();
	}

	@Test
	void readGoesInScreenOrderFromTheErrorField(@TempDir Path dir) throws Throwable {
		Files.write(dir.resolve("f.vform"), List.of("FORM F F N C", "FIELD 1 B 3 10 4 O CHAR NONE",
				"FIELD 2 A 1 10 4 O CHAR NONE", "FIELD 3 C 1 2 4 D CHAR NONE", "FIELD 4 D 5 1 4 O CHAR NONE"));
		System.setProperty("vplus.forms.dir", dir.toString());
		open("f.vform", "F", "aa\tbb\rdd\r");
		call("VSHOWFORM", comarea);
		call("VREADFIELDS", comarea);
		assertEquals("aa", get(2));
		assertEquals("bb", get(1));
		assertEquals("", get(3));
		call("VSETERROR", comarea, num(4), text("wrong", 5), num(5));
		assertEquals(1, element(6));
		call("VSHOWFORM", comarea);
		assertTrue(screen.toString().contains("\033[5;1H\033[0;7m    \033[0m"));
		call("VREADFIELDS", comarea);
		assertEquals("dd", get(4));
		close();
	}

	@Test
	void fieldNumberOutOfRange() throws Throwable {
		open("");
		IDatatype value = new StringDatatype(20);
		assertEquals("-1", call("VGETFIELD", comarea, num(99), value, num(20), num(0), num(0)));
		assertEquals(501, element(0));
		assertEquals("-1", call("VGETFIELD", comarea, num(0), value, num(20), num(0), num(0)));
		assertEquals(500, element(0));
		call("VREADFIELDS", comarea);
		assertEquals(160, element(0));
		close();
	}

	@Test
	void infoTablesChangeFieldAndKeyLabels() throws Throwable {
		open("");
		IDatatype info = text("\0\1\0\21ORDER           QTY", 54);
		call("VGETFIELDINFO", comarea, info, num(27));
		assertEquals("QTY             \0\3\0\3\0\5\0\32U   NUM0R ", info.toText().substring(20));
		info = text("\0\1\0\22", 40);
		call("VGETFORMINFO", comarea, info, num(20));
		assertEquals("ORDER           \0\1\0\5\0\56ORDER         ", info.toText().substring(4));
		call("VCHANGEFIELD", comarea, text("\0\2\0\3DIG ", 8), num(1));
		call("VPUTFIELD", comarea, num(2), text("abc", 3), num(3), num(0), num(0));
		call("VPUTFIELD", comarea, num(1), text("7", 1), num(1), num(0), num(0));
		call("VFIELDEDITS", comarea);
		assertEquals(1, element(6));
		Path printer = Paths.get(System.getProperty("vplus.printer"));
		Files.deleteIfExists(printer);
		call("VPRINTFORM", comarea, num(0), num(0));
		assertTrue(Files.readAllLines(printer).contains("    Customer number     7"));
		call("VSETKEYLABEL", comarea, num(0), num(1), text("Help", 4));
		call("VSETKEYLABEL", comarea, num(1), num(8), text("Exit", 4));
		IDatatype labels = new StringDatatype(128);
		call("VGETKEYLABELS", comarea, num(1), num(8), labels);
		assertEquals("Help", labels.toText().substring(0, 4));
		assertEquals("Exit            ", labels.toText().substring(112));
		close();
	}

	@Test
	void typedGetsAndPuts() throws Throwable {
		open("");
		IDatatype out = num(0);
		call("VPUTINT", comarea, num(2), text("-42", 6));
		call("VGETINT", comarea, num(2), out);
		assertEquals(-42, out.toInt());
		call("VPUTDINT", comarea, num(2), text("123456", 8));
		call("VGETDINT", comarea, num(2), out);
		assertEquals(123456, out.toInt());
		call("VPUTLONG", comarea, num(4), text("19.99", 8));
		call("VGETLONG", comarea, num(4), out);
		assertEquals(19.99, out.toDouble());
		call("VPUTREAL", comarea, num(4), text("2.5", 8));
		call("VGETREAL", comarea, num(4), out);
		assertEquals("2.5", out.toText().trim());
		IDatatype packed = new StringDatatype(3);
		packed.fromText("\u0012\u0034\u005d");
		call("VPUTPACKED", comarea, num(4), packed, num(5), num(2));
		assertEquals("-123.45", get(4));
		IDatatype repacked = new StringDatatype(4);
		call("VGETPACKED", comarea, num(4), repacked, num(7), num(2));
		assertEquals("\u0000\u0012\u0034\u005d", repacked.toText());
		call("VPUTFIELD", comarea, num(4), text("7.5", 3), num(3), num(0), num(0));
		call("VGETPACKED", comarea, num(4), repacked, num(7), num(2));
		assertEquals("\u0000\u0000\u0075\u000f", repacked.toText());
		call("VPUTZONED", comarea, num(4), text("0012345", 7), num(7), num(2));
		IDatatype zoned = new StringDatatype(7);
		call("VGETZONED", comarea, num(4), zoned, num(7), num(0));
		assertEquals("0012345", zoned.toText());
		call("VPUTFIELD", comarea, num(4), text("-1.5", 4), num(4), num(0), num(0));
		call("VGETZONED", comarea, num(4), zoned, num(7), num(2));
		assertEquals("000015}", zoned.toText());
		call("VPUTYYMMDD", comarea, num(5), text("261224", 6));
		IDatatype date = new StringDatatype(6);
		call("VGETYYMMDD", comarea, num(5), date);
		assertEquals("261224", date.toText());
		close();
	}

	@Test
	void packedWithAnEvenNumberOfDigits() throws Throwable {
		open("");
		call("VPUTPACKED", comarea, num(4), text("\u0001\u0023\u004d", 3), num(4), num(2));
		assertEquals("-012.34", get(4));
		IDatatype repacked = new StringDatatype(3);
		call("VGETPACKED", comarea, num(4), repacked, num(4), num(2));
		assertEquals("\u0001\u0023\u004d", repacked.toText());
		close();
	}
}
