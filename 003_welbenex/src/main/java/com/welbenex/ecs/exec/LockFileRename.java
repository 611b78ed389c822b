package com.welbenex.ecs.exec;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * File sharing by marker files, the way it was done before FileChannel locks (LOCK-FILE alias
 * JDK11): each opener leaves a marker {@code <name>.lk.<x|s>.<pid>.<n>} beside the file, x for an
 * opener that lets no one else in, s for one that lets others in. Markers are looked at and made
 * only while holding the guard {@code <name>.lkg}, which {@link File#createNewFile()} takes
 * atomically. A marker whose process has ended holds nothing and is removed; the token returned is
 * the marker's path.
 */
public class LockFileRename extends LockFileBase {
	/**
	 * The PID in each marker lets other processes tell a live holder from one that has ended.
	 */
	private static final long PID = ProcessHandle.current().pid();
	/**
	 * These are the markers held by this JVM; the shutdown hook deletes those still held.
	 */
	private static final Set<File> held = new HashSet<>();
	/**
	 * count keeps marker names unique when one process opens the same file more than once.
	 */
	private static int count;

	static {
		// Markers still held are deleted when the JVM exits normally.
		Runtime.getRuntime().addShutdownHook(new Thread(LockFileRename::releaseAll));
	}

	/**
	 * synchronized orders only the threads of this JVM; the guard file orders processes.
	 */
	private static synchronized String take(String filename, boolean exclusive) throws LockedFileException {
		File f;
		try {
			// The canonical path lets different spellings of one file meet at the same markers.
			f = new File(filename).getCanonicalFile();
		} catch (IOException e) {
			f = new File(filename).getAbsoluteFile();
		}
		File dir = f.getParentFile();
		String prefix = f.getName() + ".lk.";
		File guard = new File(dir, f.getName() + ".lkg");
		try {
			// A guard older than 10 s is deleted as stale. Otherwise the loop retries every 5 ms
			// and gives up after 400 tries, about 2 s.
			for (int i = 0; !guard.createNewFile(); i++) {
				if (guard.lastModified() < System.currentTimeMillis() - 10000)
					guard.delete(); // left by a run that ended while holding it
				else if (i == 400)
					throw new LockedFileException(filename + " is busy");
				else
					Thread.sleep(5);
			}
		} catch (IOException | InterruptedException e) {
			throw new LockedFileException(filename + ": " + e);
		}
		try {
			String[] names = dir.list((d, n) -> n.startsWith(prefix));
			for (String n : names == null ? new String[0] : names) {
				String[] p = n.substring(prefix.length()).split("\\.");
				// Names that do not have the shape x|s.pid.n are skipped, not removed.
				if (p.length != 3 || !p[1].matches("\\d+"))
					continue;
				// A marker of an ended process is removed. A live marker, this process's own
				// included, refuses an exclusive request, and a live x marker refuses any request.
				if (ProcessHandle.of(Long.parseLong(p[1])).isEmpty())
					new File(dir, n).delete();
				else if (exclusive || p[0].equals("x"))
					throw new LockedFileException(filename + " is open by another opener");
			}
			File marker = new File(dir, prefix + (exclusive ? "x." : "s.") + PID + "." + ++count);
			if (!marker.createNewFile())
				throw new LockedFileException(filename + ": cannot make " + marker);
			held.add(marker);
			return marker.getPath();
		} catch (IOException e) {
			throw new LockedFileException(filename + ": " + e);
		} finally {
			// The guard is released on every path, refusals included.
			guard.delete();
		}
	}

	private static synchronized void releaseAll() {
		for (File m : held)
			m.delete();
		held.clear();
	}

	@Override
	protected String share(String filename, boolean exclusive) throws LockedFileException {
		return take(filename, exclusive);
	}

	@Override
	public boolean releaseSharing(Object file, String lockRetObj) {
		synchronized (LockFileRename.class) {
			File m = lockRetObj == null ? null : new File(lockRetObj);
			// Only the marker of a token still held here is deleted; a null or unknown token
			// returns false.
			return m != null && held.remove(m) && m.delete();
		}
	}

	@Override
	public void releaseSharing() {
		releaseAll();
	}
}
