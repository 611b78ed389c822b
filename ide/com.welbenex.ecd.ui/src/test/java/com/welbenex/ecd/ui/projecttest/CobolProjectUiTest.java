/*
 * Drives the COBOL UI plug-in's project wizard, property pages and archive export inside an OSGi
 * framework that start launches once for the whole class. Each @Test only passes the name of a
 * public static method ending in $ to run, which hands it to OsgiWorkspace.run with the UI
 * bundle's name. The $ methods all begin from newProject, add files with write and reach widgets
 * by walking the control tree with controls, so page fields are found by their position rather
 * than by name. Every project gets its own name because all tests run against one workspace.
 */
package com.welbenex.ecd.ui.projecttest;

import static org.junit.jupiter.api.Assertions.*;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CompilerOptions;
import com.welbenex.ecd.core.test.OsgiWorkspace;
import com.welbenex.ecd.internal.ui.preferences.PERCobolCompilerProperties;
import com.welbenex.ecd.internal.ui.preferences.PERCobolExecutionArgumentsPropertyPage;
import com.welbenex.ecd.internal.ui.preferences.ProjectPropertyPage;
import com.welbenex.ecd.internal.ui.wizards.ArchiveExportOperation;
import com.welbenex.ecd.internal.ui.wizards.ArchivePackage;
import com.welbenex.ecd.internal.ui.wizards.CloudDeployOperation;
import com.welbenex.ecd.internal.ui.wizards.WizardNewProjectCreationPage;
import com.welbenex.ecd.ui.wizards.CreateProjectWizardPage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the new-project wizard's operation, the project and resource property pages, and the archive export, in a
// framework with a workspace (under Xvfb)
class CobolProjectUiTest {

   @BeforeAll
   static void start() throws Exception {
      // Copies CORE into a new list so that adding the UI bundle changes only this list and not
      // the shared constant.
      List<String> bundles = new ArrayList<>(OsgiWorkspace.CORE);
      bundles.add("com.welbenex.ecd.ui");
      OsgiWorkspace.start(bundles.toArray(new String[0]));
   }

   /**
    * The body is a method name such as "newProject$", looked up on this class; like every $ method
    * here, the named method is public, static and takes no parameters.
    */
   static void run(String body) throws Throwable {
      OsgiWorkspace.run("com.welbenex.ecd.ui", CobolProjectUiTest.class, body);
   }

   /**
    * Each call opens a new top-level shell on the default display; none is disposed in this class,
    * so they stay until the display ends.
    */
   static Shell shell() {
      return new Shell(Display.getDefault());
   }

   // a project made as the new-project wizard makes it: main page (name), COBOL page shown, then its operation
   static IProject newProject(String name) throws Exception {
      IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
      // The main page never gets controls here; the two overrides make it return the handle for
      // the requested name and the platform location for the project.
      WizardNewProjectCreationPage main = new WizardNewProjectCreationPage("main") {
         public IProject getProjectHandle() {
            return root.getProject(name);
         }

         public IPath getLocationPath() {
            return Platform.getLocation();
         }
      };
      CreateProjectWizardPage page = new CreateProjectWizardPage(root, main);
      page.createControl(shell());
      page.setVisible(true);
      // The runnable runs on this thread with a do-nothing monitor, so the project exists when it
      // returns, and it is then fetched again from the root by name.
      page.getRunnable().run(new NullProgressMonitor());
      return root.getProject(name);
   }

   /**
    * IFile.create fails if the file already exists and needs its folder to exist, which the wizard
    * provides for cobol, copylib and resources; the text is encoded with the platform's default
    * charset.
    */
   static IFile write(IProject p, String path, String text) throws Exception {
      IFile f = p.getFile(path);
      f.create(new ByteArrayInputStream(text.getBytes()), true, null);
      return f;
   }

   /**
    * Walks the tree depth first, parent before children, so get(0) is the first matching widget in
    * child order.
    */
   static <T extends Control> List<T> controls(Control c, Class<T> type) {
      List<T> found = new ArrayList<>();
      if (type.isInstance(c)) found.add(type.cast(c));
      if (c instanceof Composite) for (Control child : ((Composite) c).getChildren()) found.addAll(controls(child, type));
      return found;
   }

