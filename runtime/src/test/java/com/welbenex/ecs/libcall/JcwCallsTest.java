/*
 * Checks the job-control-word calls. PUTJCW and SETJCW store a value that GETJCW returns, and
 * PUTJCW reports its status through an optional third item.
 */
package com.welbenex.ecs.libcall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.viewj.api.StringDatatype;
import org.junit.jupiter.api.Test;

class JcwCallsTest {
	@Test
	void putSetAndGet() throws Throwable {
		StringDatatype status = new StringDatatype(4);
		boolean[] byRef = {true, true, true};
		// With the name JCW, PUTJCW sets the value that GETJCW reads.
		assertEquals(0, new PUTJCW().call(byRef, new Object[] {DateTimeCallsTest.item(8, "JCW"), DateTimeCallsTest.item(4, "7"), status}));
		assertEquals(0, status.toInt());
		assertEquals(7, new GETJCW().call(byRef, new Object[0]));
		new SETJCW().call(byRef, new Object[] {DateTimeCallsTest.item(4, "12")});
		assertEquals(12, new GETJCW().call(byRef, new Object[0]));
		// a named JCW is kept apart from the system one
		new PUTJCW().call(byRef, new Object[] {DateTimeCallsTest.item(8, "MYJCW-1"), DateTimeCallsTest.item(4, "3")});
		// Only the part of the name before the hyphen is expected in the system property name.
		assertEquals("3", System.getProperty("jcw.MYJCW"));
		assertEquals(12, new GETJCW().call(byRef, new Object[0]));
		// A name that starts with a non-letter is rejected with STATUS_NON_ALPHA.
		assertEquals(PUTJCW.STATUS_NON_ALPHA,
				new PUTJCW().call(byRef, new Object[] {DateTimeCallsTest.item(8, "-X"), DateTimeCallsTest.item(4, "3"), status}));
	}
}
