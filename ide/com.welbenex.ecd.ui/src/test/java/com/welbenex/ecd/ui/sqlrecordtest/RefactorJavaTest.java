package com.welbenex.ecd.ui.sqlrecordtest;

import static org.junit.jupiter.api.Assertions.*;

import com.welbenex.ecd.ui.handlers.RefactorJavaHandler;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the rename command on a class shaped as the COBOL compiler generates them, in a Java project
class RefactorJavaTest {

   @BeforeAll
   static void start() throws Exception {
      Ui.start();
   }

   @Test
   void membersOfTheGeneratedClassGetCamelCaseNames() throws Throwable {
      Ui.run(RefactorJavaTest.class, "rename$");
   }

   public static void rename$() throws Exception {
      Display.getDefault();
      IProject p = Ui.project("refactor", "java", "resources", "bin");
      IProjectDescription d = p.getDescription();
      d.setNatureIds(new String[] { JavaCore.NATURE_ID });
      p.setDescription(d, null);
      IJavaProject jp = JavaCore.create(p);
      jp.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(p.getFolder("java").getFullPath()) }, p.getFolder("bin").getFullPath(), null);
      IFile f = Ui.write(p, "java/PAYROLL.java", "public class PAYROLL {\n"
         + "  public void main_paragraph_start() { _100_compute_total(); }\n"
         + "  public void _100_compute_total() { Wrk.ws_total_amt += Lnk.lk_count; }\n"
         + "  public void _OTHER() { }\n"
         + "  public static class Wrk { public static int ws_total_amt; }\n"
         + "  public static class Lnk { public static int lk_count; }\n}\n");
      new RefactorJavaHandler().execute(Ui.event(f));
      assertEquals("public class PAYROLL {\n"
         + "  public void mainParagraphStart() { _100ComputeTotal(); }\n"
         + "  public void _100ComputeTotal() { Wrk.wsTotalAmt += Lnk.lkCount; }\n"
         + "  public void OTHER() { }\n"
         + "  public static class Wrk { public static int wsTotalAmt; }\n"
         + "  public static class Lnk { public static int lkCount; }\n}\n", Files.readString(Path.of(f.getLocationURI())));
   }
}
