package com.welbenex.pgm;

import com.welbenex.ecs.exec.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Shared runtime of the batch step utilities.
 *
 * A step's DD allocations arrive as system properties named by the DD (1 to 8 characters, upper
 * case, as in JCL), each giving the path of the data set: {@code java -DSYSUT1=in.txt
 * -DSYSUT2=out.txt com.welbenex.pgm.IEBGENER}. A directory stands for a partitioned data set whose
 * members are its files. The program arguments are the step's PARM, split on blanks into UtilArgs.
 * Lookups ignore the case of the DD name.
 */
public class Utils {
  public static PrintStream SYSPRINT = null;
  public static InputStream SYSIN = null;
  public static LinkedList<String> ControlCards = new LinkedList<String>();
  public static LinkedList<String> UtilArgs = new LinkedList<String>();

  /**
   * Loaded when the class initialises; a missing bundle makes that fail.
   */
  private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.welbenex.pgm.messages");
  private static final Properties utilProperties = new Properties();
  /**
   * Only output streams and setupDDI streams are recorded. setupDD for input does not record its
   * stream, so its caller closes it.
   */
  private static final List<Closeable> openStreams = new ArrayList<Closeable>();

  /** One SELECT entry: (Name,NewName,R). */
  public static class Member {
    public String Name;
    public String NewName;
    public boolean Replace;
  }

  /** Takes the step's PARM tokens from the command line; the DDs are read from the system properties. */
  public static void parseArgs(String[] argv) {
    UtilArgs.clear();
    // Runs of blanks yield no empty tokens; tabs do not split.
    for (String arg : argv)
      for (String tok : arg.trim().split(" +"))
        if (!tok.isEmpty()) UtilArgs.add(tok);
  }

  /** Path of a DD, or null when the step does not allocate it. */
  public static String getDSNPath(String dd) {
    // The name is upper-cased, so "sysut1" finds SYSUT1.
    return dd == null ? null : System.getProperty(dd.toUpperCase());
  }

  /** Lower-case DD name to path for every DD of the step, or null if there is none. */
  public static HashMap<String, String> getDDNames() {
    HashMap<String, String> dds = new HashMap<String, String>();
    for (String key : System.getProperties().stringPropertyNames())
      if (key.matches("[A-Z#@$][A-Z0-9#@$]{0,7}"))
        dds.put(key.toLowerCase(), System.getProperty(key));
    // null, not an empty map, when no DD is allocated.
    return dds.isEmpty() ? null : dds;
  }

  /** The step's JCL cards, written by the batch runtime to sort.jcl in the working directory. */
  public static String[] getJCLCards() {
    File f = new File("sort.jcl");
    if (!f.isFile()) return null;
    List<String> cards = readLines(f);
    return cards == null ? null : cards.toArray(new String[0]);
  }

  /** Opens a DD for output (replacing its data) or, below, for input; dflt when it is not allocated or cannot be opened. */
  public static PrintStream setupDD(String dd, PrintStream dflt) {
    String path = getDSNPath(dd);
    if (path == null) return dflt;
    try {
      // Opening replaces the file's data; autoflush writes each println at once.
      PrintStream ps = new PrintStream(new FileOutputStream(path), true);
      openStreams.add(ps);
      return ps;
    } catch (IOException e) {
      return dflt;
    }
  }

  public static InputStream setupDD(String dd, InputStream dflt) {
    String path = getDSNPath(dd);
    if (path == null) return dflt;
    try {
      return new BufferedInputStream(new FileInputStream(path));
    } catch (IOException e) {
      return dflt;
    }
  }

  public static boolean isPDS(String dd) {
    String path = getDSNPath(dd);
    return path != null && new File(path).isDirectory();
  }

  public static boolean isPDSmember(String dd, String member) {
    String path = getDSNPath(dd);
    return path != null && member != null && new File(path, member).isFile();
  }

