package com.welbenex.ecs.isamsql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Data control block: the attributes of a data set, kept in the DCB catalog of the directory that
 * holds it (the file .dcb.properties, one line per data set name:
 * {@code ACCT.MASTER=RECFM=FB;LRECL=80;BLKSIZE=800;EXPDT=2030-12-31}). Loading with a lock holds
 * a file lock on the catalog until unlockDCB, so other processes wait.
 */
public class DCB {
  public static final String CATALOG = ".dcb.properties";

  public enum Orientation { INDEXED, NONINDEXED, LINEAR, NUMBERED, LINESEQUENTIAL }
  public enum RecordFormat { F, V, U, FB, VB, FBS, VBS, FBA, VBA }
  public enum Organization { PS, PO, VS }

  public static class InvalidDCBException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidDCBException(String msg) {
      super(msg);
    }
  }

  /**
   * Catalog files open under a lock, keyed by the catalog's absolute path. The map is static, so
   * every DCB of the process shares it, and a catalog stays locked until one of its DCBs calls
   * unlockDCB.
   */
  private static final Map<String, RandomAccessFile> LOCKS = new HashMap<String, RandomAccessFile>();

  private String datasetName = null;
  private String datasetNamePath = null;
  private Properties catalog = new Properties();
  private boolean open = false;
  private final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();

  public DCB() {
  }

  /** The DCB of a data set as found in the catalog beside datasetNamePath. */
  public DCB(String datasetName, String datasetNamePath, boolean lock) {
    this.datasetName = datasetName;
    this.datasetNamePath = datasetNamePath;
    loadDCB(lock);
  }

  public void setDatasetName(String name) { datasetName = name; }
  public String getDatasetName() { return datasetName; }
  public void setDatasetNamePath(String path) { datasetNamePath = path; }
  public String getDatasetNamePath() { return datasetNamePath; }
  public boolean isOpen() { return open; }

  /** The catalog: in the directory itself when the path names a directory, else beside the file. */
  private File catalogFile() {
    File f = new File(datasetNamePath == null ? "." : datasetNamePath);
    // For a file path, the parent of its absolute form, so a bare file name uses the working
    // directory.
    if (!f.isDirectory()) f = f.getAbsoluteFile().getParentFile();
    return new File(f, CATALOG);
  }

  private String lockKey() {
    return catalogFile().getAbsolutePath();
  }

  /**
   * Reads the catalog and this data set's entry (by its name, else by the file name of its path).
   * Attributes already set stay when the catalog has no entry for it.
   */
  public void loadDCB(boolean lock) {
    File f = catalogFile();
    catalog = new Properties();
    open = f.isFile();
    if (!open) return;
    try {
      // A lock already held for this catalog is reused, so loading with a lock a second time does
      // not try to lock it again.
      RandomAccessFile raf = LOCKS.get(lockKey());
      if (raf == null && lock) {
        raf = new RandomAccessFile(f, "rw");
        // FileChannel.lock blocks until another process holding the lock releases it.
        raf.getChannel().lock();
        LOCKS.put(lockKey(), raf);
      }
      byte[] data;
      if (raf != null) {
        // While locked, the catalog is read through the handle that holds the lock.
        data = new byte[(int) raf.length()];
        raf.seek(0);
        raf.readFully(data);
      } else {
        data = Files.readAllBytes(f.toPath());
      }
      catalog.load(new ByteArrayInputStream(data));
    } catch (IOException e) {
      // An unreadable catalog counts as none; the attributes stay as they were.
      open = false;
      return;
    }
    // Without a name, the path's file name is taken as the name, but only when the catalog has an
    // entry under it.
    if (datasetName == null && datasetNamePath != null && catalog.containsKey(new File(datasetNamePath).getName()))
      datasetName = new File(datasetNamePath).getName();
    String entry = datasetName == null ? null : catalog.getProperty(datasetName);
    if (entry == null) return;
    attrs.clear();
    for (String kv : entry.split(";")) {
      String[] p = kv.split("=", 2);
      // Keys are trimmed and upper-cased, values only trimmed; a part without '=' is dropped, and
      // a repeated key keeps its last value.
      if (p.length == 2) attrs.put(p[0].trim().toUpperCase(), p[1].trim());
    }
  }

  public void unlockDCB() {
    RandomAccessFile raf = LOCKS.remove(lockKey());
    try {
      if (raf != null) raf.close();
    } catch (IOException e) {
    }
  }

  /** Writes this data set's entry (when it has a name) and every other entry back to the catalog. */
  public void saveDCB() {
    if (datasetName != null) {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, String> e : attrs.entrySet())
        sb.append(sb.length() > 0 ? ";" : "").append(e.getKey()).append('=').append(e.getValue());
      catalog.setProperty(datasetName, sb.toString());
    }
    writeCatalog();
  }

  /** Removes this data set's entry from the catalog. */
  public void deleteDCB() {
    if (datasetName != null) catalog.remove(datasetName);
    writeCatalog();
  }

  /** Removes an entry; saveDCB writes the change. */
  public void removeDCB(String dsn) {
    catalog.remove(dsn);
  }

  private void writeCatalog() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      catalog.store(bytes, null);
      RandomAccessFile raf = LOCKS.get(lockKey());
      if (raf != null) {
        // Rewritten in place through the locked handle. setLength(0) also moves the file pointer
        // back to 0, so the new text starts at the beginning and no tail of a longer old text
        // remains.
        raf.setLength(0);
        raf.write(bytes.toByteArray());
      } else {
        Files.write(catalogFile().toPath(), bytes.toByteArray());
      }
      // A catalog now exists on disk, so the DCB counts as open.
      open = true;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** {data set name, expiry date} of every entry whose EXPDT (yyyy-mm-dd) is before today. */
  public Iterable<String[]> expiredDSNs() {
    List<String[]> expired = new ArrayList<String[]>();
    for (String dsn : catalog.stringPropertyNames()) {
      for (String kv : catalog.getProperty(dsn).split(";")) {
        String[] p = kv.split("=", 2);
        if (p.length == 2 && p[0].trim().equalsIgnoreCase("EXPDT")) {
          try {
            // An EXPDT that does not parse as yyyy-mm-dd is skipped; an entry that expires today
            // is not yet expired.
            if (LocalDate.parse(p[1].trim()).isBefore(LocalDate.now())) expired.add(new String[] { dsn, p[1].trim() });
          } catch (RuntimeException e) {
          }
        }
      }
    }
    return expired;
  }

  /** True if the catalog beside datasetNamePath has an entry for datasetName. */
  public static boolean exists(String datasetName, String datasetNamePath) {
    DCB dcb = new DCB();
    dcb.setDatasetNamePath(datasetNamePath);
    dcb.loadDCB(false);
    // Looked up by datasetName only, not by the path's file name.
    return datasetName != null && dcb.catalog.containsKey(datasetName);
  }

  /** NAME=value lines: the data set name, then each attribute. */
  public String[] toStringArray() {
    List<String> l = new ArrayList<String>();
    l.add("DSN=" + datasetName);
    for (Map.Entry<String, String> e : attrs.entrySet()) l.add(e.getKey() + "=" + e.getValue());
    return l.toArray(new String[0]);
  }

  /** Attributes set in override replace these. */
  public void merge(DCB override) {
    // Keys are upper case in both maps, so an attribute set in both takes the override's value.
    attrs.putAll(override.attrs);
  }

  private void set(String key, Object value) {
    // A null value removes the attribute, so its getter gives null again.
    if (value == null) attrs.remove(key);
    else attrs.put(key, value.toString());
  }

  private Integer getInt(String key) {
    // A value that is not a number throws NumberFormatException.
    return attrs.containsKey(key) ? Integer.valueOf(attrs.get(key)) : null;
  }

  private void setArray(String key, Object[] values) {
    StringBuilder sb = new StringBuilder();
    for (Object o : values == null ? new Object[0] : values) sb.append(sb.length() > 0 ? "," : "").append(o);
    set(key, values == null ? null : sb.toString());
  }

  private Integer[] getInts(String key) {
    if (!attrs.containsKey(key)) return null;
    String v = attrs.get(key);
    // An empty array is stored as an empty value and read back as an empty array; null removes the
    // key.
    if (v.isEmpty()) return new Integer[0];
    String[] s = v.split(",");
    Integer[] r = new Integer[s.length];
    for (int i = 0; i < s.length; i++) r[i] = Integer.valueOf(s[i].trim());
    return r;
  }

  public void setLrecl(Integer lrecl) { set("LRECL", lrecl); }
  public Integer getLrecl() { return getInt("LRECL"); }
  public void setBlksize(Integer blksize) { set("BLKSIZE", blksize); }
  public Integer getBlksize() { return getInt("BLKSIZE"); }
  public void setRecordMinimum(Integer min) { set("RECMIN", min); }
  public Integer getRecordMinimum() { return getInt("RECMIN"); }
  public void setRecordMaximum(Integer max) { set("RECMAX", max); }
  public Integer getRecordMaximum() { return getInt("RECMAX"); }
  public void setKeyOffset(Integer[] offsets) { setArray("KEYOFF", offsets); }
  public Integer[] getKeyOffset() { return getInts("KEYOFF"); }
  public void setKeyLength(Integer[] lengths) { setArray("KEYLEN", lengths); }
  public Integer[] getKeyLength() { return getInts("KEYLEN"); }
  public void setAltKeyOffsets(Integer[] offsets) { setArray("ALTOFF", offsets); }
  public Integer[] getAltKeyOffsets() { return getInts("ALTOFF"); }
  public void setAltKeyLengths(Integer[] lengths) { setArray("ALTLEN", lengths); }
  public Integer[] getAltKeyLengths() { return getInts("ALTLEN"); }
  public void setAltKeyGroups(Integer[] groups) { setArray("ALTGRP", groups); }
  public Integer[] getAltKeyGroups() { return getInts("ALTGRP"); }
  public void setAltKeyDuplicates(Boolean[] dups) { setArray("ALTDUP", dups); }

  public Boolean[] getAltKeyDuplicates() {
    if (!attrs.containsKey("ALTDUP")) return null;
    // An empty value gives one false, not an empty array.
    String[] s = attrs.get("ALTDUP").split(",");
    Boolean[] r = new Boolean[s.length];
    for (int i = 0; i < s.length; i++) r[i] = Boolean.valueOf(s[i].trim());
    return r;
  }

  public void setCharset(String charset) { set("CHARSET", charset); }
  public String getCharset() { return attrs.get("CHARSET"); }
  public boolean isCharset(String charset) { return charset != null && charset.equalsIgnoreCase(getCharset()); }
  public String getRelate() { return attrs.get("RELATE"); }
  public void setOrganization(Organization org) { set("DSORG", org); }

  public void setOrientation(Orientation o) { set("ORIENTATION", o); }
  /**
   * The name is case-insensitive; a name that is not an Orientation throws
   * IllegalArgumentException.
   */
  public void setOrientation(String o) { set("ORIENTATION", Orientation.valueOf(o.toUpperCase())); }

  public Orientation getOrientation() {
    return attrs.containsKey("ORIENTATION") ? Orientation.valueOf(attrs.get("ORIENTATION")) : null;
  }

  public boolean isIndexed() { return getOrientation() == Orientation.INDEXED; }
  public boolean isNumbered() { return getOrientation() == Orientation.NUMBERED; }

  public void setRecordFormat(RecordFormat f) { set("RECFM", f); }

  /** One of the RecordFormat names; anything else (LSEQ, LN, ...) is refused. */
  public void setRecordFormat(String f) throws InvalidDCBException {
    try {
      set("RECFM", RecordFormat.valueOf(f.trim().toUpperCase()));
    } catch (RuntimeException e) {
      throw new InvalidDCBException("invalid record format " + f);
    }
  }

  public RecordFormat getRecordFormat() {
    return attrs.containsKey("RECFM") ? RecordFormat.valueOf(attrs.get("RECFM")) : null;
  }

  public String toString(RecordFormat f) {
    return f == null ? null : f.name();
  }

  /** The protocol chain, e.g. "VDB:"; "" when there is none. */
  public String getProtocol() {
    return attrs.containsKey("PROTOCOL") ? attrs.get("PROTOCOL") : "";
  }

  /** Sets the protocol chain: names separated by colons, e.g. "VDB" or "MF:VDB". */
  public void setProtocol(String protocol) throws InvalidDCBException {
    // Names are letters and digits separated by single colons, e.g. "mf:vdb" is stored as
    // "MF:VDB:"; the chain is always kept in upper case with a trailing colon.
    if (!protocol.matches("([A-Za-z0-9]+:?)+")) throw new InvalidDCBException("invalid protocol " + protocol);
    set("PROTOCOL", protocol.endsWith(":") ? protocol.toUpperCase() : protocol.toUpperCase() + ":");
  }

  public void addProtocol(String protocol) {
    set("PROTOCOL", protocol.toUpperCase() + ":" + getProtocol());
  }

  public void removeProtocol(String protocol) {
    // Every occurrence of "NAME:" is removed, e.g. "vdb" from "MF:VDB:" leaves "MF:"; an empty
    // chain removes the attribute.
    String p = getProtocol().replace(protocol.toUpperCase() + ":", "");
    set("PROTOCOL", p.isEmpty() ? null : p);
  }
}
