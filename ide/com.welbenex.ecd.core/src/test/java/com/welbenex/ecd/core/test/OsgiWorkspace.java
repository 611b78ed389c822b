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

   /**
    * The single framework for every test in this JVM; it is created on the first call to start and
    * never stopped here.
    */
   private static BundleContext context;

   /**
    * The first call builds and starts the framework, and later calls only start the named bundles.
    * It is synchronized so two tests cannot start two frameworks. A name that matches no installed
    * bundle is passed over without an error.
    */
   public static synchronized BundleContext start(String... startBundles) throws Exception {
      if (context == null) {
         File area = Files.createTempDirectory("ecd-osgi").toFile();
         StringBuilder bundles = new StringBuilder();
         for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File f = new File(entry);
            String bundle = null;
            // The framework jar itself is skipped because it runs from the class path, not as a
            // bundle; -tests jars are skipped too.
            if (f.isFile() && f.getName().endsWith(".jar") && !f.getName().startsWith("org.eclipse.osgi-") && !f.getName().endsWith("-tests.jar")) {
               try (JarFile jar = new JarFile(f)) {
                  // A jar with a Bundle-SymbolicName is installed as it is. A plain jar is
                  // installed only if PLAIN lists it; otherwise bundle stays null and the jar is
                  // left out.
                  if (jar.getManifest() != null && jar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName") != null) bundle = f.getPath();
                  else bundle = exportsOnly(jar, f.getName(), area);
               }
            } else if (f.isDirectory() && f.getName().equals("classes") && new File(f, "../../META-INF/MANIFEST.MF").isFile()) {
               // A module's target/classes counts only if META-INF/MANIFEST.MF sits two levels up.
               // The module directory becomes the bundle, and osgi.dev adds its target/classes and
               // target/test-classes.
               bundle = f.getParentFile().getParentFile().getPath();
            }
            if (bundle != null) bundles.append(bundles.length() > 0 ? "," : "").append("reference:file:").append(bundle);
         }
         Map<String, String> p = new HashMap<>();
         p.put("osgi.instance.area", new File(area, "ws").toURI().toString());
         p.put("osgi.configuration.area", new File(area, "config").toURI().toString());
         // The app class loader is the parent, so the boot-delegated packages below resolve from
         // the test's class path, not only from the JDK.
         p.put("osgi.parentClassloader", "app");
         p.put("org.osgi.framework.bootdelegation", "org.junit.*,org.opentest4j.*,org.apiguardian.*,"
            + "org.apache.batik.*,org.apache.xmlgraphics.*,org.apache.commons.logging,org.apache.commons.logging.*,org.w3c.css.sac,org.w3c.css.sac.*,com.welbenex.etp.*");
         // commons-jxpath's imports that the workbench never uses
         p.put("org.osgi.framework.system.packages.extra", "javax.servlet,javax.servlet.http,javax.servlet.jsp,org.apache.commons.beanutils,org.jdom,org.jdom.input");
         p.put("osgi.dev", "target/classes,target/test-classes");
         // The framework stays up after startup returns, and no application is run.
         p.put("osgi.noShutdown", "true");
         p.put("eclipse.ignoreApp", "true");
         p.put("osgi.bundles", bundles.toString());
         EclipseStarter.setInitialProperties(p);
         context = EclipseStarter.startup(new String[0], null);
      }
      for (String name : startBundles) {
         for (Bundle b : context.getBundles()) {
            // START_TRANSIENT keeps the start out of the persisted configuration area.
            if (b.getSymbolicName().equals(name)) b.start(Bundle.START_TRANSIENT);
         }
      }
      return context;
   }

   // plain jars the workbench bundles require by these names: {file name prefix, symbolic name, version, export version}
   private static final String[][] PLAIN = { { "batik-css-", "org.apache.batik.css", "1.17.0", null },
      { "batik-util-", "org.apache.batik.util", "1.17.0", null }, { "batik-constants-", "org.apache.batik.constants", "1.17.0", null },
      { "batik-i18n-", "org.apache.batik.i18n", "1.17.0", null }, { "xmlgraphics-commons-", "org.apache.xmlgraphics", "2.9.0", null },
      { "commons-logging-", "org.apache.commons.logging", "1.0.4", null }, { "xml-apis-ext-", "org.w3c.css.sac", "1.3.1", "1.3.0" },
      { "runtime-", "com.welbenex.runtime", "1.0.0", null } };

   // a bundle of only a manifest exporting the plain jar's packages (their classes come through boot delegation)
   private static String exportsOnly(JarFile jar, String name, File area) throws java.io.IOException {
      // The first prefix that matches wins. A jar that matches no prefix gives null and is not
      // installed.
      for (String[] w : PLAIN) {
         if (!name.startsWith(w[0])) continue;
         java.util.Set<String> packages = new java.util.TreeSet<>();
         // Packages come from the directories of .class entries, and classes in the default
         // package are skipped. The TreeSet drops duplicates. For example,
         // org/w3c/css/sac/Parser.class with export version 1.3.0 gives
         // "org.w3c.css.sac;version=1.3.0".
         jar.stream().filter(e -> e.getName().endsWith(".class") && e.getName().contains("/"))
            .forEach(e -> packages.add(e.getName().substring(0, e.getName().lastIndexOf('/')).replace('/', '.')
               + (w[3] == null ? "" : ";version=" + w[3])));
         File dir = new File(area, w[1]);
         new File(dir, "META-INF").mkdirs();
         Files.writeString(new File(dir, "META-INF/MANIFEST.MF").toPath(), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
            + "Bundle-SymbolicName: " + w[1] + "\nBundle-Version: " + w[2] + "\nExport-Package: " + String.join(",", packages) + "\n");
         return dir.getPath();
      }
      return null;
   }

   // calls the static method of the test class inside the framework, through the bundle that holds the class
   public static void run(String bundleName, Class<?> test, String method) throws Throwable {
      // Only the first bundle with this symbolic name is used. If none has it, an
      // IllegalStateException carries the name.
      for (Bundle b : context.getBundles()) {
         if (!b.getSymbolicName().equals(bundleName)) continue;
         try {
            // The class is loaded through the bundle, so the test body sees the framework's
            // classes, not the class path copies.
            java.lang.reflect.Method m = b.loadClass(test.getName()).getMethod(method);
            m.setAccessible(true);
            m.invoke(null);
         } catch (java.lang.reflect.InvocationTargetException e) {
            // The cause is rethrown so JUnit reports the test's own assertion failure, not the
            // reflection wrapper.
            throw e.getCause();
         }
         return;
      }
      throw new IllegalStateException(bundleName);
   }

   /**
    * Bundles to pass to start for tests that need the workspace, JDT and the core module.
    */
   public static final List<String> CORE = List.of("org.apache.felix.scr", "org.eclipse.equinox.common",
      "org.eclipse.equinox.registry", "org.eclipse.equinox.preferences", "org.eclipse.core.jobs", "org.eclipse.core.contenttype",
      "org.eclipse.core.runtime", "org.eclipse.core.resources", "org.eclipse.jdt.core", "com.welbenex.ecd.core");
}
