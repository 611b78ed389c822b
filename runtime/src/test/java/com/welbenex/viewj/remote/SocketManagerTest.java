/*
 * Checks that SocketManager.activate reports whether it reached its peer. manager builds a minimal
 * subclass for version 1.0 with two command bytes. The test's peer thread answers with the
 * four-byte SYNK tag and those same version numbers.
 */
package com.welbenex.viewj.remote;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;

class SocketManagerTest {
	static SocketManager manager(int port) {
		// Every command is accepted and tracing is off, so only connection set-up is exercised.
		return new SocketManager("127.0.0.1", port, 1, true) {
			public boolean processCommand(int command, byte[][] parameters) {
				return true;
			}

			public boolean isTrace() {
				return false;
			}

			public int getMajorVersion() {
				return 1;
			}

			public int getMinorVersion() {
				return 0;
			}

			public int getNumberOfCommandBytes() {
				return 2;
			}
		};
	}

	@Test
	void activateTellsWhetherThePeerWasReached() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				// The peer reads up to eight bytes from the manager before closing, and ignores
				// errors so that the thread always ends.
				try (Socket s = peer.accept()) {
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.write("SYNK".getBytes());
					out.writeShort(1);
					out.writeShort(0);
					out.flush();
					s.getInputStream().readNBytes(8);
				} catch (Exception e) {
				}
			});
			t.start();
			SocketManager reached = manager(peer.getLocalPort());
			assertTrue(reached.activate());
			reached.deactivate();
			t.join(5000);
		}
		int port;
		// The port is freed on leaving this block, so activate finds nothing there and must return
		// false.
		try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = gone.getLocalPort();
		}
		assertFalse(manager(port).activate());
	}
}
