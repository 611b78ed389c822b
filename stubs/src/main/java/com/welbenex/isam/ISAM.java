/*
 * Each open file is a Handle in the static handles list, and its index there is the isfd that
 * isbuild and isopen return and the other calls take; isclose leaves a null slot that the next
 * open reuses. isbuild writes the key file, creates the data file empty and reopens it, while
 * isopen reads the key file back and opens the data file through a SynkronixIndexedFile described
 * by those keys. Engine statuses become iserrno values through check, so a failed call returns -1.
 * isstart sets the key that later reads use (Handle.current), and each successful read keeps a
 * copy of its record in Handle.last, which the current-record calls work on. isaddindex and
 * isdelindex copy all records into a .new file built with the changed keys, rename it over the
 * data file and reopen it.
 */
package com.welbenex.isam;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.welbenex.ecs.exec.BTreeIndexedFile;
import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.SynkronixIndexedFile;

/**
 * Stands in for the C-ISAM style native library that {@link ISAMFile} calls (none is served here):
 * the same calls done in Java over the runtime's indexed-file engine. The records stand in the data
 * file (the ISAMFile's path, a Synkronix indexed file); the key file ({@code .idx}) holds the record
 * length and the key descriptions; record locks go to the {@code .lck} companion. Keys are compared
 * as unsigned bytes whatever their type; records have no record numbers (isdelrec is refused).
 */
public class ISAM implements ISAMConstants, FileConstants {
	/** The error of the last call that failed. */
	public static int iserrno;

	private static final class Handle {
		String path;
		int recordLength, mode, current;
		List<ISAMKey> keys = new ArrayList<>();
		BTreeIndexedFile file;
		byte[] last;
	}

	private static final List<Handle> handles = new ArrayList<>();

	private static final String[] MESSAGES = { "Duplicate record", "File not open", "Illegal argument",
			"Illegal key descriptor", "Too many files open", "Bad ISAM file format", "Non-exclusive access",
			"Record locked", "Key already exists", "Is primary key", "End/begin of file", "No record found",
			"No current record", "File locked", "File name too long", "Can't create lock file" };

	public static String getErrorMessage(int errnum) {
		return errnum >= EDUPL && errnum < EDUPL + MESSAGES.length ? MESSAGES[errnum - EDUPL]
				: errnum == 2 ? "No such file" : null;
	}

