/*
 * Starts a real workbench in the OSGi framework and checks handlers that take their target from
 * the Project Explorer selection. The single @Test runs inWorkbench, which registers an
 * application context with no arguments, opens the resource perspective and, in postStartup on the
 * UI thread, calls four steps in order. The steps share workspace state: wordAtTheCaret and
 * buildOnSave reuse the "handlers" project and the files buildProgram wrote, and buildOnSave
 * leaves auto-build off. Projects and files come from CobolProjectUiTest's newProject and write
 * helpers.
 */
package com.welbenex.ecd.ui.projecttest;

import static org.junit.jupiter.api.Assertions.*;

import com.welbenex.ecd.core.test.OsgiWorkspace;
import com.welbenex.ecd.ui.handlers.BuildProgramHandler;
import com.welbenex.ecd.ui.handlers.CobolEditorContextBaseHandler;
import com.welbenex.ecd.ui.handlers.ToggleBuildStateHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// handlers that act on the workbench selection, run in a workbench (Project Explorer selection; needs cobc)
class WorkbenchHandlersTest {

   @BeforeAll
   static void start() throws Exception {
      // Copies CORE before adding the event bundle and the UI plug-in, so the shared constant is
      // not changed.
      List<String> bundles = new ArrayList<>(OsgiWorkspace.CORE);
      bundles.addAll(List.of("org.eclipse.equinox.event", "com.welbenex.ecd.ui"));
      OsgiWorkspace.start(bundles.toArray(new String[0]));
   }

   @Test
   void handlersOnTheProjectExplorerSelection() throws Throwable {
      OsgiWorkspace.run("com.welbenex.ecd.ui", WorkbenchHandlersTest.class, "inWorkbench");
   }

