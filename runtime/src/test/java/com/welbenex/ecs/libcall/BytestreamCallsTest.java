/*
 * Drives the byte-stream library calls through TestProgram.call against real files in a temporary
 * directory, checking the status each call returns. The calls share one handle field:
 * CBL_CREATE_FILE or CBL_OPEN_FILE fills it, the read, write and flush calls use it, and
 * CBL_CLOSE_FILE ends it. Offset, count and flags are plain fields that are reset before each
 * call, and offset also carries the file size back when flags is 128.
 */
package com.welbenex.ecs.libcall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.exec.Variable;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BytestreamCallsTest {
	@TempDir
	Path dir;

	/**
	 * JUnit makes a new instance for each test, so every test starts from these field values.
	 */
	final TestProgram p = new TestProgram(400);
	final Variable access = p.compX(1, 3), deny = p.compX(1, 3), device = p.compX(1, 0);
	/**
	 * Count starts at 11, the length of HELLO WORLD, so the first write and read cover exactly
	 * that text.
	 */
	final Variable handle = p.compX(4, 0), offset = p.compX(8, 0), count = p.compX(4, 11), flags = p.compX(1, 0);
	final Variable buffer = p.x(20, "HELLO WORLD", null);

	@Test
	void createWriteReadBackReopenAtOffsetClose() throws Exception {
		// The name is built here rather than as a field because the temporary directory is
		// injected only after the instance exists.
		Variable name = p.x(200, dir.resolve("data.bin").toString(), null);
		assertEquals(0, p.call("CBL_CREATE_FILE", name, access, deny, device, handle));
		assertEquals(0, p.call("CBL_WRITE_FILE", handle, offset, count, flags, buffer));
		assertEquals(0, p.call("CBL_FLUSH_FILE", handle));
		assertEquals("HELLO WORLD", Files.readString(dir.resolve("data.bin")));
		// Blanking the buffer first means the assertion below can only pass on bytes that
		// CBL_READ_FILE put there.
		buffer.move("");
		assertEquals(0, p.call("CBL_READ_FILE", handle, offset, count, flags, buffer));
		assertEquals("HELLO WORLD", buffer.toText().trim());
		assertEquals(0, p.call("CBL_CLOSE_FILE", handle));

		// Access 1 opens the file for reading, which is why the later write on such a handle
		// returns 37.
		access.fromInt(1);
		assertEquals(0, p.call("CBL_OPEN_FILE", name, access, deny, device, handle));
		flags.fromInt(128); // the file's size into the offset
		assertEquals(0, p.call("CBL_READ_FILE", handle, offset, count, flags, buffer));
		assertEquals(11, offset.toInt());
		flags.fromInt(0);
		// Offset 6 skips "HELLO " so that five bytes give WORLD.
		offset.fromInt(6);
		count.fromInt(5);
		buffer.move("");
		assertEquals(0, p.call("CBL_READ_FILE", handle, offset, count, flags, buffer));
		assertEquals("WORLD", buffer.toText().trim());
		assertEquals(0, p.call("CBL_CLOSE_FILE", handle));
	}

	@Test
	void statusCodesAndBadHandle() {
		Variable name = p.x(200, dir.resolve("none.bin").toString(), null);
		assertEquals(35, p.call("CBL_OPEN_FILE", name, access, deny, device, handle)); // not found
		assertEquals(35, p.context.getReturnCode().toInt());

		name.move(dir.resolve("short.bin").toString());
		assertEquals(0, p.call("CBL_CREATE_FILE", name, access, deny, device, handle));
		count.fromInt(4);
		// With count 4 only HELL is written, so the file is four bytes long.
		assertEquals(0, p.call("CBL_WRITE_FILE", handle, offset, count, flags, buffer));
		p.call("CBL_CLOSE_FILE", handle);
		access.fromInt(1);
		p.call("CBL_OPEN_FILE", name, access, deny, device, handle);
		offset.fromInt(2);
		assertEquals(10, p.call("CBL_READ_FILE", handle, offset, count, flags, buffer)); // past the end
		// Reading four bytes from offset 2 of a four-byte file gets only the two L bytes, and
		// these are still stored at the start of the buffer.
		assertEquals("LL", buffer.toText().substring(0, 2));
		assertEquals(37, p.call("CBL_WRITE_FILE", handle, offset, count, flags, buffer)); // opened for reading
		Variable second = p.compX(4, 0);
		assertEquals(0, p.call("CBL_OPEN_FILE", name, access, deny, device, second)); // both deny none
		deny.fromInt(0);
		assertEquals(93, p.call("CBL_OPEN_FILE", name, access, deny, device, p.compX(4, 0))); // would deny them
		p.call("CBL_CLOSE_FILE", second);
		p.call("CBL_CLOSE_FILE", handle);
		// the handle is gone after close
		assertEquals(37, p.call("CBL_READ_FILE", handle, offset, count, flags, buffer));
		assertEquals(37, p.call("CBL_WRITE_FILE", handle, offset, count, flags, buffer));
		assertEquals(37, p.call("CBL_FLUSH_FILE", handle));
		assertEquals(37, p.call("CBL_CLOSE_FILE", handle));
	}
}
