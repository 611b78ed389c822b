package com.welbenex.ecs.exec;

/**
 * Chooses one file-locking implementation per JVM and forwards every call to it; when none could
 * be loaded, each method falls back to a no-lock result.
 */
public class LockFile {
	private static final String LOCK_FILE_CHANNEL = "com.welbenex.ecs.exec.jdk14.LockFileChannel";
	private static final String LOCK_FILE_RENAME = "com.welbenex.ecs.exec.LockFileRename";
	private static LockFileInterface lockFile;

	// This static constructor instantiates the right lockFile implementation
	// based on the LOCK-FILE global variable, or things it finds in the classpath.
	static {
		initializeLockFileInstance();
	}

	private static void initializeLockFileInstance() {
		Class<?> c = null;
		// LOCK-FILE may be an alias (JDK11, JDK14), a short suffix appended to this class's
		// package and name, or a fully qualified class name in dotted or slash form, with or
		// without ".class".
		String lockFileExtension = RuntimeEnvironment.getGlobalParameter("LOCK-FILE");
		if (lockFileExtension != null) {
			if (lockFileExtension.equalsIgnoreCase("JDK11")) {
				lockFileExtension = LOCK_FILE_RENAME;
			} else if (lockFileExtension.equalsIgnoreCase("JDK14")) {
				lockFileExtension = LOCK_FILE_CHANNEL;
			}

			// Turns a path form such as "a/b/LockFileX.class" into "a.b.LockFileX" so that
			// Class.forName can load it.
			lockFileExtension = lockFileExtension.replace('/', '.');
			if (lockFileExtension.endsWith(".class")) {
				lockFileExtension = lockFileExtension.substring(0, lockFileExtension.length() - 6);
			}
		}

		// A value without a dot is taken as a suffix, so "Rename" loads LockFileRename; a suffix
		// that fails to load is then retried as a bare class name.
		if (lockFile == null && lockFileExtension != null && lockFileExtension.indexOf('.') < 0) {
			// if the extension is the name not a full class spec, add locking prefix
			try {
				c = Class.forName("com.welbenex.ecs.exec.LockFile" + lockFileExtension);
				lockFile = (LockFileInterface) c.newInstance();
			} catch (Throwable t) {
				c = null;
			}
		}

		if (lockFile == null && lockFileExtension != null) {
			try {
				c = Class.forName(lockFileExtension);
				lockFile = (LockFileInterface) c.newInstance();
			} catch (Throwable t) {
				c = null;
			}
		}

		// With no setting, or a setting that failed, the rename implementation is preferred over
		// the channel one.
		if (lockFile == null) {
			try {
				c = Class.forName(LOCK_FILE_RENAME);
				lockFile = (LockFileInterface) c.newInstance();
			} catch (Throwable t) {
				c = null;
			}
		}

		if (lockFile == null) {
			try {
				c = Class.forName(LOCK_FILE_CHANNEL);
				lockFile = (LockFileInterface) c.newInstance();
			} catch (Throwable t) {
				c = null;
			}
		}

		// The class printed is the last one attempted, so it is null whenever the last attempt
		// failed.
		if (RuntimeEnvironment.isGlobalParameter("LOCK_FILE_VERBOSE")) {
			System.out.println("LockFile in use: " + lockFile + ", class=" + c);
		}
	}

	/**
	 * Lock the file so that readers, writers, and deleters will be denied. Any
	 * access to the file from another application or process will be denied.
	 * 
	 * @param file
	 * @param filename
	 * @param openMode
	 * @return an object which should be passed to releaseSharing, or null when no
	 *         locking implementation is available
	 */
	public static String sharingNoOthers(Object file, String filename, int openMode) throws LockedFileException {
		if (lockFile == null)
			return null;
		else
			return lockFile.sharingNoOthers(file, filename, openMode);
	}

	/**
	 * Lock the file such that other readers are allowed, but all writers and
	 * deleters will be denied. Any access to the file from another application or
	 * process that writes the file or deletes the file will be denied.
	 * 
	 * @param file
	 * @param filename
	 * @param openMode
	 * @return an object which should be passed to releaseSharing, or null when no
	 *         locking implementation is available
	 */
	public static String sharingReadOnly(Object file, String filename, int openMode) throws LockedFileException {
		if (lockFile == null)
			return null;
		else
			return lockFile.sharingReadOnly(file, filename, openMode);
	}

	/**
	 * Lock the file such that all other readers, writers, and deleters will be
	 * allowed except for accessing this same file in any mode other than the one
	 * requested here.
	 * 
	 * @param file
	 * @param filename
	 * @param openMode
	 * @return an object which should be passed to releaseSharing, or null when no
	 *         locking implementation is available
	 */
	public static String sharingAllOthers(Object file, String filename, int openMode) throws LockedFileException {
		if (lockFile == null)
			return null;
		else
			return lockFile.sharingAllOthers(file, filename, openMode);
	}

	/**
	 * Release the locking of the file as identified by the lockRetObj that was
	 * returned from a previous call to one of the sharing* methods.
	 * 
	 * @param file
	 * @param lockRetObj
	 * @return the result of the implementation, false when no locking
	 *         implementation is available
	 */
	public static boolean releaseSharing(Object file, String lockRetObj) {
		if (lockFile == null)
			return false;
		else
			return lockFile.releaseSharing(file, lockRetObj);
	}

	/**
	 * Release all file sharing locks held by the implementation.
	 */
	public static void releaseSharing() {
		if (lockFile != null)
			lockFile.releaseSharing();
	}

	/**
	 * Return an indication if the implementation we are using in this run uses
	 * exclusive locking during OPEN or only while allocate/write.
	 * 
	 * @return true if exclusive locking while open, false otherwise
	 */
	public static boolean isLockWhileOpen() {
		boolean lockWhileOpen = false;
		if (lockFile != null)
			lockWhileOpen = lockFile.isLockWhileOpen();
		return lockWhileOpen;
	}

	/**
	 * Let the implementation transform the openMode.
	 * 
	 * @param openMode
	 * @return the openMode as transformed by the implementation, or the supplied
	 *         openMode when no locking implementation is available
	 */
	public static int transformOpenMode(int openMode) {
		if (lockFile != null)
			return lockFile.transformOpenMode(openMode);
		return openMode;
	}

}
