package com.welbenex.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * What the stand-in servers share: a server socket on 127.0.0.1 whose connections are each served
 * on a thread of their own. A subclass calls {@link #start(String)} at the end of its constructor.
 */
public abstract class LoopbackServer {
	private final ServerSocket server;

	protected LoopbackServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** Serves one connection and closes it. */
	protected abstract void serve(Socket socket);

	protected void start(String name) {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s), name + " session").start();
				} catch (IOException e) {
					return;
				}
			}
		}, name + " server");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}
}
