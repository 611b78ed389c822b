package com.welbenex.ecd.core.test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts an Equinox framework in the test's JVM with every bundle of the test class path, the IDE modules as
 * directory bundles (their MANIFEST.MF and plugin.xml; classes and test classes from target/), and a fresh
 * workspace. A test runs its body inside the framework: {@link #run} calls a static method of the test class as the
 * module's bundle loads it (JUnit's classes come from the test's class path).
 */
public final class OsgiWorkspace {

   private static BundleContext context;

   public static synchronized BundleContext start(String... startBundles) throws Exception {
      if (context == null) {
         File area = Files.createTempDirectory("ecd-osgi").toFile();
         StringBuilder bundles = new StringBuilder();
         for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File f = new File(entry);
            String bundle = null;
            if (f.isFile() && f.getName().endsWith(".jar") && !f.getName().startsWith("org.eclipse.osgi-")) {
               try (JarFile jar = new JarFile(f)) {
                  if (jar.getManifest() != null && jar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName") != null) bundle = f.getPath();
               }
            } else if (f.isDirectory() && f.getName().equals("classes") && new File(f, "../../META-INF/MANIFEST.MF").isFile()) {
               bundle = f.getParentFile().getParentFile().getPath();
            }
            if (bundle != null) bundles.append(bundles.length() > 0 ? "," : "").append("reference:file:").append(bundle);
         }
         Map<String, String> p = new HashMap<>();
         p.put("osgi.instance.area", new File(area, "ws").toURI().toString());
         p.put("osgi.configuration.area", new File(area, "config").toURI().toString());
         p.put("osgi.parentClassloader", "app");
         p.put("org.osgi.framework.bootdelegation", "org.junit.*,org.opentest4j.*,org.apiguardian.*");
         p.put("osgi.dev", "target/classes,target/test-classes");
         p.put("osgi.noShutdown", "true");
         p.put("eclipse.ignoreApp", "true");
         p.put("osgi.bundles", bundles.toString());
         EclipseStarter.setInitialProperties(p);
         context = EclipseStarter.startup(new String[0], null);
      }
      for (String name : startBundles) {
         for (Bundle b : context.getBundles()) {
            if (b.getSymbolicName().equals(name)) b.start(Bundle.START_TRANSIENT);
         }
      }
      return context;
   }

   // calls the static method of the test class inside the framework, through the bundle that holds the class
   public static void run(String bundleName, Class<?> test, String method) throws Throwable {
      for (Bundle b : context.getBundles()) {
         if (!b.getSymbolicName().equals(bundleName)) continue;
         try {
            java.lang.reflect.Method m = b.loadClass(test.getName()).getMethod(method);
            m.setAccessible(true);
            m.invoke(null);
         } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
         }
         return;
      }
      throw new IllegalStateException(bundleName);
   }

   public static final List<String> CORE = List.of("org.apache.felix.scr", "org.eclipse.equinox.common",
      "org.eclipse.equinox.registry", "org.eclipse.equinox.preferences", "org.eclipse.core.jobs", "org.eclipse.core.contenttype",
      "org.eclipse.core.runtime", "org.eclipse.core.resources", "org.eclipse.jdt.core", "com.welbenex.ecd.core");
}