  /** The members of a PDS in name order; hidden files (such as the DCB catalog) are not members. */
  public static LinkedList<Member> PDSmembers(String dd) {
    LinkedList<Member> members = new LinkedList<Member>();
    String path = getDSNPath(dd);
    File[] files = path == null ? null : new File(path).listFiles();
    if (files == null) return members;
    TreeMap<String, File> sorted = new TreeMap<String, File>();
    for (File f : files)
      if (f.isFile() && !f.getName().startsWith(".")) sorted.put(f.getName(), f);
    for (String name : sorted.keySet()) {
      Member m = new Member();
      // NewName starts equal to Name.
      m.Name = m.NewName = name;
      members.add(m);
    }
    return members;
  }

  public static InputStream setupDDI(String dd, String member) {
    try {
      InputStream is = new BufferedInputStream(new FileInputStream(new File(getDSNPath(dd), member)));
      openStreams.add(is);
      return is;
    } catch (Exception e) {
      // Any failure to open gives null.
      return null;
    }
  }

  public static OutputStream setupDDO(String dd, String member) {
    try {
      OutputStream os = new BufferedOutputStream(new FileOutputStream(new File(getDSNPath(dd), member)));
      openStreams.add(os);
      return os;
    } catch (Exception e) {
      return null;
    }
  }

  public static void welcome(String util) {
    log(false, "HCI200I", util, Version.getVersion());
  }

  /** Ends the listing and closes every stream the step opened, so all output is written before exit. */
  public static void goodBye(String util, int rc) {
    log(false, "HCI201I", util, rc);
    // SYSPRINT is flushed before the streams are closed, so the final message is written.
    if (SYSPRINT != null) SYSPRINT.flush();
    System.out.flush();
    for (Closeable c : openStreams) {
      try {
        // Close errors are ignored so that every stream gets a close.
        c.close();
      } catch (IOException e) {
      }
    }
    // Cleared so that a second call closes nothing twice.
    openStreams.clear();
  }

  /**
   * Loads &lt;util&gt;.properties from the directory named by the system property utilprops (default:
   * the working directory). Returns false on success.
   */
  public static boolean loadUtilProperties(String util) {
    File f = new File(System.getProperty("utilprops", "."), util + ".properties");
    try (FileInputStream in = new FileInputStream(f)) {
      // A later load adds to or overwrites keys already loaded.
      utilProperties.load(in);
      return false;
    } catch (IOException e) {
      return true;
    }
  }

  public static void mergeUtilPropertiesWithSystem() {
    for (String key : utilProperties.stringPropertyNames())
      System.setProperty(key, utilProperties.getProperty(key));
  }

  /** A utility property, else a system property, else null. */
  public static String getPropertyString(String key) {
    // Utility properties win over system properties.
    String value = utilProperties.getProperty(key);
    return value != null ? value : System.getProperty(key);
  }

  /**
   * The data-library directories, in the order of the datalib setting (a path list; default "."),
   * which need not exist. With propagate the list is also set as the system property datalib, for
   * the programs the step runs.
   */
  public static String[] DataLib(boolean propagate) {
    String libs = getPropertyString("datalib");
    if (libs == null) libs = ".";
    if (propagate) System.setProperty("datalib", libs);
    // Path separator is ':' or ';' by platform.
    return libs.split(File.pathSeparator);
  }

  /**
   * The relative file names a data set may have under a data library: the name as it is, then with
   * its qualifiers as directories; with lowerCase, also both in lower case.
   */
  public static Iterable<String> alternativeDSNPaths(String dsn, boolean lowerCase) {
    // The set drops duplicates and keeps order. "A.B" gives A.B and A/B, with lowerCase also a.b
    // and a/b; a name without dots gives fewer.
    LinkedHashSet<String> alts = new LinkedHashSet<String>();
    alts.add(dsn);
    alts.add(dsn.replace(".", File.separator));
    if (lowerCase) {
      alts.add(dsn.toLowerCase());
      alts.add(dsn.toLowerCase().replace(".", File.separator));
    }
    return alts;
  }

