/*
 * Stand-in for a CICS region reached through the CICS Transaction Gateway, which cannot be had
 * here. It listens on a TCP port of this machine for the requests of the stand-in JavaGateway
 * (ibm.cics.jgate.client), runs each requested program by name through the runtime's CALL entry
 * with the COMMAREA as its one parameter, and sends the COMMAREA back. A program that is not
 * found ends with abend AEI0, one that fails with ASRA (return code ECI_ERR_TRANSACTION_ABEND).
 * It keeps no logical units of work: extend mode and LUW token go back as they came.
 *
 * java -cp runtime.jar com.welbenex.stubs.cics.CICSRegion [port]   (default 2006)
 */
package com.welbenex.stubs.cics;

import com.welbenex.ecs.exec.CobolException;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

import ibm.cics.jgate.client.ECIRequest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class CICSRegion implements Runnable {
	private final ServerSocket server;

	/** @param port the port on the loopback address, 0 for any free one */
	public CICSRegion(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Accepts gateway connections until closed, each served on a thread of its own. */
	public void run() {
		try {
			while (true) {
				Socket socket = server.accept();
				Thread t = new Thread(() -> serve(socket), "CICSRegion " + socket.getRemoteSocketAddress());
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	public void close() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				String program = in.readUTF();
				in.readUTF(); // transaction id: the program runs under this one
				int extendMode = in.readInt();
				int luwToken = in.readInt();
				byte[] commarea = new byte[in.readInt()];
				in.readFully(commarea);
				int rc = 0;
				String abend = "    ";
				try {
					commarea = link(program, commarea);
				} catch (CobolException e) {
					rc = ECIRequest.ECI_ERR_TRANSACTION_ABEND;
					abend = String.valueOf(e.getMessage()).contains("program not found") ? "AEI0" : "ASRA";
				}
				out.writeInt(rc);
				out.writeUTF(abend);
				out.writeInt(extendMode);
				out.writeInt(luwToken);
				out.writeInt(commarea.length);
				out.write(commarea);
				out.flush();
			}
		} catch (EOFException e) {
			// the gateway went away
		} catch (IOException e) {
			System.err.println("CICSRegion: " + e);
		}
	}

	/** CALL program USING commarea, as a program of this region; the COMMAREA as it is after. */
	private static byte[] link(String program, byte[] commarea) {
		Context context = new Context();
		context.setupContext(null, "CICSRegion", null);
		if (commarea.length == 0) {
			context.call(program, "CICSRegion", 0, null, null, null);
			return commarea;
		}
		Variable item = new Variable(commarea);
		context.call(program, "CICSRegion", 0, null, new parameterList(new Object[] {item}, new boolean[] {true}), null);
		return item.getBytes();
	}

	public static void main(String[] args) throws IOException {
		CICSRegion region = new CICSRegion(args.length > 0 ? Integer.parseInt(args[0]) : 2006);
		System.out.println("CICS region stand-in listening on port " + region.getPort());
		region.run();
	}
}
