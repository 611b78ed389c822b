package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IEzasoketContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * The sockets of one program for CALL 'EZASOKET': a table from descriptor (0, 1, 2, ... in
 * order of SOCKET calls) to a TCP channel. Results are 0 or the ERRNO that EZASOKET maps:
 * 5 I/O error (connection refused or broken), 6 NAME is not an AF_INET (2) address, 42 close
 * failed, 10217 descriptor not connected for RECV/WRITE, 10220 unknown descriptor, 10221
 * descriptor already connected, 10666 receive failed.
 */
public class EzasoketContext implements IEzasoketContext {
	private static final int AF_INET = 2;

	private final Map<Integer, SocketChannel> sockets = new HashMap<Integer, SocketChannel>();
	private int nextDescriptor = 0;

	@Override
	public int getSocket() throws Exception {
		SocketChannel channel = SocketChannel.open();
		// Descriptors are never reused, so a closed number answers 10220 on every later call.
		sockets.put(nextDescriptor, channel);
		return nextDescriptor++;
	}

	@Override
	public int closeSocket(int descriptor) {
		// The descriptor is removed before closing, so a close that fails still frees it.
		SocketChannel channel = sockets.remove(descriptor);
		if (channel == null) return 10220;
		try {
			channel.close();
			return 0;
		} catch (IOException e) {
			return 42;
		}
	}

	/**
	 * NAME is the SOCKADDR structure: FAMILY (halfword), PORT (halfword), IP-ADDRESS (fullword),
	 * RESERVED, all big-endian.
	 */
	@Override
	public int connectSocket(int descriptor, IDatatype name) {
		SocketChannel channel = sockets.get(descriptor);
		if (channel == null) return 10220;
		// A second CONNECT on one descriptor is refused instead of being passed to the channel.
		if (channel.isConnected()) return 10221;
		byte[] sockaddr = name.toByteArray();
		// The family is the first big-endian halfword, so bytes 00 02 mean AF_INET. Fewer than 8
		// bytes cannot hold the family, port and address.
		if (sockaddr.length < 8 || (((sockaddr[0] & 0xff) << 8) | (sockaddr[1] & 0xff)) != AF_INET) return 6;
		// Example: bytes 1F 90 give port 8080.
		int port = ((sockaddr[2] & 0xff) << 8) | (sockaddr[3] & 0xff);
		try {
			byte[] address = {sockaddr[4], sockaddr[5], sockaddr[6], sockaddr[7]};
			channel.connect(new InetSocketAddress(InetAddress.getByAddress(address), port));
			return 0;
		} catch (IOException e) {
			return 5;
		}
	}

	/**
	 * Puts the host's first IPv4 address into the first four bytes of HOSTENT.
	 */
	@Override
	public int getHostByName(String host, IDatatype hostent) {
		try {
			// Trailing spaces of the name are trimmed. A name can resolve to IPv6 addresses as
			// well, and only the first 4-byte address is used.
			for (InetAddress address : InetAddress.getAllByName(host.trim())) {
				if (address.getAddress().length == 4) {
					byte[] entry = hostent.toByteArray();
					// A HOSTENT shorter than four bytes takes only the address bytes that fit.
					System.arraycopy(address.getAddress(), 0, entry, 0, Math.min(4, entry.length));
					hostent.fromByteArray(entry);
					return 0;
				}
			}
		} catch (IOException e) {
		}
		// An unknown host, a failed lookup or a host with no IPv4 address all return -1.
		return -1;
	}

