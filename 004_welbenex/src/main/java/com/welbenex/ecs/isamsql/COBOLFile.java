package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.SynkronixIndexedFile;

import java.io.File;
import java.util.Arrays;

/**
 * An indexed (VS) cluster described by its DCB, read and written by its prime key (the DCB's first
 * key offset and length) as a COBOL program does it, over the runtime's indexed-file engine (a
 * Synkronix indexed file at the DCB's path). getStatus() gives the COBOL file status of the last
 * operation ("00" done, "10" end of file, "22" duplicate key, "23" no record with the key, "35" no
 * cluster, "43" no current record).
 */
public class COBOLFile implements FileConstants {
  public enum Mode { FOR_REMOVAL, REMOVEWRITE, INPUT_OUTPUT }

  private final DCB dcb;
  private final SynkronixIndexedFile file = new SynkronixIndexedFile();
  private String path;
  private int keyOffset;
  private int keyLength;
  private byte[] buffer;
  private byte[] current;
  private String status = "00";

  public COBOLFile(DCB dcb) {
    this.dcb = dcb;
  }

  public void open(Mode mode) {
    open(mode, false);
  }

  /**
   * FOR_REMOVAL opens the cluster only to delete it; REMOVEWRITE makes it anew, empty;
   * INPUT_OUTPUT opens it for reading and writing (with create, a missing cluster is made empty).
   */
  public boolean open(Mode mode, boolean create) {
    path = dcb.getDatasetNamePath();
    Integer[] off = dcb.getKeyOffset();
    Integer[] len = dcb.getKeyLength();
    // Only the first key is the prime key; with no KEYOFF or KEYLEN it is offset 0, length 0.
    keyOffset = off == null || off.length == 0 ? 0 : off[0];
    keyLength = len == null || len.length == 0 ? 0 : len[0];
    // Without RECMIN a record must at least reach the end of the key, e.g. key offset 4 and length
    // 8 give 12.
    int min = dcb.getRecordMinimum() == null ? keyOffset + keyLength : dcb.getRecordMinimum();
    int max = dcb.getRecordMaximum() == null ? 32760 : dcb.getRecordMaximum();
    // The read buffer holds at least 32760 bytes, even when RECMAX is smaller.
    buffer = new byte[Math.max(max, 32760)];
    file.describe(min, max, new int[][] { { keyOffset, keyLength } }, new boolean[] { false });
    current = null;
    status = "00";
    // FOR_REMOVAL opens nothing; only the path and key are set up, for deleteFile.
    if (mode == Mode.FOR_REMOVAL) return true;
    if (mode == Mode.REMOVEWRITE) return done(file.open(path, OPEN_OUTPUT)) || fail(); // made anew, empty
    if (!new File(path).isFile()) {
      if (!create) {
        status = "35";
        return fail();
      }
      // A missing cluster is made by opening it for output and closing it, then opened for I-O
      // below.
      if (!done(file.open(path, OPEN_OUTPUT)) || !done(file.close())) return fail();
    }
    return done(file.open(path, OPEN_IO)) || fail();
  }

  public void close() {
    done(file.close());
  }

  public void deleteFile() {
    file.deleteFile(path);
  }

  /** Positions for read(): mode 0 at the record with this key, else at the first one not less. */
  public boolean start(int mode, byte[] key) {
    // The key goes at its offset in an area sized to the key's end, e.g. offset 4 leaves 4 zero
    // bytes in front; a longer key is cut, a shorter one is followed by zeros.
    byte[] area = new byte[keyOffset + keyLength];
    System.arraycopy(key, 0, area, keyOffset, Math.min(key.length, keyLength));
    return done(file.start(area, 0, mode == 0 ? START_EQUAL : START_NOT_LESS));
  }

  /** The next record in key order (the one start positioned at), or null at the end. */
  public byte[] read() {
    if (!done(file.readNext(buffer))) return null;
    // current keeps its own copy for delete, and the caller gets a second copy, so changing the
    // returned record leaves current as it was.
    current = Arrays.copyOf(buffer, file.getRecordLength());
    return current.clone();
  }

  public boolean write(byte[] record) {
    return done(file.write(record, record.length));
  }

  /** Replaces the record with the same key. */
  public boolean rewrite(byte[] record) {
    return done(file.rewrite(record, record.length));
  }

  /** Deletes the current record, the one read last. */
  public boolean delete() {
    if (current == null) {
      status = "43";
      return false;
    }
    boolean ok = done(file.delete(current));
    current = null;
    return ok;
  }

  public String getStatus() {
    return status;
  }

  private boolean done(int st) {
    // The engine's numeric status as two digits, e.g. 0 gives "00" and 23 gives "23".
    status = String.format("%02d", st);
    return st == 0;
  }

  private boolean fail() {
    if (VDB.throwExceptions) throw new IllegalStateException("file status " + status + ": " + path);
    return false;
  }
}
