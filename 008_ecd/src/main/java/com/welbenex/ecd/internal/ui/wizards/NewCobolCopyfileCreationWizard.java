/*
 * Creates new COBOL copy files in the copy library folder.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CobolCore;

public class NewCobolCopyfileCreationWizard extends NewCobolFileCreationWizard {

   public NewCobolCopyfileCreationWizard() {
      super("New COBOL Copy File", "cpy", CobolCore.COPYLIB_FOLDER);
   }

   protected String getTemplate() {
      // The star is in column 7, the indicator area, so the line is a COBOL comment.
      return "      * NAME\n";
   }
}
