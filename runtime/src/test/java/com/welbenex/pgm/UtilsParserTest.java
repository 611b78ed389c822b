/*
 * Feeds control-card lines to the IEBCOPY and SORT parsers and checks the operations they build,
 * the messages they collect for statements they read but reject, and a null result for cards they
 * cannot parse at all.
 */
package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The control-card rules of IEBCOPY and SORT. */
class UtilsParserTest {

  @Test
  void iebcopyStatements() {
    // The trailing comma continues COPYGRP onto the next line; (B,R) in INDD marks B for local
    // replace, (M2,N2) renames, (M3,,R) keeps the name M3 and replaces, and the second statement
    // uses the short O= and I= forms with no label.
    UtilsParser p = UtilsParser.iebcopy(List.of("LBL  COPYGRP OUTDD=O1,", "          INDD=(A,(B,R)),LIST=NO",
        "  SELECT MEMBER=(M1,(M2,N2),(M3,,R))", "  COPY O=O2,I=C"));
    assertTrue(p.errors.isEmpty(), p.errors.toString());
    assertEquals(2, p.copyOperations.size());
    UtilsParser.CopyOperation co = p.copyOperations.getFirst();
    assertEquals("LBL", co.label);
    assertEquals(UtilsParser.Modes.COPYGRP, co.mode);
    assertEquals("O1", co.outdd);
    assertEquals(List.of("A", "B"), co.indds);
    assertEquals(List.of("B"), List.copyOf(co.localReplace));
    assertFalse(co.listMembers);
    assertEquals(3, co.members.size());
    assertEquals("N2", co.members.get(1).NewName);
    assertEquals("M3", co.members.get(2).NewName);
    assertTrue(co.members.get(2).Replace);
    // An unlabelled statement gets its statement name, COPY, as its label.
    assertEquals("COPY", p.copyOperations.get(1).label);
    assertTrue(p.copyOperations.get(1).members.isEmpty());
  }

  @Test
  void iebcopyErrors() {
    assertEquals(List.of("SELECT WITHOUT A COPY STATEMENT"), UtilsParser.iebcopy(List.of(" SELECT MEMBER=A")).errors);
    assertEquals(List.of("INVALID STATEMENT EXCLUDE"), UtilsParser.iebcopy(List.of(" COPY INDD=A", " EXCLUDE MEMBER=B")).errors);
    // Unbalanced parentheses, a comma with no following line and a keyword without a value give
    // null instead of an error list.
    assertNull(UtilsParser.iebcopy(List.of(" COPY INDD=(A,B")));
    assertNull(UtilsParser.iebcopy(List.of(" COPY INDD=A,")));
    assertNull(UtilsParser.iebcopy(List.of(" COPY INDD")));
  }

  @Test
  void sortStatements() {
    // FORMAT=zd is upper-cased on the operation but not copied into the second field, which keeps
    // a null format; VERBOSE=NO on a line of its own still applies.
    UtilsParser p = UtilsParser.sort(List.of(" SORT FIELDS=(1,4,CH,A,", "   10,2,D),FORMAT=zd", "VERBOSE=NO"));
    assertTrue(p.errors.isEmpty(), p.errors.toString());
    assertFalse(p.verbose);
    UtilsParser.SortOperation so = p.sortOperations.getFirst();
    assertTrue(so.isSort);
    assertEquals("ZD", so.format);
    assertEquals(2, so.fields.size());
    assertEquals("CH", so.fields.get(0).format);
    assertTrue(so.fields.get(0).ascending);
    assertNull(so.fields.get(1).format);
    assertEquals(10, so.fields.get(1).start);
    assertEquals(2, so.fields.get(1).length);
    assertFalse(so.fields.get(1).ascending);
    assertFalse(UtilsParser.sort(List.of(" SORT FIELDS=COPY")).sortOperations.getFirst().isSort);
  }

  @Test
  void sortErrors() {
    // A start of 0, a direction other than A or D, and a field with a format but no direction are
    // reported by field number; an unknown keyword or statement is named, and unmatched
    // parentheses give null.
    assertEquals(List.of("INVALID SORT FIELD 1"), UtilsParser.sort(List.of(" SORT FIELDS=(0,4,CH,A)")).errors);
    assertEquals(List.of("INVALID SORT FIELD 2"), UtilsParser.sort(List.of(" SORT FIELDS=(1,4,CH,A,5,2,CH,X)")).errors);
    assertEquals(List.of("INVALID SORT FIELD 1"), UtilsParser.sort(List.of(" SORT FIELDS=(1,4,CH)")).errors);
    assertEquals(List.of("INVALID KEYWORD EQUALS"), UtilsParser.sort(List.of(" SORT FIELDS=(1,4,A),EQUALS=YES")).errors);
    assertEquals(List.of("INVALID STATEMENT MERGE"), UtilsParser.sort(List.of(" MERGE FIELDS=(1,4,A)")).errors);
    assertNull(UtilsParser.sort(List.of(" SORT FIELDS=(1,4,A))")));
    assertNull(UtilsParser.sort(List.of(" SORT FIELDS=(1,4,A")));
  }
}
