package com.welbenex.ecs.exec;

/**
 * A way to reach a file's bytes (a local file, a file on another host...). The protocol is named by
 * the static {@code getProtocol()} of the implementing class.
 */
public interface FileProtocol {
	/**
	 * Implementations must also declare the static getProtocol(), which an interface cannot
	 * require.
	 */
	boolean init(String filename, boolean lineSequential);

	void setLineSequential(boolean state);

	int open(int mode);

	int close(int mode);

	/**
	 * Both read and write act on length bytes of data, starting at offset.
	 */
	int read(byte[] data, int offset, int length);

	int write(byte[] data, int offset, int length);

	long getFilePointer();

	int seek(long location);

	long length();

	int backup();

	boolean isStream();

	boolean isReadable();

	boolean isWritable();

	boolean isSeekable();

	boolean isOpen();

	int readLock(long position, int size);

	boolean readUnlock(long position, int size);

	/**
	 * A lock can be released either by its position and size or by an int handle.
	 */
	boolean readUnlock(int lockHandle);

	int writeLock(long position, int size);

	boolean writeUnlock(long position, int size);

	boolean writeUnlock(int lockHandle);

	Object getObject();

	void setBlockSize(int blockSize);

	void flush();
}
