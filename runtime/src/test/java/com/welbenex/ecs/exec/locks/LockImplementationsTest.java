package com.welbenex.ecs.exec.locks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.ChildJvm;
import com.welbenex.ecs.exec.BTreeIndexedFile;
import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.LockFile;
import com.welbenex.ecs.exec.LockedFileException;
import com.welbenex.ecs.exec.SynkronixIndexedFile;
import com.welbenex.stubs.lock.LockServer;

/** The implementations LockFile and LockRecord choose with no LOCK-FILE / LOCK-RECORD set. */
class LockImplementationsTest implements FileConstants {
	@TempDir
	Path dir;

	/** LockFileRename: an opener that lets no one in refuses others, shared openers go together. */
	@Test
	void renameRefusesASecondOpener() throws Exception {
		String name = dir.resolve("f.dat").toString();
		// The returned token is the path of a marker file named after the data file.
		String t = LockFile.sharingNoOthers(null, name, OPEN_OUTPUT);
		assertTrue(new File(t).getName().startsWith("f.dat.lk.x."), t);
		// An OUTPUT opener refuses even an opener that would share with everyone.
		assertThrows(LockedFileException.class, () -> LockFile.sharingAllOthers(null, name, OPEN_IO));
		assertTrue(LockFile.releaseSharing(null, t));
		// A read-only opener and a share-all opener can hold the file together.
		String r = LockFile.sharingReadOnly(null, name, OPEN_INPUT), s = LockFile.sharingAllOthers(null, name, OPEN_IO);
		// Either shared holder is enough to refuse an opener that lets no one in.
		assertThrows(LockedFileException.class, () -> LockFile.sharingNoOthers(null, name, OPEN_OUTPUT));
		LockFile.releaseSharing(null, r);
		LockFile.releaseSharing(null, s);
		// With both shared markers released, the exclusive open succeeds again.
		LockFile.releaseSharing(null, LockFile.sharingNoOthers(null, name, OPEN_OUTPUT));
	}

	/** The marker of a process that has ended holds nothing. */
	@Test
	void markerOfEndedProcessIsRemoved() throws Exception {
		// The process ends at once, so its pid names a process that is no longer running.
		Process p = new ProcessBuilder("true").start();
		p.waitFor();
		// The marker looks as though that ended process holds the file exclusively.
		File marker = dir.resolve("g.dat.lk.x." + p.pid() + ".1").toFile();
		assertTrue(marker.createNewFile());
		// The open succeeds instead of being refused, and removes the marker.
		String t = LockFile.sharingNoOthers(null, dir.resolve("g.dat").toString(), OPEN_OUTPUT);
		assertFalse(marker.exists());
		LockFile.releaseSharing(null, t);
	}

	static byte[] rec(String s) {
		return String.format("%-30s", s).getBytes(StandardCharsets.ISO_8859_1);
	}

	/** In another process with the default LOCK-RECORD: two I-O openers; prints their statuses. */
	public static void main(String[] args) {
		BTreeIndexedFile a = new SynkronixIndexedFile(), b = new SynkronixIndexedFile();
		for (BTreeIndexedFile f : new BTreeIndexedFile[] { a, b })
			f.describe(10, 30, new int[][] { { 0, 6 } }, new boolean[] { false });
		a.open(args[0], OPEN_OUTPUT);
		a.write(rec("K00001A"), 30);
		a.write(rec("K00002A"), 30);
		a.close();
		a.open(args[0], OPEN_IO);
		b.open(args[0], OPEN_IO);
		// Prints a's read, then b's reads of the record a holds and of one it does not.
		System.out.print(a.read(rec("K00001"), 0) + " " + b.read(rec("K00001"), 0) + " " + b.read(rec("K00002"), 0));
		a.unlock();
		// After a's unlock, b's rewrite of K00001 is no longer refused.
		System.out.print(" " + b.rewrite(rec("K00001B"), 30));
		a.close();
		b.close();
	}

	/** LockRecordNetwork: a record one opener holds through the lock server is refused to the second. */
	@Test
	void networkRecordLockSeenBySecondOpener() throws Exception {
		String name = dir.resolve("n.dat").toString();
		// Port 0 lets the server take any free port; getPort reports the one it got.
		LockServer server = new LockServer(0);
		Files.writeString(dir.resolve("runtime.properties"), "LOCK-RECORD-PORT=" + server.getPort() + "\n");
		ChildJvm child = ChildJvm.run(dir.toFile(), LockImplementationsTest.class.getName(), name);
		assertEquals("0 51 0 0", child.out, child.err);
		server.close();
		// The same child run with the server closed.
		child = ChildJvm.run(dir.toFile(), LockImplementationsTest.class.getName(), name);
		assertEquals("51 51 51 51", child.out, child.err); // no server: refused, not granted unlocked
	}
}
