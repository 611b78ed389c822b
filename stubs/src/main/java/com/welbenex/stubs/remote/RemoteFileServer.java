package com.welbenex.stubs.remote;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.stubs.LoopbackServer;

/**
 * Stands in for the file server that the runtime's {@code remote} file protocol talks to (no such
 * server is in the repository): it serves the files of one local directory on a port of this
 * machine. Each connection is one file; the client sends a one-byte request code and its
 * arguments, the server answers as {@code com.welbenex.ecs.exec.fileprotocol.remote} reads.
 * <p>
 * {@code java -cp runtime.jar com.welbenex.stubs.remote.RemoteFileServer <dir> [port]} (port 6584
 * by default) listens on 127.0.0.1.
 */
public class RemoteFileServer extends LoopbackServer implements FileConstants {
	private final File root;

	public RemoteFileServer(File root, int port) throws IOException {
		super(port);
		this.root = root.getCanonicalFile();
		start("remote file");
	}

	public static void main(String[] args) throws Exception {
		RemoteFileServer s = new RemoteFileServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 6584);
		System.out.println("serving " + s.root + " on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}

	/** One client's file. */
	private final class Session {
		File file;
		boolean lineSequential;
		RandomAccessFile raf;
		int mode;
		long lastRecord = -1;
		final Map<Integer, FileLock> locks = new HashMap<>();
		int nextHandle = 1;

		boolean init(String name, boolean lineSequential) throws IOException {
			File f = new File(root, name).getCanonicalFile();
			if (!f.getPath().startsWith(root.getPath() + File.separator))
				return false;
			file = f;
			this.lineSequential = lineSequential;
			return true;
		}

		int open(int mode) throws IOException {
			if (raf != null)
				return STATUS_OPEN;
			if (mode != OPEN_OUTPUT && !file.isFile())
				return STATUS_NO_FILE;
			raf = new RandomAccessFile(file, mode == OPEN_INPUT ? "r" : "rw");
			if (mode == OPEN_OUTPUT)
				raf.setLength(0);
			if (mode == OPEN_EXTEND)
				raf.seek(raf.length());
			this.mode = mode;
			return 0;
		}

		int close() throws IOException {
			if (raf == null)
				return STATUS_NOT_OPEN;
			for (FileLock l : locks.values())
				l.release();
			locks.clear();
			raf.close();
			raf = null;
			return 0;
		}

		int lock(long position, int size, boolean shared) {
			if (raf == null)
				return -1;
			try {
				FileLock l = raf.getChannel().tryLock(position, size, shared);
				if (l == null)
					return -1;
				locks.put(nextHandle, l);
				return nextHandle++;
			} catch (OverlappingFileLockException | IOException e) {
				return -1;
			}
		}

		void unlock(long position, int size) throws IOException {
			for (Map.Entry<Integer, FileLock> e : locks.entrySet())
				if (e.getValue().position() == position && e.getValue().size() == size) {
					unlock(e.getKey());
					return;
				}
		}

		void unlock(int handle) throws IOException {
			FileLock l = locks.remove(handle);
			if (l != null)
				l.release();
		}
	}

	@Override
	protected void serve(Socket socket) {
		Session f = new Session();
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				int code = in.readUnsignedByte();
				switch (code) {
				case 1:
					boolean ls = in.readBoolean();
					char[] name = new char[in.readInt()];
					for (int i = 0; i < name.length; i++)
						name[i] = in.readChar();
					out.writeBoolean(f.init(new String(name), ls));
					break;
				case 2:
					out.writeInt(f.open(in.readInt()));
					break;
				case 3:
					in.readInt();
					out.writeInt(f.close());
					break;
				case 4:
					read(f, in.readInt(), out);
					break;
				case 5:
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					out.writeInt(write(f, data));
					break;
				case 6:
					out.writeInt(backup(f));
					break;
				case 7:
					out.writeLong(f.raf == null ? f.file.length() : f.raf.length());
					break;
				case 8:
					long at = in.readLong();
					if (f.raf != null)
						f.raf.seek(at);
					out.writeInt(f.raf == null ? STATUS_NOT_OPEN : 0);
					break;
				case 9:
					out.writeLong(f.raf == null ? -1 : f.raf.getFilePointer());
					break;
				case 10:
					out.writeBoolean(f.lineSequential);
					break;
				case 11:
					out.writeBoolean(f.raf != null && (f.mode == OPEN_INPUT || f.mode == OPEN_IO));
					break;
				case 12:
					out.writeBoolean(f.raf != null && f.mode != OPEN_INPUT);
					break;
				case 13:
					out.writeBoolean(!f.lineSequential);
					break;
				case 14:
					out.writeBoolean(f.raf != null);
					break;
				case 15:
				case 18:
					out.writeInt(f.lock(in.readLong(), in.readInt(), code == 15));
					break;
				case 16:
				case 19:
					f.unlock(in.readLong(), in.readInt());
					continue;
				case 17:
				case 20:
					f.unlock(in.readInt());
					continue;
				default:
					return;
				}
				out.flush();
			}
		} catch (EOFException e) {
			// the client went away
		} catch (IOException e) {
			System.err.println("remote file session: " + e);
		} finally {
			try {
				if (f.raf != null)
					f.close();
			} catch (IOException e) {
			}
		}
	}

	/** Replies return code, count and bytes: a line (without its end) or up to length bytes; 10 at the end. */
	private static void read(Session f, int length, DataOutputStream out) throws IOException {
		if (f.raf == null || f.mode == OPEN_OUTPUT || f.mode == OPEN_EXTEND) {
			out.writeInt(f.raf == null ? STATUS_NOT_OPEN : STATUS_NOT_READABLE);
			out.writeInt(0);
			return;
		}
		f.lastRecord = f.raf.getFilePointer();
		byte[] b = new byte[length];
		int n = 0;
		if (f.lineSequential) {
			int c = f.raf.read();
			if (c < 0)
				n = -1;
			for (; c >= 0 && c != '\n'; c = f.raf.read())
				if (n < length && c != '\r')
					b[n++] = (byte) c;
		} else
			n = f.raf.read(b, 0, length);
		out.writeInt(n < 0 ? STATUS_AT_END : 0);
		out.writeInt(Math.max(n, 0));
		out.write(b, 0, Math.max(n, 0));
	}

	private static int write(Session f, byte[] data) throws IOException {
		if (f.raf == null || f.mode == OPEN_INPUT)
			return f.raf == null ? STATUS_NOT_OPEN : STATUS_NOT_WRITABLE;
		f.lastRecord = f.raf.getFilePointer();
		f.raf.write(data);
		if (f.lineSequential)
			f.raf.write('\n');
		return 0;
	}

	/** Goes back to the start of the record last read or written. */
	private static int backup(Session f) throws IOException {
		if (f.raf == null || f.lastRecord < 0)
			return f.raf == null ? STATUS_NOT_OPEN : STATUS_NO_CURRENT;
		f.raf.seek(f.lastRecord);
		return 0;
	}
}
