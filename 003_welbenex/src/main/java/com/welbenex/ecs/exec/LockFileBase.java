package com.welbenex.ecs.exec;

/**
 * What the file-sharing implementations share: an opener that lets others in takes a shared hold,
 * one that does not an exclusive one; holds last while the file is open.
 */
public abstract class LockFileBase implements LockFileInterface {
	/** Takes a hold on the file, exclusive or shared; returns the token to release it. */
	protected abstract String share(String filename, boolean exclusive) throws LockedFileException;

	@Override
	public String sharingNoOthers(Object file, String filename, int openMode) throws LockedFileException {
		// An exclusive hold means that any other holder, shared or not, makes the open fail.
		return share(filename, true);
	}

	@Override
	public String sharingReadOnly(Object file, String filename, int openMode) throws LockedFileException {
		// Read-only and all-others sharing take the same shared hold, and the open mode is not
		// used.
		return share(filename, false);
	}

	@Override
	public String sharingAllOthers(Object file, String filename, int openMode) throws LockedFileException {
		return share(filename, false);
	}

	@Override
	public boolean isLockWhileOpen() {
		return true;
	}

	@Override
	public int transformOpenMode(int openMode) {
		// Open modes pass through unchanged.
		return openMode;
	}
}
