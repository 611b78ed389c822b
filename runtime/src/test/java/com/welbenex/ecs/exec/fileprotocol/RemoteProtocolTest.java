/*
 * Tests the remote file protocol client against a RemoteFileServer that serves a temporary
 * directory from a loopback port. Each test starts a new server and sets the remotehost property
 * to 127.0.0.1. Teardown closes the server and clears the property, so no host setting carries
 * into other tests. The file names put the server port after a colon. The client writes, reads,
 * seeks and takes byte-range locks, and the test checks the resulting bytes on disk.
 */
package com.welbenex.ecs.exec.fileprotocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.stubs.remote.RemoteFileServer;

/** The remote protocol writing and reading a file through the stand-in server on loopback. */
class RemoteProtocolTest implements FileConstants {
	@TempDir
	Path dir;
	RemoteFileServer server;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port, which the tests read back through getPort.
		server = new RemoteFileServer(dir.toFile(), 0);
		System.setProperty("remotehost", "127.0.0.1"); // the name gives no host
	}

	@AfterEach
	void stop() throws Exception {
		server.close();
		System.clearProperty("remotehost");
	}

	@Test
	void writeReadSeekAndLock() throws Exception {
		Files.createDirectories(dir.resolve("data"));
		// The path is resolved inside the served directory, and the server's port follows the
		// colon.
		String name = "data/orders.dat:" + server.getPort();
		remote out = new remote();
		assertTrue(out.init(name, false));
		assertEquals(0, out.open(OPEN_OUTPUT));
		byte[] recs = "ORD1ORD2ORD3".getBytes(StandardCharsets.US_ASCII);
		// Two writes of 8 and 4 bytes place the records back to back, so length reports 12.
		assertEquals(0, out.write(recs, 0, 8));
		assertEquals(0, out.write(recs, 8, 4));
		assertEquals(12, out.length());
		assertEquals(0, out.close(0));
		assertEquals("ORD1ORD2ORD3", Files.readString(dir.resolve("data/orders.dat")));

		remote in = new remote(), other = new remote();
		assertTrue(in.init(name, false) && other.init(name, false));
		assertEquals(0, in.open(OPEN_IO));
		assertEquals(0, other.open(OPEN_IO));
		assertEquals(0, in.seek(4));
		byte[] b = new byte[4];
		assertEquals(0, in.read(b, 0, 4));
		assertEquals("ORD2", new String(b, StandardCharsets.US_ASCII));
		assertEquals(8, in.getFilePointer());
		// Locks bytes 4 to 7, which is offset 4 and length 4. A positive handle means the lock was
		// granted.
		int handle = in.writeLock(4, 4);
		assertTrue(handle > 0);
		assertEquals(-1, other.writeLock(4, 4)); // held by the first session
		in.writeUnlock(handle);
		// The read left the pointer at 8. backup steps it back over the record just read, so the
		// write replaces ORD2 with ORDX at offset 4, as the final file content confirms.
		in.backup();
		assertEquals(0, in.write("ORDX".getBytes(StandardCharsets.US_ASCII), 0, 4));
		assertTrue(other.writeLock(4, 4) > 0);
		// The write leaves the pointer at 8, so this read returns ORD3, and the next read at end
		// of file returns status 10.
		assertEquals(0, in.read(b, 0, 4));
		assertEquals(10, in.read(b, 0, 4));
		in.close(0);
		other.close(0);
		assertEquals("ORD1ORDXORD3", Files.readString(dir.resolve("data/orders.dat")));
	}

	@Test
	void refusesNamesOutsideItsDirectoryAndMissingFiles() {
		remote r = new remote();
		// A name that climbs out of the served directory is refused at init. A missing file passes
		// init with the true flag and only fails at open, with STATUS_NO_FILE.
		assertFalse(r.init("../secret:" + server.getPort(), false));
		assertTrue(r.init("none.dat:" + server.getPort(), true));
		assertEquals(STATUS_NO_FILE, r.open(OPEN_INPUT));
		assertEquals(-93, new remote().open(OPEN_INPUT)); // never connected
	}
}
