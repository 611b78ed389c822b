package com.welbenex.ecs.exec;

/**
 * The open mode of a file of the indexed-file engine, and what it allows.
 */
public abstract class fileOpenMode implements FileConstants {
	int mode;
	boolean newFile;

	public abstract boolean fileIsOpen();

	public abstract int close();

	/**
	 * The mode argument is ignored.
	 */
	public int close(int mode) {
		return close();
	}

	public boolean isInput() {
		return fileIsOpen() && mode == OPEN_INPUT;
	}

	public boolean isOutput() {
		return fileIsOpen() && mode == OPEN_OUTPUT;
	}

	public boolean isIO() {
		return fileIsOpen() && mode == OPEN_IO;
	}

	public boolean isExtend() {
		return fileIsOpen() && mode == OPEN_EXTEND;
	}

	/**
	 * Output and extend count as writable, as well as I-O.
	 */
	public boolean isWritable() {
		return fileIsOpen() && mode != OPEN_INPUT;
	}

	public boolean isReadable() {
		return fileIsOpen() && (mode == OPEN_INPUT || mode == OPEN_IO);
	}

	/** True when the last open made the file. */
	public boolean isNewFile() {
		return newFile;
	}
}
