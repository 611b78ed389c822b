package com.welbenex.ecd.internal.ui.dialogs;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jdt.internal.ui.dialogs.StatusUtil;

public class StatusTool {

   // shows the status as the page's message or error message
   public static void applyToStatusLine(DialogPage page, IStatus status) {
      // Delegates to JDT's internal StatusUtil and does nothing else.
      StatusUtil.applyToStatusLine(page, status);
   }
}
