/*
 * Builds a throwaway COBOL project with a good program, a program with a bad verb and a shared
 * copybook. It then checks the builder's error markers, the outline (.omap) written under build/,
 * rebuilds driven by copybook changes, and on-demand builds. start() boots the OSGi workspace and
 * runs project() inside it. Each test calls its same-named $ method the same way, so every test
 * body sees the project that project() set up. Auto-building is off, so builds happen only at the
 * explicit build() calls.
 */
package com.welbenex.ecd.core.test;

import static org.junit.jupiter.api.Assertions.*;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.core.builder.impl.CobolBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the COBOL builder run by the workspace on a project with the COBOL nature (needs GnuCOBOL's cobc)
class CobolBuilderTest {

   /**
    * Set by project() and read by the $ bodies, which all run through the same bundle-loaded
    * class.
    */
   static IProject project;

   /**
    * Ten source lines: PROGRAM-ID is on 2, WORKING-STORAGE on 4, COPY MYCPY on 6, PROCEDURE
    * DIVISION on 7, MAIN-PARA on 8 and the MOVE on 9, and the outline assertions depend on these
    * positions. WS-B is declared only in the copybook, so the MOVE needs the copybook pulled in.
    */
   static final String GOOD = "       IDENTIFICATION DIVISION.\n       PROGRAM-ID. GOOD.\n       DATA DIVISION.\n"
      + "       WORKING-STORAGE SECTION.\n       01 WS-A PIC X(5).\n       COPY MYCPY.\n       PROCEDURE DIVISION.\n"
      + "       MAIN-PARA.\n           MOVE WS-A TO WS-B.\n           STOP RUN.\n";

   @BeforeAll
   static void start() throws Throwable {
      OsgiWorkspace.start(OsgiWorkspace.CORE.toArray(new String[0]));
      OsgiWorkspace.run("com.welbenex.ecd.core", CobolBuilderTest.class, "project");
   }

   /**
    * Auto-build is turned off first so the file writes below do not start builds. The first test
    * expects the COBOL nature to put the COBOL builder first in the build spec.
    */
   public static void project() throws Exception {
      IWorkspaceDescription wd = ResourcesPlugin.getWorkspace().getDescription();
      wd.setAutoBuilding(false);
      ResourcesPlugin.getWorkspace().setDescription(wd);
      project = ResourcesPlugin.getWorkspace().getRoot().getProject("builder");
      project.create(null);
      project.open(null);
      IProjectDescription desc = project.getDescription();
      desc.setNatureIds(new String[] { "com.welbenex.ecd.core.cobolnature" });
      project.setDescription(desc, null);
      for (String f : new String[] { "cobol", "copylib", "build" }) project.getFolder(f).create(true, true, null);
      write("copylib/MYCPY.cpy", "       01 WS-B PIC X(5).\n");
      write("cobol/good.cbl", GOOD);
      // bad.cbl differs from GOOD only in its PROGRAM-ID and in MOVEX in place of MOVE on its
      // ninth line.
      write("cobol/bad.cbl", GOOD.replace("GOOD", "BAD").replace("MOVE WS-A", "MOVEX WS-A"));
   }

   /**
    * Overwrites an existing file without keeping history, or else creates it; force is true both
    * ways, so an out-of-sync file does not fail the write.
    */
   static IFile write(String path, String text) throws CoreException {
      IFile f = project.getFile(path);
      if (f.exists()) f.setContents(new ByteArrayInputStream(text.getBytes()), true, false, null);
      else f.create(new ByteArrayInputStream(text.getBytes()), true, null);
      return f;
   }

   /**
    * Returns only markers of exactly the builder's type, with no subtypes, on the file itself.
    */
   static IMarker[] markers(String path) throws CoreException {
      return project.getFile(path).findMarkers(CobolBuilder.MARKER_TYPE, false, IResource.DEPTH_ZERO);
   }

   @Test
   void fullBuildMarksTheBadLineAndWritesTheGoodOnesOutline() throws Throwable {
      OsgiWorkspace.run("com.welbenex.ecd.core", CobolBuilderTest.class, "fullBuildMarksTheBadLineAndWritesTheGoodOnesOutline$");
   }

   public static void fullBuildMarksTheBadLineAndWritesTheGoodOnesOutline$() throws Exception {
      assertEquals(CobolBuilder.BUILDER_ID, project.getDescription().getBuildSpec()[0].getBuilderName());
      project.build(IncrementalProjectBuilder.FULL_BUILD, null);
      IMarker[] bad = markers("cobol/bad.cbl");
      assertTrue(bad.length > 0);
      // The error sits on the MOVEX line, the ninth of bad.cbl.
      assertEquals(9, bad[0].getAttribute(IMarker.LINE_NUMBER, -1));
      assertEquals(IMarker.SEVERITY_ERROR, bad[0].getAttribute(IMarker.SEVERITY, -1));
      assertEquals(0, markers("cobol/good.cbl").length);
      // The outline is named after the source with .omap appended. Each line is KIND#NAME#LINE,
      // and a COPY entry adds the copybook's absolute path.
      File omap = project.getFile("build/good.cbl.omap").getLocation().toFile();
      var lines = Files.readAllLines(omap.toPath());
      assertEquals("ID#GOOD#2", lines.get(0));
      assertTrue(lines.contains("WRK#WORKING-STORAGE SECTION#4"), lines.toString());
      assertTrue(lines.contains("CP#MYCPY#6#" + project.getFile("copylib/MYCPY.cpy").getLocation().toOSString()), lines.toString());
      assertTrue(lines.contains("PD#PROCEDURE DIVISION#7") && lines.contains("PARA#MAIN-PARA#8"), lines.toString());
   }

   @Test
   void aChangedCopybookRebuildsTheProgramsThatCopyIt() throws Throwable {
      OsgiWorkspace.run("com.welbenex.ecd.core", CobolBuilderTest.class, "aChangedCopybookRebuildsTheProgramsThatCopyIt$");
   }

   public static void aChangedCopybookRebuildsTheProgramsThatCopyIt$() throws Exception {
      project.build(IncrementalProjectBuilder.FULL_BUILD, null);
      IFile copybook = project.getFile("copylib/MYCPY.cpy");
      // The full build above must have recorded good.cbl as a program that copies this copybook.
      IResource[] users = CobolCore.getProjectInfo(project).getCopyfileSources(copybook);
      assertTrue(Arrays.asList(users).contains(project.getFile("cobol/good.cbl")), Arrays.toString(users));
      // PIC Q(5) is invalid, so rebuilding the programs that copy it leaves markers on the
      // copybook itself. Putting X(5) back must remove them on the next incremental build.
      write("copylib/MYCPY.cpy", "       01 WS-B PIC Q(5).\n");
      project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
      assertTrue(markers("copylib/MYCPY.cpy").length > 0);
      write("copylib/MYCPY.cpy", "       01 WS-B PIC X(5).\n");
      project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
      assertEquals(0, markers("copylib/MYCPY.cpy").length);
   }

   @Test
   void rebuildingAProgramKeepsOneSetOfItsCopybookMarkers() throws Throwable {
      OsgiWorkspace.run("com.welbenex.ecd.core", CobolBuilderTest.class, "rebuildingAProgramKeepsOneSetOfItsCopybookMarkers$");
   }

   public static void rebuildingAProgramKeepsOneSetOfItsCopybookMarkers$() throws Exception {
      write("copylib/MYCPY.cpy", "       01 WS-B PIC Q(5).\n");
      project.build(IncrementalProjectBuilder.FULL_BUILD, null);
      int count = markers("copylib/MYCPY.cpy").length;
      assertTrue(count > 0);
      // Appending a newline changes only good.cbl. Its rebuild must replace, not add to, the
      // copybook markers it reported, so the count stays as it was after the full build.
      write("cobol/good.cbl", GOOD + "\n");
      project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
      assertEquals(count, markers("copylib/MYCPY.cpy").length);
      // Restores the valid copybook and rebuilds, because the tests share this project.
      write("copylib/MYCPY.cpy", "       01 WS-B PIC X(5).\n");
      project.build(IncrementalProjectBuilder.FULL_BUILD, null);
   }

   @Test
   void onlyFilesAskedForAreBuiltWhenNothingChanged() throws Throwable {
      OsgiWorkspace.run("com.welbenex.ecd.core", CobolBuilderTest.class, "onlyFilesAskedForAreBuiltWhenNothingChanged$");
   }

   public static void onlyFilesAskedForAreBuiltWhenNothingChanged$() throws Exception {
      project.build(IncrementalProjectBuilder.FULL_BUILD, null);
      File omap = project.getFile("build/good.cbl.omap").getLocation().toFile();
      // Deleting through java.io bypasses the workspace, so the next incremental build sees no
      // change to good.cbl.
      assertTrue(omap.delete());
      CobolBuilder.addToBuildOnDemand(project.getFile("cobol/good.cbl"));
      // A cleared request is not acted on: with no delta and nothing asked for, the build leaves
      // the outline missing.
      CobolBuilder.clearBuildOnDemand();
      project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
      assertFalse(omap.exists());
      // Asking for good.cbl on demand is enough to rebuild it and write the outline again, even
      // though nothing changed.
      CobolBuilder.addToBuildOnDemand(project.getFile("cobol/good.cbl"));
      project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
      assertTrue(omap.exists());
   }
}
