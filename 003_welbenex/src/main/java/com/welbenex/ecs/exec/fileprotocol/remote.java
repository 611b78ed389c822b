package com.welbenex.ecs.exec.fileprotocol;

import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.FileProtocol;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * File protocol that forwards every file operation to a remote file server.
 * Each request starts with a one-byte request code followed by its arguments.
 */
public class remote implements FileProtocol, FileConstants {

    private boolean lineSequential;
    private Socket server;
    private DataInputStream is;
    private DataOutputStream os;

    public static final String getProtocol() {
        return "remote";
    }

    /**
     * Returns false if the socket cannot be opened or the server refuses the file; the requested
     * lineSequential is sent to the server, not stored in the field.
     */
    public final boolean init(String filename, boolean lineSequential) {
        int index;
        int port;
        String site;

        if (filename != null) {
            filename = filename.trim();
        }
        // A trailing ":number" is taken as the port, in any form Integer.decode accepts, e.g.
        // "host:dir/f:0x19A8" gives port 6568; if it does not parse, the default stays and the
        // text is kept in the name.
        index = filename.lastIndexOf(':');
        port = 6584; // default
        if (index >= 0) {
            try {
                port = Integer.decode(filename.substring(index + 1)).intValue();
                filename = filename.substring(0, index);
            } catch (Exception ne) {
                // Use default port
            }
        }
        site = null;
        // The host is what comes before the first remaining colon, so "srv:data/f.dat:7000" yields
        // site "srv", file "data/f.dat", port 7000.
        index = filename.indexOf(':');
        if (index >= 0) {
            site = filename.substring(0, index);
            filename = filename.substring(index + 1);
        }
        // Host lookup order is code base, then the "remotehost" global parameter, then loopback.
        if (site == null && Utilities.getCodeBase() != null) {
            site = Utilities.getCodeBase().getHost();
        }
        if (site == null) {
            site = RuntimeEnvironment.getGlobalParameter("remotehost");
        }
        if (site == null) {
            site = "127.0.0.1";
        }
        try {
            server = new Socket(site, port);
            is = new DataInputStream(server.getInputStream());
            os = new DataOutputStream(server.getOutputStream());
        } catch (Exception e) {
            server = null;
            return false;
        }
        // On hosts whose file separator is not '/', each existing '/' is doubled before the
        // separator is mapped to '/', so "a/b" becomes "a//b"; index skips both slashes so the
        // loop ends.
        if (Context.getGlobalFileCharacter() != '/') {
            index = 0;
            do {
                index = filename.indexOf('/', index);
                if (index >= 0) {
                    filename = filename.substring(0, index) + '/' +
                            filename.substring(index);
                            index += 2;
                }
            } while (index >= 0);
            // convert file separator character
            filename = filename.replace(
                            Context.getGlobalFileCharacter(), '/');
        }
        // Request code 1 opens the session: line-sequential flag, then the name; the server
        // answers with one boolean.
        try {
            os.writeByte(1);
            os.writeBoolean(lineSequential);
            writeString(os, filename);
            return is.readBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    public final void setLineSequential(boolean state) {
        lineSequential = state;
    }

    public final int write(byte[] data, int offset, int length) {

        try {
            os.writeByte(5);
            // Only the requested slice is copied so the length prefix matches what the server
            // reads.
            byte[] byteArray = new byte[length];
            System.arraycopy(data, offset, byteArray, 0, length);
            writeBytes(os, byteArray);
            return is.readInt();
        } catch (Exception e) {
            // -93 is the value every int request here returns when the connection fails.
            return -STATUS_UNAVAILABLE;
        }
    }

    public final int read(byte[] data, int offset, int length) {
        int returnCode;

        try {
            os.writeByte(4);
            os.writeInt(length);
            // The reply carries the return code first, then the byte count, then the bytes
            // themselves.
            returnCode = is.readInt();
            int count = is.readInt();
            // A count outside 0..length is rejected before reading so the caller's buffer is never
            // overrun; the stream is then left with unread bytes.
            if (count < 0 || count > length) {
                return -STATUS_UNAVAILABLE;
            }
            is.readFully(data, offset, count);
            return returnCode;
        } catch (Exception e) {
            return -STATUS_UNAVAILABLE;
        }
    }

    public final int close(int mode) {
        try {
            os.writeByte(3);
            os.writeInt(mode);
            return is.readInt();
        } catch (Exception e) {
            return -STATUS_UNAVAILABLE;
        }
    }

    public final int open(int mode) {
        try {
            os.writeByte(2);
            os.writeInt(mode);
            return is.readInt();
        } catch (Exception e) {
            return -STATUS_UNAVAILABLE;
        }
    }

    public final long getFilePointer() {
        // The server replies with a long; -93 is returned on failure, so callers cannot tell it
        // from a real position without other checks.
        try {
            os.writeByte(9);
            return is.readLong();
        } catch (Exception e) {
            return -STATUS_UNAVAILABLE;
        }
    }

    public final int seek(long location) {
        try {
            os.writeByte(8);
            os.writeLong(location);
            return is.readInt();
        } catch (Exception e) {
            return -STATUS_UNAVAILABLE;
        }
    }

    public final long length() {
        try {
            os.writeByte(7);
            return is.readLong();
        } catch (Exception e) {
            return -STATUS_UNAVAILABLE;
        }
    }

    public final int backup() {
        try {
            os.writeByte(6);
            return is.readInt();
        } catch (Exception e) {
            return -STATUS_UNAVAILABLE;
        }
    }

    /**
     * Capability queries answer false when the request fails, the same as a negative reply.
     */
    public final boolean isStream() {
        try {
            os.writeByte(10);
            return is.readBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean isReadable() {
        try {
            os.writeByte(11);
            return is.readBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean isWritable() {
        try {
            os.writeByte(12);
            return is.readBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean isSeekable() {
        try {
            os.writeByte(13);
            return is.readBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean isOpen() {
        try {
            os.writeByte(14);
            return is.readBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Apply a read lock to this file descriptor at the specified position.
     * A lock handle is returned for lock identification purposes.
     * <p>
     * @param position position in file to apply the lock
     * @param size amount of file to lock
     *
     * @return a lock handle indicating success or failure of the lock operation,
     *         or -1 if the request could not be sent
     */
    public final int readLock(long position, int size) {
        try {
            os.writeByte(15);
            os.writeLong(position);
            os.writeInt(size);
            return is.readInt();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Unapply a read lock on a file descriptor for the specified
     * position.
     * <p>
     * @param position position in file of the lock
     * @param size amount of file locked
     *
     * @return whether the unlock request was sent.
     */
    public final boolean readUnlock(long position, int size) {
        // Unlock requests expect no reply, so true means only that the bytes were written, not
        // that the server released the lock.
        try {
            os.writeByte(16);
            os.writeLong(position);
            os.writeInt(size);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unapply a read lock on a file descriptor for the specified
     * lock handle.
     * <p>
     * @param lockHandle A previously acquired lock handle
     *
     * @return whether the unlock request was sent.
     */
    public final boolean readUnlock(int lockHandle) {
        try {
            os.writeByte(17);
            os.writeInt(lockHandle);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Apply a write lock to this file descriptor at the specified position.
     * A lock handle is returned for lock identification purposes.
     * <p>
     * @param position position in file to apply the lock
     * @param size amount of file to lock
     *
     * @return a lock handle indicating success or failure of the lock operation,
     *         or -1 if the request could not be sent
     */
    public final int writeLock(long position, int size) {
        try {
            os.writeByte(18);
            os.writeLong(position);
            os.writeInt(size);
            return is.readInt();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Unapply a write lock on a file descriptor for the specified
     * position.
     * <p>
     * @param position position in file of the lock
     * @param size amount of file locked
     *
     * @return whether the unlock request was sent.
     */
    public final boolean writeUnlock(long position, int size) {
        try {
            os.writeByte(19);
            os.writeLong(position);
            os.writeInt(size);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unapply a write lock on a file descriptor for the specified
     * lock handle.
     * <p>
     * @param lockHandle A previously acquired lock handle
     *
     * @return whether the unlock request was sent.
     */
    public final boolean writeUnlock(int lockHandle) {
        try {
            os.writeByte(20);
            os.writeInt(lockHandle);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The length prefix is a four-byte int; a negative value makes the array allocation fail and
     * null is returned.
     */
    private final byte[] readBytes(DataInputStream is) {
        int length;

        try {
            length = is.readInt();
            byte[] outByte = new byte[length];
            is.readFully(outByte);
            return outByte;
        } catch (Exception e) {
            return null;
        }
    }

    private final boolean writeBytes(DataOutputStream os, byte[] data) {
        int length;

        try {
            length = data.length;
            os.writeInt(length);
            os.write(data, 0, length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Strings go as a four-byte char count followed by two-byte UTF-16 units, e.g. "ab" is 4 + 2 +
     * 2 = 8 bytes.
     */
    private final boolean writeString(DataOutputStream os, String data) {
        int length;
        int counter;

        try {
            length = data.length();
            os.writeInt(length);
            counter = 0;
            while (counter < length) {
                os.writeChar(data.charAt(counter));
                counter++;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Exposes the socket itself; null after a failed connect.
     */
    public final Object getObject() {
        return server;
    }

    public void setBlockSize(int blockSize) {
    }

    /**
     * Every request writes directly to the socket stream; flush is only needed if buffering is
     * added beneath it.
     */
    public void flush() {
        try {
            if (os != null) {
                os.flush();
            }
        } catch (Exception e) {
        }
    }

}
