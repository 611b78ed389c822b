/*
 * Runs CICSEXTERNALCALL against a CICSRegion on loopback, reaching it through the URL in the
 * CICS_CLIENT system property. Each test builds the ECI parameter block with eciParameters. That
 * block's COMMAREA pointer item is declared over commareaMemory, so the upper-cased reply from
 * UPPER shows up in those bytes. Return and abend codes are read back through the program, abend
 * and rc fields, which eciParameters sets. The tests differ in the program named, whether a
 * callback is set, and whether any region is listening.
 */
package com.welbenex.ecs.libcall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.ProcedurePointer;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.stubs.cics.CICSRegion;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CicsExternalCallTest {
	/** The program the region runs: upper-cases its COMMAREA. */
	public static class UPPER implements ICallTarget {
		public Object call(boolean[] byReference, Object[] params) {
			IDatatype commarea = (IDatatype) params[0];
			commarea.fromText(commarea.toText().toUpperCase());
			return 0;
		}
	}

	final TestProgram p = new TestProgram(400);
	final Memory commareaMemory = new Memory("hello region".getBytes(StandardCharsets.ISO_8859_1));
	/**
	 * Set by eciParameters, so tests can change the program name or read results after a call.
	 */
	Variable program, abend, rc;
	final ProcedurePointer callback = new ProcedurePointer();

	/** The ECI parameter block: its data items in order, the COMMAREA pointer after the length. */
	Variable eciParameters(String programName) {
		// Each item below is added to this group in order, and p.end(block) completes it.
		Variable block = p.x(0, null, null);
		p.bin(2, CICSEXTERNALCALL.C_ECI_SYNC, block);
		program = p.x(60, programName, block);
		p.x(8, "USER", block);
		p.x(8, "PASS", block);
		p.x(4, "TRN1", block);
		// Starts as ???? so a blank abend code after the call shows the field was written.
		abend = p.x(4, "????", block);
		// The COMMAREA length 12 matches the twelve bytes of "hello region".
		p.bin(2, 12, block);
		new Variable().declare(commareaMemory, 0, 0, "COMMAREA-PTR", null, null, null, block, null, 0);
		callback.declare(p.memory, 0, 0, "CALLBACK-PTR", null, null, null, block, null, 0);
		p.bin(2, 0, block);
		// Starts at 99 so a result of 0 proves the call stored its return code.
		rc = p.bin(4, 99, block);
		p.bin(2, CICSEXTERNALCALL.C_ECI_NO_EXTEND, block);
		p.x(4, "", block);
		p.x(4, "", block);
		p.bin(2, 0, block);
		p.bin(4, 0, block);
		p.x(4, "", block);
		p.x(4, "", block);
		p.x(8, "CICSA", block);
		return p.end(block);
	}

	/**
	 * Counts live threads whose names start with "CICSRegion ", letting the first test wait until
	 * the region has no connection threads left.
	 */
	static long regionConnections() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("CICSRegion ")).count();
	}

	@AfterEach
	void clearSetting() {
		// Clears the gateway URL so one test's region port cannot leak into the next.
		System.clearProperty("CICS_CLIENT");
	}

	@Test
	void callReachesTheRegion() throws Exception {
		CICSRegion region = new CICSRegion(0);
		new Thread(region).start();
		try {
			// The test reads the region's actual port from getPort and builds the gateway URL from
			// it.
			System.setProperty("CICS_CLIENT", "tcp://127.0.0.1:" + region.getPort());
			p.call("CICSEXTERNALCALL", eciParameters(UPPER.class.getName()));
			assertEquals(0, rc.toInt());
			assertEquals("    ", abend.toText());
			assertEquals("HELLO REGION", new String(commareaMemory.memory, StandardCharsets.ISO_8859_1));

			program.move("NOSUCHPG");
			// The parent is the block built above, so the second call reuses it with only the
			// program name changed.
			p.call("CICSEXTERNALCALL", program.getParent());
			assertEquals(-7, rc.toInt()); // ECI_ERR_TRANSACTION_ABEND
			assertEquals("AEI0", abend.toText());
			// each call closes its gateway connection, so the region's thread for it ends
			long end = System.currentTimeMillis() + 5000;
			while (regionConnections() > 0 && System.currentTimeMillis() < end) Thread.sleep(50);
			assertEquals(0, regionConnections());
		} finally {
			region.close();
		}
	}

	@Test
	void callbackGetsBackOnlyTheCommareaLength() throws Exception {
		CICSRegion region = new CICSRegion(0);
		new Thread(region).start();
		try {
			System.setProperty("CICS_CLIENT", "tcp://127.0.0.1:" + region.getPort());
			callback.setProgram("CBL_JOIN_FILENAME"); // any program: it runs once the reply is in
			p.call("CICSEXTERNALCALL", eciParameters(UPPER.class.getName()));
			assertEquals(0, rc.toInt());
			assertEquals("HELLO REGION", new String(commareaMemory.memory, StandardCharsets.ISO_8859_1));
		} finally {
			region.close();
		}
	}

	@Test
	void callWithNoRegionListening() throws Exception {
		int port;
		// Binding to port 0 and then closing the socket leaves a port number with nothing
		// listening on it.
		try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = gone.getLocalPort();
		}
		System.setProperty("CICS_CLIENT", "tcp://127.0.0.1:" + port);
		p.call("CICSEXTERNALCALL", eciParameters(UPPER.class.getName()));
		assertEquals(-3, rc.toInt()); // ECI_ERR_NO_CICS
		// The COMMAREA keeps its lower-case text because no program ran.
		assertEquals("hello region", new String(commareaMemory.memory, StandardCharsets.ISO_8859_1));
	}
}
