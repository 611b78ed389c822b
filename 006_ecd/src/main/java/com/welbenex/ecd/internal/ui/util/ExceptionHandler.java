/*
 * Lets the COBOL UI report failed operations and core calls in one place, passing each exception
 * with its shell, title and message to JDT UI's internal handler.
 */
package com.welbenex.ecd.internal.ui.util;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.swt.widgets.Shell;

public class ExceptionHandler {

   // logs the exception's cause and shows it in an error dialog
   public static void handleException(InvocationTargetException e, Shell shell, String title, String message) {
      org.eclipse.jdt.internal.ui.util.ExceptionHandler.handle(e, shell, title, message);
   }

   public static void handleException(org.eclipse.core.runtime.CoreException e, Shell shell, String title, String message) {
      org.eclipse.jdt.internal.ui.util.ExceptionHandler.handle(e, shell, title, message);
   }
}
