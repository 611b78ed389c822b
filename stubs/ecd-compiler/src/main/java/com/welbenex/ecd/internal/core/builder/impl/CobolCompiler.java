/*
 * Runs the cobc command in the source's own directory, with the given options and an -I for each
 * copy directory. Each output line of the form file:line: error|warning: text becomes a
 * Diagnostic, with a relative path taken against that directory, and the outline is written after
 * cobc ends. The source is read as fixed form unless the options hold -free: only columns 8 to 72
 * are used, lines with * or / in column 7 are skipped, and Area A means text in columns 8 to 11.
 * Sections and paragraphs are taken only after PROCEDURE DIVISION and before the next PROGRAM-ID
 * or END PROGRAM. Copybooks are looked for in the source's directory before the copy directories,
 * each found book entering Result.copybooks once.
 */
package com.welbenex.ecd.internal.core.builder.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the product's COBOL compiler, which is not among the files. It checks a program's syntax with GnuCOBOL
 * ({@code cobc -fsyntax-only}, Debian package gnucobol3; the command is the system property ecd.cobc, default "cobc"),
 * returns cobc's diagnostics, and writes the outline map ({@code .omap}: {@code TAG#name#line[#path]} lines) from the
 * program's divisions, sections, paragraphs, file entries and COPY statements. It generates no Java.
 */
public class CobolCompiler {

   public static class Diagnostic {
      public final File file;
      public final int line;
      public final boolean error;
      public final String message;

      Diagnostic(File file, int line, boolean error, String message) {
         this.file = file;
         this.line = line;
         this.error = error;
         this.message = message;
      }
   }

   public static class Result {
      public final List<Diagnostic> diagnostics = new ArrayList<>();
      public final List<File> copybooks = new ArrayList<>();
   }

   private static final Pattern DIAG = Pattern.compile("^(.+?):(\\d+): (error|warning): (.*)$");
   private static final Pattern COPY = Pattern.compile("(?:^|\\s)COPY\\s+[\"']?([\\w$-]+(?:\\.[\\w$-]+)?)", Pattern.CASE_INSENSITIVE);
   private static final String[][] HEADERS = { { "ENVIRONMENT\\s+DIVISION", "ED" }, { "DATA\\s+DIVISION", "DD" },
      { "PROCEDURE\\s+DIVISION", "PD" }, { "CONFIGURATION\\s+SECTION", "CS" }, { "SOURCE-COMPUTER", "SC" },
      { "OBJECT-COMPUTER", "OC" }, { "SPECIAL-NAMES", "SN" }, { "INPUT-OUTPUT\\s+SECTION", "IO" },
      { "FILE-CONTROL", "FC" }, { "FILE\\s+SECTION", "FS" }, { "WORKING-STORAGE\\s+SECTION", "WRK" },
      { "LOCAL-STORAGE\\s+SECTION", "LCL" }, { "LINKAGE\\s+SECTION", "LNK" }, { "SCREEN\\s+SECTION", "SCR" },
      { "REPORT\\s+SECTION", "RPT" }, { "COMMUNICATION\\s+SECTION", "CMN" }, { "CONSTANT\\s+SECTION", "CNS" },
      { "END\\s+DECLARATIVES", "EDEC" }, { "DECLARATIVES", "DEC" } };
   private static final Set<String> NOT_PARAGRAPHS = Set.of("EXIT", "GOBACK", "CONTINUE", "END-IF", "END-PERFORM",
      "END-EVALUATE", "ELSE");