   public static void inWorkbench() throws Throwable {
      // A one-element array lets the anonymous advisor store a failure for this method to rethrow;
      // a captured local variable could not be assigned.
      Throwable[] failure = { null };
      // the workbench reads its arguments from the running application's context: one with none
      org.osgi.framework.FrameworkUtil.getBundle(WorkbenchHandlersTest.class).getBundleContext().registerService(
         org.eclipse.equinox.app.IApplicationContext.class, (org.eclipse.equinox.app.IApplicationContext) java.lang.reflect.Proxy.newProxyInstance(
            WorkbenchHandlersTest.class.getClassLoader(), new Class<?>[] { org.eclipse.equinox.app.IApplicationContext.class },
            (proxy, m, a) -> m.getName().equals("getArguments") ? java.util.Map.of("application.args", new String[0]) : null), null);
      Display display = Display.getDefault();
      // createAndRunWorkbench does not return until the workbench has closed, so postStartup has
      // to close it.
      PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
         public String getInitialWindowPerspectiveId() {
            return "org.eclipse.ui.resourcePerspective";
         }

         public void postStartup() {
            try {
               // Order matters: the later steps need the project and files made by buildProgram.
               toggleTwice();
               buildProgram();
               wordAtTheCaret();
               buildOnSave();
            } catch (Throwable t) {
               failure[0] = t;
            } finally {
               // The close is queued rather than run here, so it happens after postStartup
               // returns, and it runs whether the steps passed or failed; without it the event
               // loop would not end.
               display.asyncExec(() -> PlatformUI.getWorkbench().close());
            }
         }
      });
      // The failure is rethrown only after the workbench has closed.
      if (failure[0] != null) throw failure[0];
   }

   static void select(Object element) throws Exception {
      // Showing and activating the Project Explorer makes it the part whose selection the page
      // reports.
      IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
      IViewPart explorer = page.showView(IPageLayout.ID_PROJECT_EXPLORER);
      page.activate(explorer);
      Display display = Display.getCurrent();
      // Selecting is retried for up to ten seconds; on timeout the loop just ends and the caller's
      // later assertions fail.
      long end = System.currentTimeMillis() + 10000;
      // the explorer shows a new resource after its pending updates ran
      do {
         // Pending UI events are drained first so the explorer has taken in newly created
         // resources before it is asked to reveal one.
         while (display.readAndDispatch()) { }
         ((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(element));
      } while (!new StructuredSelection(element).equals(page.getSelection()) && System.currentTimeMillis() < end);
   }

   static List<String> builders(IProject p) throws Exception {
      List<String> names = new ArrayList<>();
      // Names come in build-spec order, so a comparison also checks the order.
      for (ICommand c : p.getDescription().getBuildSpec()) names.add(c.getBuilderName());
      return names;
   }

   // off removes both builders; on puts them back in front, without a second Java builder
   static void toggleTwice() throws Exception {
      IProject p = CobolProjectUiTest.newProject("toggle");
      List<String> both = List.of("com.welbenex.ecd.core.cobolbuilder", "org.eclipse.jdt.core.javabuilder");
      assertEquals(both, builders(p));
      select(p);
      // The handler gets a null event, so the project it toggles comes from the explorer selection
      // made above.
      new ToggleBuildStateHandler().execute(null);
      assertEquals(List.of(), builders(p));
      new ToggleBuildStateHandler().execute(null);
      assertEquals(both, builders(p));
      IProjectDescription desc = p.getDescription();
      // Index 1 is the Java builder by the order asserted above, so the spec becomes just the Java
      // builder; one toggle must give back both, COBOL first, with a single Java builder.
      desc.setBuildSpec(new ICommand[] { desc.getBuildSpec()[1] });
      p.setDescription(desc, null);
      new ToggleBuildStateHandler().execute(null);
      assertEquals(both, builders(p));
   }

   // the selected program is built by a manual build job and its syntax error marked
   static void buildProgram() throws Exception {
      IProject p = CobolProjectUiTest.newProject("handlers");
      // Waits for the auto-build started by the new project, and below for the one started by
      // writing the file, so no late build adds markers after they are cleared.
      Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
      IFile bad = CobolProjectUiTest.write(p, "cobol/bad.cbl", "       IDENTIFICATION DIVISION.\n       PROGRAM-ID. BAD.\n"
         + "       PROCEDURE DIVISION.\n           MOVEX 1 TO 2.\n");
      Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
      // Clearing all markers means any problem marker found later came from the handler's build.
      bad.deleteMarkers(null, true, IResource.DEPTH_ZERO);
      select(bad);
      BuildProgramHandler handler = new BuildProgramHandler();
      assertTrue(handler.isEnabled());
      handler.execute(null);
      // The handler's work runs as a manual build job; waiting for both families also covers any
      // auto-build it sets off.
      Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
      Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
      IMarker[] markers = bad.findMarkers("com.welbenex.ecd.core.problem", false, IResource.DEPTH_ZERO);
      assertTrue(markers.length > 0);
      assertEquals(4, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));

      // without auto-build the job builds what execute asked for, though enablement is checked again first
      IWorkspaceDescription workspace = ResourcesPlugin.getWorkspace().getDescription();
      // With auto-build off, only the explicit build and the handler's job write the build output.
      workspace.setAutoBuilding(false);
      ResourcesPlugin.getWorkspace().setDescription(workspace);
      IFile good = CobolProjectUiTest.write(p, "cobol/good.cbl", GOOD);
      p.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
      // The build writes good.cbl.omap in the project's build folder; deleting it lets the check
      // below show that the handler's job built the file again.
      File omap = p.getFile("build/good.cbl.omap").getLocation().toFile();
      assertTrue(omap.delete());
      select(good);
      assertTrue(handler.isEnabled());
      // Suspending the job manager keeps the job scheduled by execute from starting until after
      // the extra isEnabled call, so it runs only after enablement has been evaluated again.
      Job.getJobManager().suspend();
      handler.execute(null);
      handler.isEnabled();
      Job.getJobManager().resume();
      Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
      assertTrue(omap.exists());
      // Auto-build is switched back on for the steps that follow.
      workspace.setAutoBuilding(true);
      ResourcesPlugin.getWorkspace().setDescription(workspace);
   }

   /**
    * The third line has * in column 7, making it a comment line; wordAtTheCaret points into it.
    */
   static final String GOOD = "       IDENTIFICATION DIVISION.\n       PROGRAM-ID. GOOD.\n      * A NOTE\n       DATA DIVISION.\n"
      + "       WORKING-STORAGE SECTION.\n       01 WS-A PIC X(5).\n       PROCEDURE DIVISION.\n           STOP RUN.\n";

   // the word at the caret is looked up again after a miss, and after an edit at the same offset
   static void wordAtTheCaret() throws Exception {
      // The file was written by buildProgram, so this step must follow it.
      IFile good = ResourcesPlugin.getWorkspace().getRoot().getProject("handlers").getFile("cobol/good.cbl");
      IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
      ITextEditor editor = (ITextEditor) IDE.openEditor(page, good, "com.welbenex.ecd.ui.coboleditor");
      IDocument d = editor.getDocumentProvider().getDocument(editor.getEditorInput());
      // Offset 9 into the third line of GOOD falls after the * of the comment line, where no word
      // is found.
      int comment = d.getLineOffset(2) + 9;
      assertFalse(CobolEditorContextBaseHandler.loadWordInfo(comment));
      assertFalse(CobolEditorContextBaseHandler.loadWordInfo(comment));
      int word = d.get().indexOf("WS-A");
      assertTrue(CobolEditorContextBaseHandler.loadWordInfo(word));
      assertEquals("WS-A", CobolEditorContextBaseHandler.getCobolWord());
      // The replacement has the same length, so the offset still marks the start of the word,
      // which is now WS-Z.
      d.replace(word, 4, "WS-Z");
      assertTrue(CobolEditorContextBaseHandler.loadWordInfo(word));
      assertEquals("WS-Z", CobolEditorContextBaseHandler.getCobolWord());
      // Editors close without saving, so good.cbl on disk keeps its text.
      page.closeAllEditors(false);
   }

   // build on save turns auto-build off; saving the program then builds it
   static void buildOnSave() throws Exception {
      // The command is run by its id through the workbench handler service, with no trigger event.
      PlatformUI.getWorkbench().getService(org.eclipse.ui.handlers.IHandlerService.class)
         .executeCommand("com.welbenex.ecd.ui.commands.buildOnSave", null);
      assertFalse(ResourcesPlugin.getWorkspace().isAutoBuilding());
      IFile bad = ResourcesPlugin.getWorkspace().getRoot().getProject("handlers").getFile("cobol/bad.cbl");
      // Markers are cleared so that any that appear come from the build set off by the save.
      bad.deleteMarkers(null, true, IResource.DEPTH_ZERO);
      // Writing the file's own contents back changes it on disk, with force set and no local
      // history kept.
      bad.setContents(bad.getContents(), true, false, null);
      // The build runs in the background, so markers are polled every 100 ms for up to 20 seconds
      // before the final assertion.
      long end = System.currentTimeMillis() + 20000;
      while (bad.findMarkers("com.welbenex.ecd.core.problem", false, IResource.DEPTH_ZERO).length == 0 && System.currentTimeMillis() < end) {
         Thread.sleep(100);
      }
      assertTrue(bad.findMarkers("com.welbenex.ecd.core.problem", false, IResource.DEPTH_ZERO).length > 0);
   }
}
