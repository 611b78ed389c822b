package com.welbenex.ecs.isamsql;

/**
 * Settings of the VDB protocol, the indexed-cluster protocol of COBOLFile. With exceptions off,
 * a failing open, read or write of a cluster only sets the file status (the caller checks it);
 * with them on (the default) it also throws.
 */
public class VDB {
  /**
   * Static, so it is shared by every COBOLFile in the process, and ThrowExceptions changes it for
   * all of them.
   */
  static boolean throwExceptions = true;

  public static void ThrowExceptions(boolean b) {
    throwExceptions = b;
  }
}
