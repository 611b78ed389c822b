package com.welbenex.ecd.core;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

// the core plug-in's activator: log, trace switch, resource strings, the plug-in's directory
public class CobolCore extends Plugin {

   public static final String PLUGIN_ID = "com.welbenex.ecd.core";

   private static final String RESOURCE_BUNDLE = "com.welbenex.ecd.core.CobolCoreResources";

   // trace switch: the debug option "com.welbenex.ecd.core/debug", or -Dcom.welbenex.ecd.core.debug=true
   public static boolean debugMode = Boolean.getBoolean(PLUGIN_ID + ".debug");

   private static CobolCore plugin;

   public CobolCore() {
      plugin = this;
   }

   public void start(BundleContext context) throws Exception {
      super.start(context);
      debugMode |= isDebugging();
   }

   public void stop(BundleContext context) throws Exception {
      try {
         super.stop(context);
      } finally {
         plugin = null;
      }
   }

   public static CobolCore getPlugin() {
      return plugin;
   }

   public static String getPluginId() {
      return PLUGIN_ID;
   }

   public static void debug(String msg) {
      System.out.println("[" + PLUGIN_ID + "] " + msg);
   }

   public static void log(Throwable e) {
      log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, String.valueOf(e.getMessage()), e));
   }

   public static void log(String msg) {
      log(new Status(IStatus.INFO, PLUGIN_ID, msg));
   }

   private static void log(IStatus status) {
      if (plugin != null) plugin.getLog().log(status);
      else System.err.println(status);
   }

   public static String arrayToString(Object[] array) {
      if (array == null) return "null";
      StringBuilder sb = new StringBuilder("[");
      for (int i = 0; i < array.length; i++) {
         if (i > 0) sb.append(", ");
         sb.append(array[i]);
      }
      return sb.append(']').toString();
   }

   // the string for key in CobolCoreResources.properties, or the key itself when it is missing
   public static String getResourceString(String key) {
      return getResourceString(CobolCore.class, RESOURCE_BUNDLE, key);
   }

   // the string for key in a plug-in's resource bundle (found by owner's class loader), or the key itself
   public static String getResourceString(Class<?> owner, String bundleName, String key) {
      try {
         return ResourceBundle.getBundle(bundleName, Locale.getDefault(), owner.getClassLoader()).getString(key);
      } catch (MissingResourceException e) {
         return key;
      }
   }

   // the bundle's install directory in the file system
   public String getPluginDir() {
      return getBundleDir(getBundle());
   }

   // the install directory of a bundle (the plug-ins' getPluginDir)
   public static String getBundleDir(Bundle bundle) {
      try {
         URL url = FileLocator.toFileURL(bundle.getEntry("/"));
         return new java.io.File(url.getPath()).getAbsolutePath();
      } catch (IOException e) {
         log(e);
         return null;
      }
   }
}
