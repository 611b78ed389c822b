package com.welbenex.ecs.isamsql;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * An indexed (VS) cluster described by its DCB, read and written by its prime key (the DCB's first
 * key offset and length) as a COBOL program does it; getStatus() gives the COBOL file status of the
 * last operation ("00" done, "10" end of file, "22" duplicate key, "23" no record with the key,
 * "35" no cluster, "43" no current record, "30" I/O error).
 * <p>
 * The cluster is one file at the DCB's path: its records in key order, each a 4-byte length and
 * the record. It is read at open and written back at close when it was changed.
 */
public class COBOLFile {
  public enum Mode { FOR_REMOVAL, REMOVEWRITE, INPUT_OUTPUT }

  private final DCB dcb;
  private final TreeMap<byte[], byte[]> records = new TreeMap<byte[], byte[]>(Arrays::compareUnsigned);
  private File file;
  private int keyOffset;
  private int keyLength;
  private boolean changed;
  private byte[] current;
  private byte[] startKey;
  private String status = "00";

  public COBOLFile(DCB dcb) {
    this.dcb = dcb;
  }

  public void open(Mode mode) {
    open(mode, false);
  }

  /**
   * FOR_REMOVAL opens the cluster only to delete it; REMOVEWRITE makes it anew, empty;
   * INPUT_OUTPUT reads its records (with create, a missing cluster is made empty).
   */
  public boolean open(Mode mode, boolean create) {
    file = new File(dcb.getDatasetNamePath());
    Integer[] off = dcb.getKeyOffset();
    Integer[] len = dcb.getKeyLength();
    keyOffset = off == null || off.length == 0 ? 0 : off[0];
    keyLength = len == null || len.length == 0 ? 0 : len[0];
    records.clear();
    current = startKey = null;
    changed = mode == Mode.REMOVEWRITE;
    if (mode == Mode.INPUT_OUTPUT) {
      if (!file.isFile() && !create) return fail("35", "cluster not found: " + file);
      if (file.isFile()) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
          while (true) {
            int n;
            try {
              n = in.readInt();
            } catch (EOFException e) {
              break;
            }
            byte[] r = new byte[n];
            in.readFully(r);
            records.put(key(r), r);
          }
        } catch (IOException e) {
          return fail("30", e.toString());
        }
      } else changed = true;
    }
    status = "00";
    return true;
  }

  public void close() {
    if (changed && file != null) {
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
        for (byte[] r : records.values()) {
          out.writeInt(r.length);
          out.write(r);
        }
      } catch (IOException e) {
        fail("30", e.toString());
        return;
      }
    }
    changed = false;
    status = "00";
  }

  public void deleteFile() {
    if (file != null) file.delete();
    records.clear();
    changed = false;
  }

  /** Positions for read(): mode 0 at the record with this key, else at the first one not less. */
  public boolean start(int mode, byte[] key) {
    byte[] k = records.ceilingKey(key);
    if (k == null || (mode == 0 && Arrays.compareUnsigned(k, key) != 0)) {
      startKey = null;
      status = "23";
      return false;
    }
    startKey = k;
    status = "00";
    return true;
  }

  /** The next record in key order (the one start positioned at), or null at the end. */
  public byte[] read() {
    Map.Entry<byte[], byte[]> e;
    if (startKey != null) e = records.ceilingEntry(startKey);
    else if (current == null) e = records.firstEntry();
    else e = records.higherEntry(current);
    startKey = null;
    if (e == null) {
      status = "10";
      return null;
    }
    current = e.getKey();
    status = "00";
    return e.getValue().clone();
  }

  public boolean write(byte[] record) {
    byte[] k = key(record);
    if (records.containsKey(k)) {
      status = "22";
      return false;
    }
    records.put(k, record.clone());
    changed = true;
    status = "00";
    return true;
  }

  /** Replaces the record with the same key. */
  public boolean rewrite(byte[] record) {
    byte[] k = key(record);
    if (!records.containsKey(k)) {
      status = "23";
      return false;
    }
    records.put(k, record.clone());
    changed = true;
    status = "00";
    return true;
  }

  /** Deletes the current record, the one read last. */
  public boolean delete() {
    if (current == null || records.remove(current) == null) {
      status = "43";
      return false;
    }
    changed = true;
    status = "00";
    return true;
  }

  public String getStatus() {
    return status;
  }

  private byte[] key(byte[] record) {
    return Arrays.copyOfRange(record, keyOffset, keyOffset + keyLength);
  }

  private boolean fail(String st, String msg) {
    status = st;
    if (VDB.throwExceptions) throw new IllegalStateException("file status " + st + ": " + msg);
    return false;
  }
}
