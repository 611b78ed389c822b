/*
 * main reads each jar's symbolic name, in file-name order, and sorts the jar into one case. The
 * framework jar becomes osgi.framework, the launcher is left out, nameless jars go through WRAP
 * and wrap or are dropped, jxpath is rewritten, and the rest are listed as they are. Rewritten
 * jars land in CONFIG_DIR/wrapped, where wrap reuses an output that is no older than its source.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.jar.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Writes an Equinox configuration (configuration/config.ini) for the jars that the workbench module
 * copied into target/plugins: jars that Maven Central serves without an OSGi manifest get one
 * (under the symbolic names the platform bundles require), commons-jxpath's mandatory imports turn
 * optional, and every bundle is listed in osgi.bundles.
 * Usage: java Assemble.java PLUGINS_DIR CONFIG_DIR APPLICATION_ID
 */
public class Assemble {

  // jar name prefix -> symbolic name, bundle version, version of the exported packages (null: bundle version)
  static final String[][] WRAP = {
    {"batik-css-", "org.apache.batik.css", "1.17.0", null},
    {"batik-util-", "org.apache.batik.util", "1.17.0", null},
    {"batik-constants-", "org.apache.batik.constants", "1.17.0", null},
    {"batik-i18n-", "org.apache.batik.i18n", "1.17.0", null},
    {"xmlgraphics-commons-", "org.apache.xmlgraphics", "2.9.0", null},
    {"commons-logging-", "org.apache.commons.logging", "1.0.4", null},
    {"xml-apis-ext-", "org.w3c.css.sac", "1.3.1", "1.3.0"},
    {"runtime-", "com.welbenex.runtime", "1.0.0", null},
  };

  /**
   * Bundles named here get a start suffix in osgi.bundles, at level 2 or at the default level. All
   * others are installed with no start mark, at default start level 4.
   */
  static final Map<String, String> START = Map.of(
    "org.apache.felix.scr", "@2:start",
    "org.eclipse.equinox.common", "@2:start",
    "org.eclipse.equinox.event", "@2:start",
    "org.eclipse.core.runtime", "@start");

