/*
 * Parses utility control cards into lists of COPY or SORT operations. statements joins continued
 * cards and splits each statement into label, operation and operand text. operands and value read
 * that text into key/value pairs, where a value is a String or a nested List, and list lets a bare
 * string stand for a one-element list. iebcopy and sort read the pairs into operations, recording
 * unknown keywords or statements in errors and going on. Any IllegalArgumentException or
 * ClassCastException from malformed text or an unexpected nesting ends the parse with null.
 */
package com.welbenex.pgm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Control-card parsers of the batch utilities. A statement is [label] operation operands, with
 * operands KEYWORD=value separated by commas and values nested in parentheses; a card that ends
 * with a comma is continued on the next. Errors in a statement are collected in errors; a
 * statement that cannot be read at all (unbalanced parentheses) makes the parser return null.
 */
public class UtilsParser {
  /**
   * COPY and COPYGRP statements get their mode from Modes.valueOf of the operation name, so these
   * constants must match those names.
   */
  public enum Modes { COPY, COPYGRP }

  /**
   * Each entry describes a statement or keyword that could be read but not recognized; parsing
   * goes on after it.
   */
  public List<String> errors = new ArrayList<String>();
  /**
   * Null until a VERBOSE operand is seen; only sort sets it, and YES in any case gives true.
   */
  public Boolean verbose = null;

  // IEBCOPY
  public Modes globalMode = null;
  public boolean globalReplace = false;
  /**
   * Holds one entry per COPY or COPYGRP statement, in card order; a SELECT statement adds its
   * members to the last entry.
   */
  public LinkedList<CopyOperation> copyOperations = new LinkedList<CopyOperation>();

  // SORT
  public LinkedList<SortOperation> sortOperations = new LinkedList<SortOperation>();

  /** One COPY or COPYGRP statement with its SELECT members (none = all members). */
  public class CopyOperation {
    /**
     * Holds the INDD names in order; a name written as (name,R) also goes into localReplace.
     */
    public List<String> indds = new LinkedList<String>();
    public String outdd = null;
    public String label = null;
    public Modes mode = null;
    /**
     * An empty list means all members are copied.
     */
    public List<Utils.Member> members = new LinkedList<Utils.Member>();
    /**
     * Null when LIST is absent; otherwise true only for YES, ignoring case.
     */
    public Boolean listMembers = null;
    public Collection<String> localReplace = new HashSet<String>();
  }

  public static class SortOperation {
    /**
     * Set to false by FIELDS=COPY.
     */
    public boolean isSort = true;
    public String format = null;
    public List<SortFieldSpec> fields = new LinkedList<SortFieldSpec>();
  }

  public static class SortFieldSpec {
    public String format;
    public int start;
    public int length;
    public boolean ascending;
  }

  /** One access method services command: REPRO copies the inFiles DDs to the outFile DD. */
  public static class AMSOperation {
    public List<String> inFiles = new LinkedList<String>();
    public String outFile = null;
    public boolean isRepro = false;
  }

