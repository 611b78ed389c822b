package com.welbenex.ecs.exec;

/**
 * A file-sharing lock implementation, loaded by {@link LockFile}. The sharing methods return a token
 * to hand to {@link #releaseSharing(Object, String)}.
 */
public interface LockFileInterface {
	String sharingNoOthers(Object file, String filename, int openMode) throws LockedFileException;

	String sharingReadOnly(Object file, String filename, int openMode) throws LockedFileException;

	String sharingAllOthers(Object file, String filename, int openMode) throws LockedFileException;

	/**
	 * lockRetObj is the token that one of the sharing calls returned.
	 */
	boolean releaseSharing(Object file, String lockRetObj);

	void releaseSharing();

	boolean isLockWhileOpen();

	/**
	 * LockFileBase returns the mode unchanged.
	 */
	int transformOpenMode(int openMode);
}
