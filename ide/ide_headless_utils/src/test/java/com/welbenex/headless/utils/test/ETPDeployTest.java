/*
 * Runs the headless deploy application in the same process against a workspace project, then
 * checks the archive it writes and the value it returns. deploy wraps the given arguments in a
 * proxy IApplicationContext, whose getArguments answers them under application.args, and calls
 * ETPDeployUtil.start with it. entries reads an archive back as a map from entry name to
 * compression method. The checks run inside the framework through OsgiWorkspace.run.
 */
package com.welbenex.headless.utils.test;

import static org.junit.jupiter.api.Assertions.*;

import com.welbenex.ecd.core.test.OsgiWorkspace;
import com.welbenex.headless.utils.ETPDeployUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplicationContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the etpdeploy application on a workspace with an ETP project, as Equinox starts it with the command's arguments
class ETPDeployTest {

   @BeforeAll
   static void start() throws Exception {
      List<String> bundles = new ArrayList<>(OsgiWorkspace.CORE);
      bundles.add("ide_headless_utils");
      OsgiWorkspace.start(bundles.toArray(new String[0]));
   }

   static Object deploy(String... args) throws Exception {
      IApplicationContext context = (IApplicationContext) java.lang.reflect.Proxy.newProxyInstance(ETPDeployTest.class.getClassLoader(),
         new Class<?>[] { IApplicationContext.class }, (proxy, m, a) -> m.getName().equals("getArguments") ? Map.of("application.args", args) : null);
      return new ETPDeployUtil().start(context);
   }

   // entry name -> compression method
   static Map<String, Integer> entries(File archive) throws Exception {
      // A TreeMap, so the map prints in name order in failure messages.
      Map<String, Integer> names = new TreeMap<>();
      try (ZipFile zip = new ZipFile(archive)) {
         zip.stream().forEach(e -> names.put(e.getName(), e.getMethod()));
      }
      return names;
   }

   @Test
   void deployWritesTheProjectAndTheLicenceAndEndsWith1OnAMissingProjectOrSettingsFile() throws Throwable {
      OsgiWorkspace.run("ide_headless_utils", ETPDeployTest.class, "deploy$");
   }

   public static void deploy$() throws Exception {
      IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("etp");
      // The project must exist and be open before any file can be created in it.
      p.create(null);
      p.open(null);
      p.getFile("project.etp_deploy_settings").create(new ByteArrayInputStream("# ETP deploy settings\n".getBytes()), true, null);
      p.getFile("ORDERS.cbl").create(new ByteArrayInputStream("       PROGRAM-ID. ORDERS.\n".getBytes()), true, null);
      File dir = Files.createTempDirectory("deploy").toFile();
      // a licence directory relative to the working directory
      File lic = new File("target/lic");
      lic.mkdirs();
      Files.writeString(new File(lic, "elasticcobol.properties").toPath(), "licensee=test\n");
      File war = new File(dir, "etp.war");

      // The arguments are, in order, project, archive path, compression flag and licence
      // directory. Success returns null, and the expected layout puts project files under a folder
      // named after the project and the licence file at the archive root.
      assertNull(deploy("etp", war.getPath(), "1", "target/lic"));
      assertTrue(entries(war).keySet().containsAll(Set.of("etp/.project", "etp/project.etp_deploy_settings", "etp/ORDERS.cbl", "elasticcobol.properties")),
         entries(war).toString());
      assertTrue(entries(war).values().stream().allMatch(m -> m == ZipEntry.DEFLATED));
      // compress 0 stores every entry, the licence too; the archive is replaced
      assertNull(deploy("etp", war.getPath(), "0", "target/lic"));
      assertTrue(entries(war).values().stream().allMatch(m -> m == ZipEntry.STORED), entries(war).toString());

      File other = new File(dir, "other.war");
      // Each failure returns 1. The cases are an unknown project here, then an archive path that
      // is an existing directory, then a licence directory that does not exist, then a project
      // without its settings file.
      assertEquals(1, deploy("nosuch", other.getPath(), "1"));
      assertEquals(1, deploy("etp", dir.getPath(), "1"));
      assertEquals(1, deploy("etp", other.getPath(), "1", "no/such/dir"));
      p.getFile("project.etp_deploy_settings").delete(true, null);
      assertEquals(1, deploy("etp", other.getPath(), "1"));
      // After these failing calls, no archive exists at other.war's path.
      assertFalse(other.exists());
   }
}
