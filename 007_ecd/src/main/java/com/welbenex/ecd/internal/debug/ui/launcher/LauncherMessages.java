/*
 * Looks up launcher message strings by key in a bundle loaded once per class.
 */
package com.welbenex.ecd.internal.debug.ui.launcher;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The launchers' messages, from LauncherMessages.properties in this package.
 */
public class LauncherMessages {

  private static final ResourceBundle RESOURCE_BUNDLE =
      ResourceBundle.getBundle("com.welbenex.ecd.internal.debug.ui.launcher.LauncherMessages"); //$NON-NLS-1$

  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      // A missing key comes back wrapped, such as "!Launch.title!", so the gap shows on screen
      // instead of throwing.
      return '!' + key + '!';
    }
  }
}
