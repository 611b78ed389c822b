package com.welbenex.ecd.internal.debug.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The debug UI plug-in's messages, from DebugUIMessages.properties in this package.
 */
public class DebugUIMessages {

  private static final ResourceBundle RESOURCE_BUNDLE =
      ResourceBundle.getBundle("com.welbenex.ecd.internal.debug.ui.DebugUIMessages"); //$NON-NLS-1$

  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      // A missing key shows as "!key!" instead of throwing, so it stays visible in the UI.
      return '!' + key + '!';
    }
  }
}
