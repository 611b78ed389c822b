/*
 * Drives the EZASOKET socket call through TestProgram the way a program would, passing the
 * function name and each parameter as items in program storage. One test talks to a loopback echo
 * server thread through INITAPI, GETHOSTBYNAME, SOCKET, CONNECT, WRITE, SELECT, RECV, CLOSE and
 * TERMAPI in order. The other test checks the errno values for a refused connect, I/O on an
 * unconnected socket, an oversized write and an unknown descriptor. The errno, retcode and
 * descriptor item s are reused across calls, so each check reads what the latest call left there.
 */
package com.welbenex.ecs.libcall;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.exec.Variable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;

class EzasoketCallsTest {
	final TestProgram p = new TestProgram(400);
	/**
	 * These three items are placed first in the 400-byte storage, and every later item follows
	 * them.
	 */
	final Variable errno = p.bin(4, 0, null), retcode = p.bin(4, 0, null), s = p.bin(2, 0, null);

	Variable fn(String name) {
		return p.x(16, name, null);
	}

	/** SOCKADDR: family AF_INET, port, 127.0.0.1. */
	Variable name(int port) {
		// Bytes 0-1 hold family 2 and bytes 2-3 hold the port in big-endian order. For example,
		// port 8080 gives bytes 0x1F and 0x90. Bytes 4-7 hold the address, and eight zero bytes
		// pad the structure to 16.
		return p.bytes(new byte[] {0, 2, (byte) (port >> 8), (byte) port, 127, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0}, null);
	}

	void socket() {
		// The new descriptor comes back in retcode and is copied into s, which later calls pass as
		// the socket.
		p.call("EZASOKET", fn("SOCKET"), p.bin(4, 2, null), p.bin(4, 1, null), p.bin(4, 0, null), errno, retcode);
		s.fromInt(retcode.toInt());
	}

	@Test
	void conversationWithEchoServer() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
		// connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket c = server.accept()) {
					// Every byte received is echoed back until the client closes, so what WRITE
					// sends becomes readable by RECV.
					c.getInputStream().transferTo(c.getOutputStream());
				} catch (IOException e) {
				}
			}).start();
			p.call("EZASOKET", fn("INITAPI"), p.bin(2, 0, null));
			Variable hostent = p.x(4, "", null);
			p.call("EZASOKET", fn("GETHOSTBYNAME"), p.bin(4, 9, null), p.x(24, "localhost", null), hostent, retcode);
			assertEquals(0, retcode.toInt());
			assertArrayEquals(new byte[] {127, 0, 0, 1}, hostent.toByteArray());
			socket();
			assertEquals(0, s.toInt());
			p.call("EZASOKET", fn("CONNECT"), s, name(server.getLocalPort()), errno, retcode);
			assertEquals(0, retcode.toInt());
			Variable out = p.x(32, "PING", null), in = p.x(32, "", null);
			p.call("EZASOKET", fn("WRITE"), s, p.bin(4, 4, null), out, errno, retcode);
			assertEquals(4, retcode.toInt());

			byte[] descriptor0 = {0, 0, 0, 1};
			// The first four bytes of timeout hold 5. descriptor0 has only its lowest bit set,
			// which selects descriptor 0, the value s was checked to hold.
			Variable timeout = p.bytes(new byte[] {0, 0, 0, 5, 0, 0, 0, 0}, null), none = p.bytes(new byte[4], null);
			Variable readReady = p.bytes(new byte[4], null), writeReady = p.bytes(new byte[4], null), excReady = p.bytes(new byte[4], null);
			// A maximum of 32 descriptors is used, and only the read mask asks about anything.
			// Once the echo is back, one descriptor is reported ready for reading, and the write
			// mask stays zero.
			p.call("EZASOKET", fn("SELECT"), p.bin(4, 32, null), timeout, p.bytes(descriptor0, null), none, none,
					readReady, writeReady, excReady, errno, retcode);
			assertEquals(1, retcode.toInt());
			assertArrayEquals(descriptor0, readReady.toByteArray());
			assertArrayEquals(new byte[4], writeReady.toByteArray());

			p.call("EZASOKET", fn("RECV"), s, p.bin(4, 0, null), p.bin(4, 32, null), in, errno, retcode);
			assertEquals(4, retcode.toInt());
			assertEquals("PING", in.toText().trim());
			p.call("EZASOKET", fn("CLOSE"), s, errno, retcode);
			assertEquals(0, retcode.toInt());
			p.call("EZASOKET", fn("TERMAPI"), p.bin(2, 0, null));
		}
	}

	@Test
	void errnoValues() throws Exception {
		int closedPort;
		// The server socket closes as soon as its port is known, so nothing listens there and
		// CONNECT is refused.
		try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = gone.getLocalPort();
		}
		socket();
		p.call("EZASOKET", fn("CONNECT"), s, name(closedPort), errno, retcode);
		assertEquals(-1, retcode.toInt());
		assertEquals(5, errno.toInt()); // refused

		// This fresh socket is never connected and is used for the RECV and WRITE checks.
		socket();
		Variable buf = p.x(8, "", null);
		p.call("EZASOKET", fn("RECV"), s, p.bin(4, 0, null), p.bin(4, 8, null), buf, errno, retcode);
		assertEquals(10217, errno.toInt()); // not connected
		p.call("EZASOKET", fn("WRITE"), s, p.bin(4, 9, null), buf, errno, retcode);
		assertEquals(10185, errno.toInt()); // more than the buffer holds
		// No SOCKET call in this test returned 77.
		s.fromInt(77);
		p.call("EZASOKET", fn("CLOSE"), s, errno, retcode);
		assertEquals(10220, errno.toInt()); // no such descriptor
		assertEquals(-1, retcode.toInt());
	}
}
