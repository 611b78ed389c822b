/*
 * Supplies the compiler's option catalogue to ResourceOptions, which resolves each value from the
 * file, then its project, the workspace and the default; getArguments turns the resolved values
 * into compiler switches.
 */
package com.welbenex.ecd.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;

// the compiler's options, and the command-line arguments they give for one source
public class CompilerOptions extends ResourceOptions {

   public static final String SOURCE_FORMAT = "sourceFormat";
   public static final String DIALECT = "dialect";
   public static final String ALL_WARNINGS = "allWarnings";
   public static final String EXTRA = "extraOptions";

   private static final CompilerOptions DEFAULT = new CompilerOptions();

   private static final Option[] OPTIONS = {
      new Option(SOURCE_FORMAT, "Source format", new String[] { "fixed", "free" }, "fixed"),
      new Option(DIALECT, "Dialect", new String[] { "default", "ibm", "mf", "cobol2014", "acu" }, "default"),
      new Option(ALL_WARNINGS, "Report all warnings", BOOLEAN, "false"),
      new Option(EXTRA, "Other options", null, ""),
   };

   public static CompilerOptions getDefault() {
      return DEFAULT;
   }

   public Option[] getOptions() {
      return OPTIONS;
   }

   protected String getKind() {
      return "compiler";
   }

   /**
    * Example: format "free", dialect "ibm", all warnings "true" and extra "  -g  -x " give [-free,
    * -std=ibm, -Wall, -g, -x]; with dialect "default", no -std switch is added.
    */
   public List<String> getArguments(IResource resource) {
      List<String> args = new ArrayList<>();
      args.add("-" + getValue(resource, SOURCE_FORMAT));
      if (!"default".equals(getValue(resource, DIALECT))) args.add("-std=" + getValue(resource, DIALECT));
      if (Boolean.parseBoolean(getValue(resource, ALL_WARNINGS))) args.add("-Wall");
      // Trimming first stops a leading space from giving an empty token; a blank value still
      // splits to one empty string, which the check below drops.
      for (String s : getValue(resource, EXTRA).trim().split("\\s+")) {
         if (!s.isEmpty()) args.add(s);
      }
      return args;
   }
}
