/*
 * Checks the PRINT and _LEN_ library calls. PRINT's output is captured by swapping System.out for
 * an in-memory stream, and the test then reads back the condition code each call leaves.
 */
package com.welbenex.ecs.libcall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.viewj.api.StringDatatype;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class ConsoleCallsTest {
	@Test
	void printAndLength() throws Throwable {
		boolean[] byRef = {true, true, true};
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on so each println lands in buf before it is read. The finally block puts
		// the original stream back even if a call throws.
		System.setOut(new PrintStream(buf, true));
		try {
			new PRINT().call(byRef, new Object[] {DateTimeCallsTest.item(5, "HELLO"), DateTimeCallsTest.item(4, "-5"), DateTimeCallsTest.item(2, "1")});
			new PRINT().call(byRef, new Object[] {DateTimeCallsTest.item(3, "BYE"), null, null});
		} finally {
			System.setOut(old);
		}
		// The two PRINT calls together are expected to produce a single line, HELLO then BYE, with
		// one line separator at the end.
		assertEquals("HELLOBYE" + System.lineSeparator(), buf.toString());
		assertEquals(0, CONDITION_CODE.getConditionCodeValue());
		// A PRINT given a single argument is expected to set the condition code to -1 instead of
		// 0.
		new PRINT().call(byRef, new Object[] {DateTimeCallsTest.item(3, "BYE")});
		assertEquals(-1, CONDITION_CODE.getConditionCodeValue());
		assertEquals(12, new _LEN_().call(byRef, new Object[] {new StringDatatype(12)}));
		assertEquals(0, new _LEN_().call(byRef, new Object[0]));
	}
}
