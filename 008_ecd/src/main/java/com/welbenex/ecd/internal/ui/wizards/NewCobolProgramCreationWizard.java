/*
 * New-file wizard for COBOL programs with the cbl extension, starting in the project's COBOL
 * source folder from a minimal program skeleton.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CobolCore;

public class NewCobolProgramCreationWizard extends NewCobolFileCreationWizard {

   public NewCobolProgramCreationWizard() {
      super("New COBOL Program", "cbl", CobolCore.COBOL_SOURCE_FOLDER);
   }

   /**
    * NAME here is the PROGRAM-ID, e.g. PAYROLL for payroll.cbl.
    */
   protected String getTemplate() {
      return "       IDENTIFICATION DIVISION.\n"
           + "       PROGRAM-ID. NAME.\n"
           + "       ENVIRONMENT DIVISION.\n"
           + "       DATA DIVISION.\n"
           + "       WORKING-STORAGE SECTION.\n"
           + "       PROCEDURE DIVISION.\n"
           + "       MAIN-PARA.\n"
           + "           GOBACK.\n";
   }
}