  /**
   * Writes a catalog message to SYSPRINT (when SYSPRINT is null, warnings and errors go to
   * System.err). D messages are written only with the debug setting; with toSystem the line also
   * goes to System.err.
   */
  public static void log(boolean toSystem, String msgId, Object... args) {
    // The severity is the last character of the id: HCI205E is E.
    char severity = msgId.charAt(msgId.length() - 1);
    if (severity == 'D' && !"yes".equalsIgnoreCase(getPropertyString("debug"))) return;
    // An id missing from the bundle throws MissingResourceException.
    String text = msgId + " " + MessageFormat.format(MESSAGES.getString(msgId), args);
    if (SYSPRINT != null) SYSPRINT.println(text);
    else if (severity == 'E' || severity == 'W') System.err.println(text);
    // The identity check avoids printing twice when SYSPRINT is System.err itself.
    if (toSystem && SYSPRINT != System.err) System.err.println(text);
  }

  public static void readControlCards() {
    readControlCards(true);
  }

  /**
   * Reads SYSIN into ControlCards. Cards are normalised unless told not to: columns 73-80 are cut,
   * trailing blanks are dropped, and blank and comment (*) cards are skipped.
   */
  public static void readControlCards(boolean normalise) {
    ControlCards.clear();
    if (SYSIN == null) return;
    try {
      BufferedReader r = new BufferedReader(new InputStreamReader(SYSIN));
      String card;
      while ((card = r.readLine()) != null) {
        if (normalise) {
          // Columns 73-80 are cut.
          if (card.length() > 72) card = card.substring(0, 72);
          card = card.replaceAll("\\s+$", "");
          // Only "*" in column 1 marks a comment; a card of blanks is empty after the trailing
          // blanks go.
          if (card.isEmpty() || card.startsWith("*")) continue;
        }
        ControlCards.add(card);
      }
    } catch (IOException e) {
      // Cards read before the error are kept.
      log(false, "HCI252E", "SYSIN");
    }
  }

  /** Lists the control cards, then any errors found in them. */
  public static void echoControlCards(List<String> errors) {
    for (String card : ControlCards) log(false, "HCI204I", card);
    if (errors != null)
      for (String error : errors) log(false, "HCI205E", error);
  }

  /**
   * Runs a command with DDs as its standard streams; an unallocated DD (or a null name) leaves the
   * stream inherited. env (when not null) is added to the inherited environment and libraryDir to
   * the library search path. Returns the command's exit code.
   */
  public static int system(String[] cmd, String inDD, String outDD, String errDD, String libraryDir,
      Map<String, String> env) {
    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.redirectInput(inDD == null || getDSNPath(inDD) == null ? ProcessBuilder.Redirect.INHERIT
        : ProcessBuilder.Redirect.from(new File(getDSNPath(inDD))));
    pb.redirectOutput(outDD == null || getDSNPath(outDD) == null ? ProcessBuilder.Redirect.INHERIT
        : ProcessBuilder.Redirect.to(new File(getDSNPath(outDD))));
    pb.redirectError(errDD == null || getDSNPath(errDD) == null ? ProcessBuilder.Redirect.INHERIT
        : ProcessBuilder.Redirect.to(new File(getDSNPath(errDD))));
    if (env != null) pb.environment().putAll(env);
    if (libraryDir != null) {
      String lp = pb.environment().get("LD_LIBRARY_PATH");
      // Prepended, so libraryDir is searched before the inherited path.
      pb.environment().put("LD_LIBRARY_PATH", lp == null ? libraryDir : libraryDir + File.pathSeparator + lp);
    }
    // Our buffered output is flushed first so it comes before the child's output on shared
    // streams.
    if (SYSPRINT != null) SYSPRINT.flush();
    System.out.flush();
    try {
      return pb.start().waitFor();
    } catch (IOException | InterruptedException e) {
      log(false, "HCI205E", e.getMessage());
      // 16 when the command cannot start or the wait is interrupted.
      return 16;
    }
  }

  private static List<String> readLines(File f) {
    List<String> lines = new ArrayList<String>();
    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      String line;
      while ((line = r.readLine()) != null) lines.add(line);
      return lines;
    } catch (IOException e) {
      // null on a read failure, unlike an empty list for an empty file.
      return null;
    }
  }
}
