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

   protected String getKind() {
      return "execution";
   }
}