   @Test
   void theNewProjectWizardMakesACobolJavaProjectWithItsFolders() throws Throwable {
      run("newProject$");
   }

   public static void newProject$() throws Exception {
      IProject p = newProject("wizard");
      assertTrue(p.hasNature("com.welbenex.ecd.core.cobolnature") && p.hasNature(JavaCore.NATURE_ID));
      List<String> builders = new ArrayList<>();
      for (ICommand c : p.getDescription().getBuildSpec()) builders.add(c.getBuilderName());
      // The COBOL builder must come before the Java builder; comparing whole lists checks both the
      // order and that there are exactly two.
      assertEquals(List.of("com.welbenex.ecd.core.cobolbuilder", "org.eclipse.jdt.core.javabuilder"), builders);
      // The folder name is the assertion message, so a failure says which of the seven folders is
      // missing.
      for (String f : new String[] { "cobol", "copylib", "java", "build", "resources", "list", "bin" }) assertTrue(p.getFolder(f).exists(), f);
      // The source folder is stored as a workspace path that starts with the project name, while
      // the Java output is the project's bin folder.
      assertEquals("/wizard/cobol", CobolCore.getCobolSourceFolder(p));
      assertEquals(new Path("/wizard/bin"), JavaCore.create(p).getOutputLocation());
   }

   @Test
   void projectPageStoresTheFoldersAndRefusesAnEmptyOne() throws Throwable {
      run("projectPage$");
   }

   public static void projectPage$() throws Exception {
      IProject p = newProject("props");
      ProjectPropertyPage page = new ProjectPropertyPage();
      page.setElement(p);
      page.createControl(shell());
      // The first Text on the page is the COBOL source folder field.
      Text cobolFolder = controls(page.getControl(), Text.class).get(0);
      cobolFolder.setText("");
      assertFalse(page.isValid());
      cobolFolder.setText("src/cobol");
      assertTrue(page.isValid());
      // The field takes a project-relative path; saving stores it as the workspace path
      // "/props/src/cobol" and creates the folder.
      assertTrue(page.performOk());
      assertEquals("/props/src/cobol", CobolCore.getCobolSourceFolder(p));
      assertTrue(p.getFolder("src/cobol").exists());
      // A fresh page shows the stored value as a project-relative path again, so the round trip
      // gives back "src/cobol".
      ProjectPropertyPage again = new ProjectPropertyPage();
      again.setElement(p);
      again.createControl(shell());
      assertEquals("src/cobol", controls(again.getControl(), Text.class).get(0).getText());
   }

   @Test
   void compilerOptionsOfAFileOverrideTheProjectsUntilDefaultsAreRestored() throws Throwable {
      run("compilerOptions$");
   }