	private static ByteBuffer nat(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.nativeOrder());
	}

	public static void setNativeShort(byte[] b, int offset, int value) {
		nat(b).putShort(offset, (short) value);
	}

	public static void setNativeInt(byte[] b, int offset, int value) {
		nat(b).putInt(offset, value);
	}

	public static int getNativeShort(byte[] b, int offset) {
		return nat(b).getShort(offset);
	}

	public static int getNativeInt(byte[] b, int offset) {
		return nat(b).getInt(offset);
	}

	private static int fail(int errnum) {
		iserrno = errnum;
		return -1;
	}

	/** The error for a file status of the engine; 0 for a success. */
	private static int check(int status) {
		switch (status) {
		case STATUS_OK:
		case STATUS_DUPLICATE_OK:
			return 0;
		case STATUS_AT_END:
		case STATUS_NO_NEXT:
			return fail(EENDFILE);
		case STATUS_NOT_FOUND:
			return fail(ENOREC);
		case STATUS_DUPLICATE:
			return fail(EDUPL);
		case STATUS_RECORD_LOCKED:
			return fail(ELOCKED);
		case STATUS_FILE_LOCKED:
			return fail(EFLOCKED);
		case STATUS_NO_FILE:
			return fail(2);
		default:
			return fail(EBADFILE);
		}
	}

	private static Handle handle(int isfd) {
		return isfd >= 0 && isfd < handles.size() ? handles.get(isfd) : null;
	}

	private static int[] parts(ISAMKey k) {
		int[] p = new int[k.k_nparts * 2];
		for (int i = 0; i < k.k_nparts; i++) {
			p[2 * i] = k.kp_start[i];
			p[2 * i + 1] = k.kp_leng[i];
		}
		return p;
	}

	private static File keyFile(String path) {
		return new ISAMFile(path).getKeyFile();
	}

	private static void saveKeys(Handle h) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(keyFile(h.path)))) {
			out.writeInt(h.recordLength);
			out.writeInt(h.keys.size());
			for (ISAMKey k : h.keys) {
				out.writeInt(k.k_flags);
				out.writeInt(k.k_nparts);
				for (int i = 0; i < k.k_nparts; i++) {
					out.writeInt(k.kp_start[i]);
					out.writeInt(k.kp_leng[i]);
					out.writeInt(k.kp_type[i]);
				}
			}
		}
	}

	private static Handle loadKeys(String path) throws IOException {
		Handle h = new Handle();
		h.path = path;
		try (DataInputStream in = new DataInputStream(new FileInputStream(keyFile(path)))) {
			h.recordLength = in.readInt();
			for (int n = in.readInt(); n > 0; n--) {
				ISAMKey k = new ISAMKey();
				k.k_flags = in.readInt();
				k.k_nparts = in.readInt();
				for (int i = 0; i < k.k_nparts; i++) {
					k.kp_start[i] = in.readInt();
					k.kp_leng[i] = in.readInt();
					k.kp_type[i] = in.readInt();
				}
				h.keys.add(k);
			}
		}
		return h;
	}

	/** A new engine file object described by the handle's keys. */
	private static BTreeIndexedFile engine(Handle h) {
		BTreeIndexedFile f = new SynkronixIndexedFile();
		int[][] keys = new int[h.keys.size()][];
		boolean[] dups = new boolean[keys.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = parts(h.keys.get(i));
			dups[i] = (h.keys.get(i).k_flags & ISDUPS) != 0;
		}
		f.describe(1, h.recordLength, keys, dups);
		return f;
	}

	private static int engineMode(int mode) {
		return (mode & 0x03) == ISINPUT ? OPEN_INPUT : OPEN_IO;
	}

	private static int register(Handle h) {
		int i = handles.indexOf(null);
		if (i < 0) {
			handles.add(h);
			return handles.size() - 1;
		}
		handles.set(i, h);
		return i;
	}

	public static int isbuild(String path, int recordLength, ISAMKey key, int mode) {
		if (key == null || key.k_nparts < 1)
			return fail(EBADKEY);
		Handle h = new Handle();
		h.path = path;
		h.recordLength = recordLength;
		h.mode = mode;
		h.keys.add(key);
		try {
			saveKeys(h);
		} catch (IOException e) {
			return fail(EFNAME);
		}
		h.file = engine(h);
		if (check(h.file.open(path, OPEN_OUTPUT)) < 0 || check(h.file.close()) < 0
				|| check(h.file.open(path, engineMode(mode))) < 0)
			return -1;
		return register(h);
	}

	public static int isopen(String path, int mode) {
		Handle h;
		try {
			h = loadKeys(path);
		} catch (IOException e) {
			return fail(2);
		}
		h.mode = mode;
		h.file = engine(h);
		if (check(h.file.open(path, engineMode(mode))) < 0)
			return -1;
		if ((mode & ISEXCLLOCK) != 0 && !h.file.lockFile()) {
			h.file.close();
			return fail(EFLOCKED);
		}
		return register(h);
	}

	public static int isclose(int isfd) {
		Handle h = handle(isfd);
		if (h == null)
			return fail(ENOTOPEN);
		handles.set(isfd, null);
		return check(h.file.close());
	}

	/** Rebuilds the data file with the keys of the handle, the records carried over. */
	private static int rebuild(Handle h, List<ISAMKey> keys) {
		String tmp = h.path + ".new";
		Handle n = new Handle();
		n.path = tmp;
		n.recordLength = h.recordLength;
		n.keys = keys;
		n.file = engine(n);
		if (check(n.file.open(tmp, OPEN_OUTPUT)) < 0)
			return -1;
		byte[] r = new byte[h.recordLength];
		int rc = 0;
		h.file.start(r, 0, START_NOT_LESS);
		while (rc == 0 && h.file.readNext(r) == 0)
			rc = check(n.file.write(r, h.file.getRecordLength()));
		n.file.close();
		h.file.close();
		if (rc == 0 && (!new File(tmp).renameTo(new File(h.path)) || saveKeys(h, keys) < 0))
			rc = fail(EBADFILE);
		new File(tmp + ".lck").delete();
		h.file = engine(h);
		return rc < 0 ? rc : check(h.file.open(h.path, engineMode(h.mode)));
	}

	private static int saveKeys(Handle h, List<ISAMKey> keys) {
		h.keys = keys;
		try {
			saveKeys(h);
			return 0;
		} catch (IOException e) {
			return fail(EBADFILE);
		}
	}

	private static int find(Handle h, ISAMKey key) {
		for (int i = 0; i < h.keys.size(); i++)
			if (Arrays.equals(parts(h.keys.get(i)), parts(key)))
				return i;
		return -1;
	}

	public static int isaddindex(int isfd, ISAMKey key) {
		Handle h = handle(isfd);
		if (h == null)
			return fail(ENOTOPEN);
		if (key == null || key.k_nparts < 1)
			return fail(EBADKEY);
		if (find(h, key) >= 0)
			return fail(EKEXISTS);
		List<ISAMKey> keys = new ArrayList<>(h.keys);
		keys.add(key);
		return rebuild(h, keys);
	}

	public static int isdelindex(int isfd, ISAMKey key) {
		Handle h = handle(isfd);
		if (h == null)
			return fail(ENOTOPEN);
		int i = find(h, key);
		if (i < 0)
			return fail(EBADKEY);
		if (i == 0)
			return fail(EPRIMKEY);
		List<ISAMKey> keys = new ArrayList<>(h.keys);
		keys.remove(i);
		h.current = 0;
		return rebuild(h, keys);
	}

	private static byte[] bytes(ISAMRecord rec) {
		return rec.getData();
	}

	public static int isread(int isfd, ISAMRecord rec, int mode) {
		Handle h = handle(isfd);
		if (h == null)
			return fail(ENOTOPEN);
		byte[] r = bytes(rec);
		int rc;
		switch (mode & 0xFF) {
		case ISFIRST:
			h.file.start(new byte[h.recordLength], h.current, START_NOT_LESS);
			rc = h.file.readNext(r);
			break;
		case ISNEXT:
			rc = h.file.readNext(r);
			break;
		case ISCURR:
			if (h.last == null)
				return fail(ENOCURR);
			r = h.last.clone();
			rc = h.file.read(r, h.current);
			break;
		case ISEQUAL:
			rc = h.file.read(r, h.current);
			break;
		case ISGREAT:
		case ISGTEQ:
			rc = h.file.start(r, h.current, (mode & 0xFF) == ISGREAT ? START_GREATER : START_NOT_LESS);
			if (rc == 0)
				rc = h.file.readNext(r);
			else if (rc == STATUS_NOT_FOUND)
				rc = STATUS_AT_END;
			break;
		case ISLAST:
		case ISPREV:
			rc = previous(h, r, (mode & 0xFF) == ISLAST ? null : h.last);
			break;
		default:
			return fail(EBADARG);
		}
		if (check(rc) < 0)
			return -1;
		h.last = Arrays.copyOf(r, h.file.getRecordLength());
		rec.setData(r);
		return 0;
	}

	/** The record before the one at 'before' (the last record when null), by a scan from the first. */
	private static int previous(Handle h, byte[] r, byte[] before) {
		byte[] scan = new byte[h.recordLength], found = null;
		h.file.start(scan, h.current, START_NOT_LESS);
		while (h.file.readNext(scan) == 0 && (before == null || !Arrays.equals(Arrays.copyOf(scan,
				h.file.getRecordLength()), before)))
			found = Arrays.copyOf(scan, h.file.getRecordLength());
		if (found == null)
			return STATUS_AT_END;
		System.arraycopy(found, 0, r, 0, found.length);
		int rc = h.file.read(r, 0);
		if (rc == 0 && h.current != 0)
			rc = h.file.start(r, h.current, START_NOT_LESS) == 0 ? h.file.readNext(r) : STATUS_NOT_FOUND;
		return rc;
	}

	public static int isstart(int isfd, ISAMKey key, int keyLength, ISAMRecord rec, int mode) {
		Handle h = handle(isfd);
		if (h == null)
			return fail(ENOTOPEN);
		int k = find(h, key);
		if (k < 0)
			return fail(EBADKEY);
		h.current = k;
		byte[] r = bytes(rec);
		int op = mode & 0xFF;
		if (op == ISFIRST)
			return check(h.file.start(new byte[h.recordLength], k, START_NOT_LESS));
		if (op == ISLAST || op == ISNEXT || op == ISPREV || op == ISCURR)
			return 0;
		int full = h.file.keyOf(k, r).length, len = keyLength <= 0 || keyLength > full ? full : keyLength;
		if (len < full) {
			// a partial key: the rest of the key is the lowest value, and EQUAL means the same first bytes
			byte[] low = r.clone();
			ISAMKey d = h.keys.get(k);
			for (int i = 0, at = 0; i < d.k_nparts; at += d.kp_leng[i++])
				for (int j = 0; j < d.kp_leng[i]; j++)
					if (at + j >= len)
						low[d.kp_start[i] + j] = op == ISGREAT ? (byte) 0xFF : 0;
			int rc = h.file.start(low, k, op == ISGREAT ? START_GREATER : START_NOT_LESS);
			if (rc == 0 && op == ISEQUAL) {
				byte[] got = new byte[h.recordLength];
				h.file.readNext(got);
				for (int i = 0, at = 0; i < d.k_nparts; at += d.kp_leng[i++])
					for (int j = 0; j < d.kp_leng[i] && at + j < len; j++)
						if (got[d.kp_start[i] + j] != r[d.kp_start[i] + j])
							return fail(ENOREC);
				rc = h.file.start(got, k, START_NOT_LESS);
			}
			return check(rc);
		}
		return check(h.file.start(r, k, op == ISEQUAL ? START_EQUAL : op == ISGREAT ? START_GREATER
				: START_NOT_LESS));
	}

	public static int iswrite(int isfd, ISAMRecord rec) {
		Handle h = handle(isfd);
		if (h == null)
			return fail(ENOTOPEN);
		return check(h.file.write(Arrays.copyOf(bytes(rec), h.recordLength), h.recordLength));
	}

	public static int iswrcurr(int isfd, ISAMRecord rec) {
		int rc = iswrite(isfd, rec);
		if (rc == 0)
			handle(isfd).last = Arrays.copyOf(bytes(rec), handle(isfd).recordLength);
		return rc;
	}

	public static int isrewcurr(int isfd, ISAMRecord rec) {
		Handle h = handle(isfd);
		if (h == null)
			return fail(ENOTOPEN);
		if (h.last == null)
			return fail(ENOCURR);
		byte[] r = Arrays.copyOf(bytes(rec), h.recordLength);
		if (!Arrays.equals(h.file.keyOf(0, r), h.file.keyOf(0, h.last)))
			return fail(EPRIMKEY);
		if (check(h.file.rewrite(r, h.recordLength)) < 0)
			return -1;
		h.last = r;
		return 0;
	}

	public static int isdelete(int isfd, ISAMRecord rec) {
		Handle h = handle(isfd);
		if (h == null)
			return fail(ENOTOPEN);
		return check(h.file.delete(Arrays.copyOf(bytes(rec), h.recordLength)));
	}

	public static int isdelcurr(int isfd) {
		Handle h = handle(isfd);
		if (h == null)
			return fail(ENOTOPEN);
		if (h.last == null)
			return fail(ENOCURR);
		return check(h.file.delete(h.last));
	}

	public static int isdelrec(int isfd, long recnum) {
		return fail(handle(isfd) == null ? ENOTOPEN : EBADARG);
	}

	public static int isindexinfo(int isfd, ISAMDictInfo dictinfo, int keyno) {
		Handle h = handle(isfd);
		if (h == null)
			return fail(ENOTOPEN);
		// C-ISAM gives the description of key keyno for keyno 1 and up, but this stub refuses
		// every keyno other than 0 with EBADARG and fills only the dictionary info.
		if (keyno != 0)
			return fail(EBADARG);
		dictinfo.setNKeys(h.keys.size());
		dictinfo.setRecSize(h.recordLength);
		dictinfo.setIdxSize(ISIDXBLK);
		int n = 0;
		byte[] r = new byte[h.recordLength];
		if (h.file.start(r, 0, START_NOT_LESS) == 0)
			while (h.file.readNext(r) == 0)
				n++;
		dictinfo.setNRecords(n);
		return 0;
	}

	public static int islock(int isfd) {
		Handle h = handle(isfd);
		if (h == null)
			return fail(ENOTOPEN);
		return h.file.lockFile() ? 0 : fail(EFLOCKED);
	}

	public static int isunlock(int isfd) {
		Handle h = handle(isfd);
		if (h == null)
			return fail(ENOTOPEN);
		h.file.unlockFile();
		return 0;
	}

	public static int isrelease(int isfd) {
		Handle h = handle(isfd);
		if (h == null)
			return fail(ENOTOPEN);
		h.file.unlock();
		return 0;
	}

	public static int iserase(String path) {
		File key = keyFile(path);
		boolean ok = new File(path).delete() | key.delete();
		new File(path + ".lck").delete();
		return ok ? 0 : fail(2);
	}

	public static int isrename(String from, String to) {
		if (!new File(from).renameTo(new File(to)) || !keyFile(from).renameTo(keyFile(to)))
			return fail(2);
		new File(from + ".lck").delete();
		return 0;
	}
}