	/**
	 * RETCODE receives this host's IPv4 address as a 32-bit number.
	 */
	@Override
	public int getHostId(IDatatype retcode) {
		try {
			byte[] a = InetAddress.getLocalHost().getAddress();
			if (a.length != 4) return -1;
			retcode.fromInt(((a[0] & 0xff) << 24) | ((a[1] & 0xff) << 16) | ((a[2] & 0xff) << 8) | (a[3] & 0xff));
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Waits for data and receives at most nBytes into the front of BUF; RETCODE is the count,
	 * 0 when the partner has closed the connection.
	 */
	@Override
	public int recvFromSocket(int descriptor, int nBytes, IDatatype buffer, IDatatype retcode) {
		SocketChannel channel = sockets.get(descriptor);
		// A socket that is not connected answers 10217, the same as an unknown descriptor.
		if (channel == null || !channel.isConnected()) return 10217;
		byte[] data = buffer.toByteArray();
		try {
			// At most nBytes are read, and never more than BUF holds; the bytes after the count
			// keep their old contents. select puts channels back to blocking, so this read waits.
			int count = channel.read(ByteBuffer.wrap(data, 0, Math.min(nBytes, data.length)));
			// End of stream (-1) is reported as a count of 0.
			if (count < 0) count = 0;
			buffer.fromByteArray(data);
			retcode.fromInt(count);
			return 0;
		} catch (IOException e) {
			return 10666;
		}
	}

	@Override
	public int writeToSocket(int descriptor, int nBytes, IDatatype buffer, IDatatype retcode) {
		SocketChannel channel = sockets.get(descriptor);
		if (channel == null || !channel.isConnected()) return 10217;
		try {
			// nBytes must be between 0 and the length of BUF.
			ByteBuffer data = ByteBuffer.wrap(buffer.toByteArray(), 0, nBytes);
			while (data.hasRemaining()) channel.write(data);
			retcode.fromInt(nBytes);
			return 0;
		} catch (IOException e) {
			return 5;
		}
	}

	/**
	 * The parameters after the function name: MAXSOC, TIMEOUT (seconds and microseconds, two
	 * fullwords; negative seconds wait without limit), the read, write and exception masks to
	 * test, the three masks returned, ERRNO and RETCODE. Descriptor n is bit n mod 32, counted
	 * from the right, of fullword n / 32. RETCODE is the number of ready bits, 0 on timeout.
	 */
	@Override
	public int select(Object[] params) {
		IDatatype errno = (IDatatype) params[9];
		IDatatype retcode = (IDatatype) params[10];
		int maxsoc = ((IDatatype) params[1]).toInt();
		byte[] timeout = ((IDatatype) params[2]).toByteArray();
		// A TIMEOUT shorter than 8 bytes is read as whole seconds, with no microseconds.
		long seconds = timeout.length >= 8 ? fullword(timeout, 0) : ((IDatatype) params[2]).toInt();
		long micros = timeout.length >= 8 ? fullword(timeout, 4) : 0;
		byte[] readMask = ((IDatatype) params[3]).toByteArray();
		byte[] writeMask = ((IDatatype) params[4]).toByteArray();
		byte[][] returned = new byte[3][];
		for (int i = 0; i < 3; i++) returned[i] = new byte[((IDatatype) params[6 + i]).toByteArray().length];
		int ready = 0;
		Map<Integer, SocketChannel> registered = new HashMap<Integer, SocketChannel>();
		try {
			try (Selector selector = Selector.open()) {
				// Only descriptors below MAXSOC that are connected and named in a mask are
				// registered.
				for (int d = 0; d < maxsoc; d++) {
					SocketChannel channel = sockets.get(d);
					int ops = (isSet(readMask, d) ? SelectionKey.OP_READ : 0) | (isSet(writeMask, d) ? SelectionKey.OP_WRITE : 0);
					if (channel == null || !channel.isConnected() || ops == 0) continue;
					// A channel must be non-blocking before register; the finally block puts it
					// back to blocking.
					channel.configureBlocking(false);
					registered.put(d, channel);
					// The descriptor is attached to its key, so each ready key maps back to its
					// mask bit.
					channel.register(selector, ops, d);
				}
				// Example: 2 seconds and 500000 microseconds give 2500 ms.
				long millis = seconds * 1000 + micros / 1000;
				// Negative seconds wait without limit and zero polls. Any other wait lasts at
				// least 1 ms, because select(0) would wait forever.
				if (seconds < 0) selector.select();
				else if (millis == 0 && micros == 0) selector.selectNow();
				else selector.select(Math.max(1, millis));
				for (SelectionKey key : selector.selectedKeys()) {
					int d = (Integer) key.attachment();
					// A descriptor that is ready for both reading and writing counts twice in
					// RETCODE.
					if (key.isReadable()) { setBit(returned[0], d); ready++; }
					if (key.isWritable()) { setBit(returned[1], d); ready++; }
				}
			}
		} catch (IOException e) {
			errno.fromText("00005");
			retcode.fromText("-1");
			return 5;
		} finally {
			// This runs on both success and failure, so later RECV and WRITE calls block again.
			for (SocketChannel channel : registered.values()) {
				try {
					channel.configureBlocking(true);
				} catch (IOException e) {
				}
			}
		}
		// The masks are copied back only on success; after an I/O error the caller's items are
		// left as they were.
		for (int i = 0; i < 3; i++) ((IDatatype) params[6 + i]).fromByteArray(returned[i]);
		retcode.fromInt(ready);
		return 0;
	}

	private static int fullword(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	private static int maskByte(int descriptor) {
		// Fullwords are big-endian, so bit 0 of a fullword is in its last byte. Example:
		// descriptor 9 is bit 1 of byte 2, and descriptor 33 is bit 1 of byte 7.
		return (descriptor / 32) * 4 + 3 - (descriptor % 32) / 8;
	}

	private static boolean isSet(byte[] mask, int descriptor) {
		int i = maskByte(descriptor);
		// A descriptor beyond the mask's length reads as not set, and setBit ignores it.
		return i < mask.length && (mask[i] >> (descriptor % 8) & 1) != 0;
	}

	private static void setBit(byte[] mask, int descriptor) {
		int i = maskByte(descriptor);
		if (i < mask.length) mask[i] |= 1 << (descriptor % 8);
	}
}
