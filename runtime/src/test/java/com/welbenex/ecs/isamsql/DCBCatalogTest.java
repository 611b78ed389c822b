/*
 * Writes a DCB catalog entry for a data set in a temporary directory and reads it back by path. It
 * also checks record-format validation and the merging of one DCB into another. The first test
 * depends on the order of its calls: loadDCB(true) before the first save, then a second DCB that
 * locks the now existing catalog and deletes the entry, then a fresh save and an unlock.
 */
package com.welbenex.ecs.isamsql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DCB catalog beside a data set, written and re-read the way DBDGEN and SYNCSORT use it. */
class DCBCatalogTest {
  @TempDir
  Path dir;

  @Test
  void entriesAreSavedUnderLockAndFoundByFileName() throws Exception {
    String path = dir.resolve("CUST.DB").toString();
    DCB dcb = new DCB();
    dcb.setDatasetName("CUST.DB");
    dcb.setDatasetNamePath(path);
    dcb.setOrientation(DCB.Orientation.INDEXED);
    dcb.setKeyOffset(new Integer[] { 0, 8 });
    dcb.setProtocol("vdb");
    dcb.loadDCB(true);
    dcb.saveDCB();
    DCB again = new DCB("CUST.DB", path, true); // locks the catalog, which now exists
    again.deleteDCB();
    dcb.saveDCB();
    dcb.unlockDCB();

    DCB byPath = new DCB();
    byPath.setDatasetNamePath(path);
    // Only the path is set. The name, orientation, key offsets and protocol all come back from the
    // catalog, and the protocol is returned upper-cased with a trailing colon.
    byPath.loadDCB(false);
    assertTrue(byPath.isOpen());
    assertEquals("CUST.DB", byPath.getDatasetName());
    assertTrue(byPath.isIndexed());
    assertArrayEquals(new Integer[] { 0, 8 }, byPath.getKeyOffset());
    assertEquals("VDB:", byPath.getProtocol());
    assertTrue(DCB.exists("CUST.DB", path));
    assertFalse(DCB.exists("OTHER", path));
  }

  @Test
  void recordFormatsAndMerge() throws Exception {
    DCB dcb = new DCB();
    // An unknown format is refused with InvalidDCBException and leaves the format unset.
    assertThrows(DCB.InvalidDCBException.class, () -> dcb.setRecordFormat("LSEQ"));
    assertNull(dcb.getRecordFormat());
    // A lower-case format is accepted and reported upper-case as FB.
    dcb.setRecordFormat("fb");
    dcb.setLrecl(80);
    DCB override = new DCB();
    override.setLrecl(120);
    // The merge takes the override's record length of 120 while keeping the FB format set earlier.
    dcb.merge(override);
    assertEquals("FB", dcb.toString(dcb.getRecordFormat()));
    assertEquals(120, dcb.getLrecl());
  }
}