  /** IEBCOPY: COPY/COPYGRP OUTDD=,INDD=(a,(b,R)),LIST=YES|NO and SELECT MEMBER=(a,(b,c),(d,,R)). */
  public static UtilsParser iebcopy(List<String> cards) {
    UtilsParser p = new UtilsParser();
    try {
      for (String[] st : statements(cards)) {
        String op = st[1].toUpperCase();
        if (op.equals("COPY") || op.equals("COPYGRP")) {
          CopyOperation co = p.new CopyOperation();
          co.mode = Modes.valueOf(op);
          co.label = st[0] != null ? st[0] : op;
          for (Object[] kv : operands(st[2])) {
            String key = ((String) kv[0]).toUpperCase();
            if ((key.equals("OUTDD") || key.equals("O")) && kv[1] instanceof String) {
              co.outdd = (String) kv[1];
            } else if (key.equals("INDD") || key.equals("I")) {
              for (Object in : list(kv[1])) {
                List<Object> l = list(in);
                co.indds.add((String) l.get(0));
                if (l.size() > 1 && "R".equalsIgnoreCase((String) l.get(1))) co.localReplace.add((String) l.get(0));
              }
            } else if (key.equals("LIST") && kv[1] instanceof String) {
              co.listMembers = ((String) kv[1]).equalsIgnoreCase("YES");
            } else {
              p.errors.add("INVALID KEYWORD " + key + " IN " + op);
            }
          }
          p.copyOperations.add(co);
        } else if (op.equals("SELECT")) {
          // SELECT needs an earlier COPY to add its members to, so it is skipped with an error
          // when none exists.
          if (p.copyOperations.isEmpty()) {
            p.errors.add("SELECT WITHOUT A COPY STATEMENT");
            continue;
          }
          for (Object[] kv : operands(st[2])) {
            String key = ((String) kv[0]).toUpperCase();
            if (!key.equals("MEMBER") && !key.equals("M")) {
              p.errors.add("INVALID KEYWORD " + key + " IN SELECT");
              continue;
            }
            for (Object entry : list(kv[1])) {
              List<Object> l = list(entry);
              Utils.Member m = new Utils.Member();
              m.Name = (String) l.get(0);
              // An empty second element falls back to the old name, so (d,,R) keeps the name d and
              // sets Replace.
              m.NewName = l.size() > 1 && !((String) l.get(1)).isEmpty() ? (String) l.get(1) : m.Name;
              m.Replace = l.size() > 2 && "R".equalsIgnoreCase((String) l.get(2));
              p.copyOperations.getLast().members.add(m);
            }
          }
        } else {
          p.errors.add("INVALID STATEMENT " + st[1]);
        }
      }
    } catch (IllegalArgumentException | ClassCastException e) {
      // A malformed statement discards the whole parse rather than returning part of it.
      return null;
    }
    return p;
  }

  /** SORT FIELDS=(start,length,format,A|D,...)|COPY[,FORMAT=f]; FORMAT=f; VERBOSE=YES|NO. */
  public static UtilsParser sort(List<String> cards) {
    UtilsParser p = new UtilsParser();
    try {
      for (String[] st : statements(cards)) {
        String op = st[1].toUpperCase();
        String operands = st[2];
        // For a statement that starts with KEY=value, such as a card holding only FORMAT=CH, the
        // operation token is itself operand text, so it is joined back in front of the rest.
        if (op.contains("=")) operands = st[1] + (operands.isEmpty() ? "" : "," + operands);
        else if (!op.equals("SORT")) {
          p.errors.add("INVALID STATEMENT " + st[1]);
          continue;
        }
        SortOperation so = op.contains("=") && !p.sortOperations.isEmpty() ? p.sortOperations.getLast() : new SortOperation();
        for (Object[] kv : operands(operands)) {
          String key = ((String) kv[0]).toUpperCase();
          if (key.equals("VERBOSE") && kv[1] instanceof String) {
            p.verbose = ((String) kv[1]).equalsIgnoreCase("YES");
          } else if (key.equals("FORMAT") && kv[1] instanceof String) {
            so.format = ((String) kv[1]).toUpperCase();
          } else if (key.equals("FIELDS") && "COPY".equalsIgnoreCase(kv[1] instanceof String ? (String) kv[1] : null)) {
            so.isSort = false;
          } else if (key.equals("FIELDS") && kv[1] instanceof List) {
            List<Object> f = list(kv[1]);
            // The index moves forward inside the try block, so a spec takes 3 entries
            // (start,length,A|D) or 4 entries when a format comes before A|D. For example,
            // 1,5,CH,A gives start 1, length 5, format CH, ascending.
            for (int i = 0; i < f.size(); ) {
              SortFieldSpec spec = new SortFieldSpec();
              try {
                spec.start = Integer.parseInt((String) f.get(i++));
                spec.length = Integer.parseInt((String) f.get(i++));
                String s = ((String) f.get(i++)).toUpperCase();
                if (!s.equals("A") && !s.equals("D")) {
                  spec.format = s;
                  s = ((String) f.get(i++)).toUpperCase();
                }
                if (spec.start < 1 || spec.length < 1 || !s.equals("A") && !s.equals("D")) throw new NumberFormatException();
                spec.ascending = s.equals("A");
              } catch (NumberFormatException | IndexOutOfBoundsException e) {
                // The first bad spec ends the reading of the list; specs are counted from 1.
                p.errors.add("INVALID SORT FIELD " + (so.fields.size() + 1));
                break;
              }
              so.fields.add(spec);
            }
          } else {
            p.errors.add("INVALID KEYWORD " + key);
          }
        }
        if (!p.sortOperations.contains(so) && op.equals("SORT")) p.sortOperations.add(so);
      }
    } catch (IllegalArgumentException | ClassCastException e) {
      return null;
    }
    return p;
  }