   // checks the source's syntax and writes its outline map; copyDirs are searched for copybooks in order
   public static Result compile(File source, List<File> copyDirs, List<String> options, File omapFile)
      throws IOException, InterruptedException {
      Result result = new Result();
      List<String> cmd = new ArrayList<>();
      cmd.add(System.getProperty("ecd.cobc", "cobc"));
      cmd.add("-fsyntax-only");
      cmd.addAll(options);
      for (File dir : copyDirs) {
         cmd.add("-I");
         cmd.add(dir.getAbsolutePath());
      }
      cmd.add(source.getName());
      Process p = new ProcessBuilder(cmd).directory(source.getAbsoluteFile().getParentFile()).redirectErrorStream(true).start();
      try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
         for (String line; (line = in.readLine()) != null;) {
            Matcher m = DIAG.matcher(line);
            if (!m.matches()) continue;
            File f = new File(m.group(1));
            if (!f.isAbsolute()) f = new File(source.getAbsoluteFile().getParentFile(), m.group(1));
            result.diagnostics.add(new Diagnostic(f, Integer.parseInt(m.group(2)), m.group(3).equals("error"), m.group(4)));
         }
      }
      p.waitFor();
      writeOutline(source, copyDirs, options.contains("-free"), omapFile, result);
      return result;
   }

   private static void writeOutline(File source, List<File> copyDirs, boolean free, File omapFile, Result result)
      throws IOException {
      List<String> lines = Files.readAllLines(source.toPath(), StandardCharsets.ISO_8859_1);
      omapFile.getParentFile().mkdirs();
      boolean inProcedure = false;
      String program = null;
      try (PrintWriter out = new PrintWriter(omapFile, StandardCharsets.UTF_8)) {
         for (int n = 1; n <= lines.size(); n++) {
            String raw = lines.get(n - 1);
            String text;
            boolean areaA;
            if (free) {
               text = raw;
               areaA = true;
            } else {
               if (raw.length() < 7 || raw.charAt(6) == '*' || raw.charAt(6) == '/') continue;
               text = raw.substring(7, Math.min(raw.length(), 72));
               areaA = !text.isEmpty() && !text.substring(0, Math.min(4, text.length())).isBlank();
            }
            int comment = text.indexOf("*>");
            if (comment >= 0) text = text.substring(0, comment);
            text = text.trim();
            String upper = text.toUpperCase();
            if (upper.isEmpty()) continue;
            Matcher copy = COPY.matcher(text);
            while (copy.find()) {
               File book = findCopybook(copy.group(1), source, copyDirs);
               if (book != null && !result.copybooks.contains(book)) result.copybooks.add(book);
               out.println("CP#" + copy.group(1) + "#" + n + "#" + (book == null ? copy.group(1) : book.getAbsolutePath()));
            }
            Matcher m;
            if ((m = Pattern.compile("^PROGRAM-ID\\.?\\s+[\"']?([\\w-]+)").matcher(upper)).find()) {
               program = m.group(1);
               inProcedure = false;
               out.println("ID#" + program + "#" + n);
               continue;
            }
            if ((m = Pattern.compile("^END\\s+PROGRAM\\s+[\"']?([\\w-]+)").matcher(upper)).find()) {
               out.println("EP#" + m.group(1) + "#" + n);
               inProcedure = false;
               continue;
            }
            String[] header = null;
            for (String[] h : HEADERS) {
               if (upper.matches(h[0] + "\\b.*")) {
                  header = h;
                  break;
               }
            }
            if (header != null) {
               out.println(header[1] + "#" + header[0].replace("\\s+", " ") + "#" + n);
               if (header[1].equals("PD")) inProcedure = true;
               continue;
            }
            if ((m = Pattern.compile("^SELECT\\s+(?:OPTIONAL\\s+)?([\\w-]+)").matcher(upper)).find()) {
               out.println("FCF#" + m.group(1) + "#" + n);
            } else if ((m = Pattern.compile("^(?:FD|SD)\\s+([\\w-]+)").matcher(upper)).find()) {
               out.println("FSF#" + m.group(1) + "#" + n);
            } else if (inProcedure && (m = Pattern.compile("^ENTRY\\s+[\"']([^\"']+)").matcher(upper)).find()) {
               out.println("ENT#" + m.group(1) + "#" + n);
            } else if (inProcedure && areaA && (m = Pattern.compile("^([\\w-]+)\\s+SECTION\\s*\\.").matcher(upper)).find()) {
               out.println("SEC#" + m.group(1) + "#" + n);
            } else if (inProcedure && areaA && (m = Pattern.compile("^([\\w-]+)\\s*\\.$").matcher(upper)).find()
                  && !NOT_PARAGRAPHS.contains(m.group(1))) {
               out.println("PARA#" + m.group(1) + "#" + n);
            }
         }
      }
   }

   private static File findCopybook(String name, File source, List<File> copyDirs) {
      List<File> dirs = new ArrayList<>();
      dirs.add(source.getAbsoluteFile().getParentFile());
      dirs.addAll(copyDirs);
      for (File dir : dirs) {
         for (String ext : new String[] { "", ".cpy", ".CPY", ".copy", ".cbl", ".cob" }) {
            File f = new File(dir, name + ext);
            if (f.isFile()) return f.getAbsoluteFile();
         }
      }
      return null;
   }
}
