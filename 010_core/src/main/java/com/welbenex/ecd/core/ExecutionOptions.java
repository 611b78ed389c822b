package com.welbenex.ecd.core;

// the run-time options of a program; each is a system property of the program's VM
public class ExecutionOptions extends ResourceOptions {

   private static final ExecutionOptions DEFAULT = new ExecutionOptions();

   private static final Option[] OPTIONS = {
      new Option("runtime.properties", "Runtime properties file", null, ""),
      new Option("vplus.forms.dir", "Forms directory", null, ""),
      new Option("vplus.trace", "Trace forms", BOOLEAN, "false"),
   };

   public static ExecutionOptions getDefault() {
      return DEFAULT;
   }

   public Option[] getOptions() {
      return OPTIONS;
   }

   // the options of a launch that have a value, as "key=value" separated by spaces (quoted when the value has one)
   public String getParameters(org.eclipse.core.resources.IProject project, org.eclipse.debug.core.ILaunchConfiguration config) {
      StringBuilder b = new StringBuilder();
      for (Option o : getOptions()) {
         String v = getValue(config, project, o.key);
         // Options with no value anywhere are left off the line entirely.
         if (v == null || v.isEmpty()) continue;
         String p = o.key + "=" + v;
         // The whole pair is quoted, so forms dir "/my forms" gives "vplus.forms.dir=/my forms".
         // getParameterArrayFromParameterString then hands it back as one argument without the
         // quotes.
         b.append(b.length() == 0 ? "" : " ").append(p.contains(" ") ? "\"" + p + "\"" : p);
      }
      return b.toString();
   }

   // the arguments of a command line text (quotes group words)
   public static String[] getParameterArrayFromParameterString(String params) {
      // Null in gives null out, not an empty array.
      if (params == null) return null;
      java.util.List<String> args = new java.util.ArrayList<>();
      // Group 1 is the text inside a pair of quotes. Group 2 is a run of non-space characters when
      // there are no quotes.
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(params);
      while (m.find()) args.add(m.group(1) != null ? m.group(1) : m.group(2));
      return args.toArray(new String[0]);
   }

   protected String getKind() {
      return "execution";
   }
}
