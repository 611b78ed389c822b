/*
 * New-file wizard for .jcl files in the project's resources folder; NAME becomes the job name, its
 * quoted text and the program run.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CobolCore;

public class NewJCLCreationWizard extends NewCobolFileCreationWizard {

   public NewJCLCreationWizard() {
      super("New JCL", "jcl", CobolCore.RESOURCES_FOLDER);
   }

   protected String getTemplate() {
      return "//NAME    JOB (ACCT),'NAME',CLASS=A,MSGCLASS=X\n"
           + "//STEP1   EXEC PGM=NAME\n"
           + "//SYSOUT  DD SYSOUT=*\n";
   }
}