   public static void compilerOptions$() throws Exception {
      IProject p = newProject("options");
      // An empty program is enough, since only the options stored for it are read.
      IFile file = write(p, "cobol/a.cbl", "");
      PERCobolCompilerProperties props = new PERCobolCompilerProperties(s -> { }, false);
      props.init(p, file, false);
      Control c = props.createControl(shell());
      // The first Combo sets the source format and the first Button adds -Wall, as the expected
      // file arguments show.
      controls(c, Combo.class).get(0).setText("free");
      controls(c, Button.class).get(0).setSelection(true);
      // Nothing is stored until the runnable runs; a null monitor is passed.
      props.getRunnable().run(null);
      assertTrue(props.isChanged());
      // Values saved for the file stay on the file: its arguments become -free -Wall while the
      // project keeps -fixed.
      assertEquals(List.of("-free", "-Wall"), CompilerOptions.getDefault().getArguments(file));
      assertEquals(List.of("-fixed"), CompilerOptions.getDefault().getArguments(p));
      PERCobolCompilerProperties shown = new PERCobolCompilerProperties(s -> { }, false);
      shown.init(p, file, false);
      Control c2 = shown.createControl(shell());
      assertEquals("free", controls(c2, Combo.class).get(0).getText());
      // Defaults switch the combo to fixed, and saving that removes the file's own source-format
      // value, so getOwnValue returns null.
      shown.performDefaults();
      assertEquals("fixed", controls(c2, Combo.class).get(0).getText());
      shown.getRunnable().run(null);
      assertNull(CompilerOptions.getDefault().getOwnValue(file, CompilerOptions.SOURCE_FORMAT));

      // the workspace's page keeps a value saved again unchanged, and its Defaults are the built-in ones
      PERCobolCompilerProperties workspace = new PERCobolCompilerProperties(s -> { }, true);
      // Saving free on the workspace page, then saving a second page with no edits, must leave the
      // workspace-level value, read with a null resource, at free.
      controls(workspace.createControl(shell()), Combo.class).get(0).setText("free");
      workspace.getRunnable().run(null);
      PERCobolCompilerProperties again = new PERCobolCompilerProperties(s -> { }, true);
      Control c3 = again.createControl(shell());
      again.getRunnable().run(null);
      assertEquals("free", CompilerOptions.getDefault().getValue(null, CompilerOptions.SOURCE_FORMAT));
      // Defaults of the workspace page give fixed, and the last save writes that back at workspace
      // level.
      again.performDefaults();
      assertEquals("fixed", controls(c3, Combo.class).get(0).getText());
      again.getRunnable().run(null);

      PERCobolExecutionArgumentsPropertyPage args = new PERCobolExecutionArgumentsPropertyPage();
      args.setElement(file);
      args.createControl(shell());
      // The first Text holds the program arguments and the second the VM arguments; performOk
      // stores both for the file, and the page's static getters read them back.
      List<Text> texts = controls(args.getControl(), Text.class);
      texts.get(0).setText("IN.DAT");
      texts.get(1).setText("-Xmx64m");
      args.performOk();
      assertEquals("IN.DAT", PERCobolExecutionArgumentsPropertyPage.getProgramArguments(file));
      assertEquals("-Xmx64m", PERCobolExecutionArgumentsPropertyPage.getVMArguments(file));
   }

   @Test
   void theArchiveHoldsTheChosenFilesAndTheDeployCopiesIt() throws Throwable {
      run("export$");
   }

   public static void export$() throws Exception {
      IProject p = newProject("exp");
      IFile program = write(p, "cobol/good.cbl", "       PROGRAM-ID. GOOD.\n");
      IFile copybook = write(p, "copylib/A.cpy", "       01 A PIC X.\n");
      // This file is not among the elements, so the archive must not contain it.
      write(p, "resources/left-out.txt", "x");
      File dir = Files.createTempDirectory("export").toFile();
      ArchivePackage pkg = new ArchivePackage();
      pkg.setElements(Arrays.<IResource>asList(program, copybook));
      pkg.setArchiveLocation(new Path(new File(dir, "out.zip").getPath()));
      // The deploy fields are set directly on the package; CloudDeployOperation below works from
      // the host, port and war location.
      pkg.cloudDeploy = true;
      pkg.cloudDeployDNS = "localhost";
      pkg.cloudDeployPort = 8080;
      pkg.cloudDeployWarLocation = new File(dir, "out.war").getPath();
      ArchiveExportOperation export = new ArchiveExportOperation(pkg, null);
      export.run(new NullProgressMonitor());
      // The status text is the failure message, so an error from the export is shown.
      assertTrue(export.getStatus().isOK(), export.getStatus().toString());
      Set<String> names = new TreeSet<>();
      try (ZipFile zip = new ZipFile(new File(dir, "out.zip"))) {
         zip.stream().forEach(e -> names.add(e.getName()));
      }
      // Entry names begin with the project name, and only the two chosen files are present.
      assertEquals(Set.of("exp/cobol/good.cbl", "exp/copylib/A.cpy"), names);
      // The system property points the deploy at a temporary folder; the war lands in a subfolder
      // named host_port, here localhost_8080.
      System.setProperty("ecc.deploy.dir", new File(dir, "deployed").getPath());
      new CloudDeployOperation(pkg).run(null);
      assertTrue(new File(dir, "deployed/localhost_8080/out.war").isFile());
      // No file is left at the war location given in the package.
      assertFalse(new File(dir, "out.war").exists());
   }
}