  /** Joins continued cards and splits each statement into {label or null, operation, operands}. */
  private static List<String[]> statements(List<String> cards) {
    List<String[]> result = new ArrayList<String[]>();
    String stmt = null;
    for (String card : cards) {
      // Only trailing blanks are cut from the first card, because its first column decides whether
      // there is a label; continuation cards are trimmed and joined.
      stmt = stmt == null ? card.replaceAll("\\s+$", "") : stmt + card.trim();
      if (stmt.endsWith(",")) continue;
      boolean labelled = !Character.isWhitespace(stmt.charAt(0));
      String[] t = stmt.trim().split("\\s+", 3);
      String op = t[0].toUpperCase();
      // An unindented first token counts as a label only if it is neither operand text nor a known
      // operation, so "COPY OUTDD=X" starting in column 1 is still read as an operation.
      if (labelled && t.length > 1 && !op.contains("=") && !op.matches("COPY|COPYGRP|SELECT|SORT"))
        result.add(new String[] { t[0], t[1], t.length > 2 ? t[2].replaceAll("\\s", "") : "" });
      else
        result.add(new String[] { null, t[0], stmt.trim().substring(t[0].length()).replaceAll("\\s", "") });
      stmt = null;
    }
    // The last card ended with a comma, so the statement is left open.
    if (stmt != null) throw new IllegalArgumentException("continuation expected");
    return result;
  }

  /** KEY=value,KEY=value,... into {key, value} pairs; a value is a String or a nested List. */
  private static List<Object[]> operands(String s) {
    List<Object[]> result = new ArrayList<Object[]>();
    // A one-element array lets recursive value calls advance a shared cursor.
    int[] pos = { 0 };
    while (pos[0] < s.length()) {
      int eq = s.indexOf('=', pos[0]);
      if (eq < 0) throw new IllegalArgumentException(s);
      String key = s.substring(pos[0], eq);
      pos[0] = eq + 1;
      result.add(new Object[] { key, value(s, pos) });
      // Each value must be followed by the end of the text or by a comma, which is consumed here.
      if (pos[0] < s.length() && s.charAt(pos[0]++) != ',') throw new IllegalArgumentException(s);
    }
    return result;
  }

  private static Object value(String s, int[] pos) {
    // The elements of a parenthesized list are read by recursion, and an empty element yields "",
    // so (d,,R) gives ["d","","R"].
    if (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
      List<Object> l = new ArrayList<Object>();
      pos[0]++;
      while (true) {
        l.add(value(s, pos));
        if (pos[0] >= s.length()) throw new IllegalArgumentException(s);
        char c = s.charAt(pos[0]++);
        if (c == ')') return l;
        if (c != ',') throw new IllegalArgumentException(s);
      }
    }
    int start = pos[0];
    while (pos[0] < s.length() && ",()".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
    // Text followed at once by '(' is rejected; for example, A(B) throws.
    if (pos[0] < s.length() && s.charAt(pos[0]) == '(') throw new IllegalArgumentException(s);
    return s.substring(start, pos[0]);
  }

  /**
   * Wraps a bare string so that INDD=a and INDD=(a,(b,R)) are walked alike; the second gives the
   * entries "a" and ["b","R"].
   */
  private static List<Object> list(Object o) {
    if (o instanceof String) {
      List<Object> l = new ArrayList<Object>();
      l.add(o);
      return l;
    }
    @SuppressWarnings("unchecked")
    List<Object> l = (List<Object>) o;
    return l;
  }
}