  public static void main(String[] args) throws Exception {
    Path plugins = Paths.get(args[0]).toAbsolutePath(), config = Paths.get(args[1]).toAbsolutePath();
    Path wrapped = config.resolve("wrapped");
    Files.createDirectories(wrapped);
    List<String> bundles = new ArrayList<>();
    String framework = null;
    List<Path> jars;
    try (Stream<Path> s = Files.list(plugins)) { jars = s.filter(p -> p.toString().endsWith(".jar")).sorted().collect(Collectors.toList()); }
    for (Path jar : jars) {
      String file = jar.getFileName().toString();
      Manifest mf;
      try (JarFile jf = new JarFile(jar.toFile())) { mf = jf.getManifest(); }
      String bsn = mf == null ? null : mf.getMainAttributes().getValue("Bundle-SymbolicName");
      // The header may carry directives after a semicolon, such as singleton:=true, so only the
      // name before the first semicolon is compared.
      if (bsn != null) bsn = bsn.split(";")[0].trim();
      if ("org.eclipse.osgi".equals(bsn)) { framework = jar.toUri().toString(); continue; }
      if ("org.eclipse.equinox.launcher".equals(bsn)) continue;
      if (bsn == null) {
        // Picks the first WRAP row whose prefix begins the file name. For example,
        // batik-util-1.17.jar matches batik-util- and is written as
        // wrapped/org.apache.batik.util_1.17.0.jar.
        String[] w = Arrays.stream(WRAP).filter(x -> file.startsWith(x[0])).findFirst().orElse(null);
        if (w == null) continue;  // no classes a bundle needs (batik-shared-resources, annotations)
        // Packages are exported at the fourth column when it is set, otherwise at the bundle
        // version. So xml-apis-ext gets bundle version 1.3.1 but exports its packages at 1.3.0.
        jar = wrap(jar, wrapped.resolve(w[1] + "_" + w[2] + ".jar"), w[1], w[2], w[3] == null ? w[2] : w[3], null);
        bsn = w[1];
      } else if (bsn.equals("org.apache.commons.jxpath")) {
        String imports = mf.getMainAttributes().getValue("Import-Package");
        // Splits on commas outside double quotes: a comma counts only when an even number of
        // quotes follows it, so a;version="[1,2)",b gives two clauses. Clauses that already carry
        // a resolution directive are kept unchanged.
        String optional = Arrays.stream(imports.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"))
            .map(i -> i.contains("resolution:=") ? i : i + ";resolution:=optional").collect(Collectors.joining(","));
        jar = wrap(jar, wrapped.resolve(file), null, null, null, optional);
      }
      bundles.add("reference:file:" + jar.toAbsolutePath() + START.getOrDefault(bsn, ""));
    }
    Properties p = new Properties();
    StringBuilder ini = new StringBuilder();
    // Bundle entries are joined by a comma, backslash and newline, which is a properties line
    // continuation, so the whole list reads as one value.
    ini.append("osgi.framework=").append(framework).append('\n')
       .append("osgi.bundles.defaultStartLevel=4\n")
       .append("osgi.bundles=").append(String.join(",\\\n  ", bundles)).append('\n')
       .append("eclipse.application=").append(args[2]).append('\n')
       .append("eclipse.ignoreApp=false\n")
       .append("osgi.checkConfiguration=true\n");
    Files.writeString(config.resolve("config.ini"), ini.toString());
    System.out.println(config.resolve("config.ini") + ": " + bundles.size() + " bundles");
  }

  /** Copies jar to out with OSGi headers (all its packages exported) or with a new Import-Package. */
  static Path wrap(Path jar, Path out, String bsn, String version, String pkgVersion, String imports) throws IOException {
    // Only timestamps are compared, so a changed header argument on its own does not rewrite an
    // output that is newer than its source.
    if (Files.exists(out) && Files.getLastModifiedTime(out).compareTo(Files.getLastModifiedTime(jar)) >= 0) return out;
    try (JarFile in = new JarFile(jar.toFile())) {
      Manifest mf = in.getManifest() == null ? new Manifest() : new Manifest(in.getManifest());
      Attributes a = mf.getMainAttributes();
      a.putValue("Manifest-Version", "1.0");
      if (bsn != null) {
        Set<String> pkgs = new TreeSet<>();
        // Each class entry's directory becomes a package: org/w3c/css/sac/Parser.class gives
        // org.w3c.css.sac. Classes in the default package are left out, and the TreeSet drops
        // repeats and sorts the names.
        in.stream().map(ZipEntry::getName).filter(n -> n.endsWith(".class") && n.contains("/"))
            .forEach(n -> pkgs.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.')));
        a.putValue("Bundle-ManifestVersion", "2");
        a.putValue("Bundle-SymbolicName", bsn);
        a.putValue("Bundle-Version", version);
        a.putValue("Export-Package", pkgs.stream().map(x -> x + ";version=\"" + pkgVersion + "\"").collect(Collectors.joining(",")));
        // No Import-Package is computed for wrapped jars, so this dynamic import lets their
        // classes load any package exported at run time.
        a.putValue("DynamicImport-Package", "*");
      }
      if (imports != null) a.putValue("Import-Package", imports);
      try (JarOutputStream o = new JarOutputStream(Files.newOutputStream(out), mf)) {
        for (JarEntry e : Collections.list(in.entries())) {
          // The old manifest is skipped because the constructor already wrote the new one.
          // Signature files are skipped because they would no longer match it.
          if (e.getName().equalsIgnoreCase("META-INF/MANIFEST.MF") || e.getName().matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
          // A fresh entry carrying only the name, so the sizes recorded for the source entry
          // cannot clash with the recompressed data.
          o.putNextEntry(new JarEntry(e.getName()));
          in.getInputStream(e).transferTo(o);
          o.closeEntry();
        }
      }
    }
    return out;
  }
}
