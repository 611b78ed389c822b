/*
 * Stand-in for the CICS Transaction Gateway Java client (ctgclient.jar), which no package
 * registry serves: the connection to a gateway. This one talks straight to the stand-in region
 * (com.welbenex.stubs.cics.CICSRegion) over TCP; per request it sends the program, the
 * transaction id, the extend mode, the LUW token and the COMMAREA, and reads back the return
 * code, the abend code, the extend mode, the LUW token and the COMMAREA.
 */
package ibm.cics.jgate.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;

public class JavaGateway {
	private String host;
	private int port;
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	/** @param url tcp://host:port (the port defaults to 2006) */
	public void setURL(String url) throws IOException {
		try {
			URI uri = new URI(url.trim());
			if (uri.getHost() == null) throw new IOException("No host in gateway URL " + url);
			host = uri.getHost();
			port = uri.getPort() < 0 ? 2006 : uri.getPort();
		} catch (NullPointerException | java.net.URISyntaxException e) {
			throw new IOException("Gateway URL not valid: " + url, e);
		}
	}

	public void open() throws IOException {
		if (host == null) throw new IOException("No gateway URL set");
		socket = new Socket(host, port);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	public void close() throws IOException {
		if (socket != null) socket.close();
		socket = null;
	}

	public void flow(GatewayRequest request) throws IOException {
		if (socket == null) throw new IOException("JavaGateway is not open");
		ECIRequest eci = (ECIRequest) request;
		int length = eci.Commarea == null ? 0 : Math.min(eci.Commarea_Length, eci.Commarea.length);
		out.writeUTF(eci.Program == null ? "" : eci.Program.trim());
		out.writeUTF(eci.Transid == null ? "" : eci.Transid.trim());
		out.writeInt(eci.Extend_Mode);
		out.writeInt(eci.Luw_Token);
		out.writeInt(length);
		if (length > 0) out.write(eci.Commarea, 0, length);
		out.flush();
		eci.rc = in.readInt();
		eci.Abend_Code = in.readUTF();
		eci.Extend_Mode = in.readInt();
		eci.Luw_Token = in.readInt();
		in.readFully(length > 0 ? eci.Commarea : new byte[0], 0, in.readInt());
		if (eci.Callback != null) {
			eci.Callback.setResults(eci);
			eci.Callback.run();
		}
	}
}
