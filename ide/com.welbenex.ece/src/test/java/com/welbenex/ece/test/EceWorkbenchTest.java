/*
 * Runs the ETP project wizard, then the HTML generation command, inside a real workbench started
 * in an OSGi framework. The JUnit test starts the framework with the core bundles plus the event,
 * UI and ece bundles. It then passes the bundle name, this class and the method name inWorkbench
 * to OsgiWorkspace.run. inWorkbench starts the workbench, and its advisor's postStartup creates
 * the project, writes a BMS file into it and runs the command, keeping any throwable in a one-slot
 * array. That throwable is rethrown once the workbench has closed.
 */
package com.welbenex.ece.test;

import static org.junit.jupiter.api.Assertions.*;

import com.welbenex.ecd.core.test.OsgiWorkspace;
import com.welbenex.ece.internal.ui.wizards.CreateProjectWizard;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the new ETP project wizard and Generate HTML on a BMS file of the project, in a workbench (under Xvfb; needs cobc)
class EceWorkbenchTest {

   @BeforeAll
   static void start() throws Exception {
      // A copy, so the extra bundles are added without changing the shared CORE list.
      List<String> bundles = new ArrayList<>(OsgiWorkspace.CORE);
      bundles.addAll(List.of("org.eclipse.equinox.event", "com.welbenex.ecd.ui", "com.welbenex.ece"));
      OsgiWorkspace.start(bundles.toArray(new String[0]));
   }

   @Test
   void wizardMakesAnEtpProjectAndGenerateHtmlWritesAPagePerMap() throws Throwable {
      OsgiWorkspace.run("com.welbenex.ece", EceWorkbenchTest.class, "inWorkbench");
   }

   public static void inWorkbench() throws Throwable {
      // An array slot, because the anonymous advisor may only capture effectively final locals,
      // yet it must hand a failure back to this method.
      Throwable[] failure = { null };
      // the workbench reads its arguments from the running application's context: one with none
      org.osgi.framework.FrameworkUtil.getBundle(EceWorkbenchTest.class).getBundleContext().registerService(
         org.eclipse.equinox.app.IApplicationContext.class, (org.eclipse.equinox.app.IApplicationContext) java.lang.reflect.Proxy.newProxyInstance(
            EceWorkbenchTest.class.getClassLoader(), new Class<?>[] { org.eclipse.equinox.app.IApplicationContext.class },
            (proxy, m, a) -> m.getName().equals("getArguments") ? Map.of("application.args", new String[0]) : null), null);
      Display display = Display.getDefault();
      PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
         public String getInitialWindowPerspectiveId() {
            return "org.eclipse.ui.resourcePerspective";
         }

         public void postStartup() {
            try {
               generateHtml(newProject("etp"));
            } catch (Throwable t) {
               failure[0] = t;
            } finally {
               // Queued rather than run here, so the close happens after postStartup returns. It
               // sits in finally so that a failing step still ends the event loop and
               // createAndRunWorkbench returns.
               display.asyncExec(() -> PlatformUI.getWorkbench().close());
            }
         }
      });
      if (failure[0] != null) throw failure[0];
   }

   /**
    * Walks the tree depth-first: c itself first, then each child's subtree in child order. It
    * returns an empty list when nothing matches, and newProject relies on this order when it takes
    * the first Text on the page.
    */
   static <T extends Control> List<T> controls(Control c, Class<T> type) {
      List<T> found = new ArrayList<>();
      if (type.isInstance(c)) found.add(type.cast(c));
      if (c instanceof Composite) for (Control child : ((Composite) c).getChildren()) found.addAll(controls(child, type));
      return found;
   }

   // the wizard as File > New > ETP Project runs it: name typed, the COBOL page shown, Finish
   static IProject newProject(String name) throws Exception {
      CreateProjectWizard wizard = new CreateProjectWizard();
      wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
      WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
      // With blocking off, open returns at once instead of running a modal loop, so this same
      // thread can fill the page and finish the wizard.
      dialog.setBlockOnOpen(false);
      dialog.open();
      controls(wizard.getPages()[0].getControl(), Text.class).get(0).setText(name);
      dialog.showPage(wizard.getPages()[1]);
      assertTrue(wizard.canFinish());
      assertTrue(wizard.performFinish());
      dialog.close();
      // The finished wizard must leave a project with the COBOL nature, the deploy settings file,
      // and the resources folder that generateHtml later reads its pages from.
      IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
      assertTrue(p.hasNature("com.welbenex.ecd.core.cobolnature"));
      assertTrue(p.getFile("project.etp_deploy_settings").exists());
      assertTrue(p.getFolder("resources").exists());
      return p;
   }

   static final String MAPS = String.join("\n", "ACCTSET  DFHMSD TYPE=MAP,MODE=INOUT,LANG=COBOL",
      "ACCTA    DFHMDI SIZE=(24,80)", "         DFHMDF POS=(2,5),LENGTH=7,ATTRB=ASKIP,INITIAL='ACCOUNT'",
      "ACCTB    DFHMDI SIZE=(24,80)", "ACCTNO   DFHMDF POS=(4,20),LENGTH=8,ATTRB=(UNPROT,NUM)", "         DFHMSD TYPE=FINAL", "");

   static void generateHtml(IProject p) throws Exception {
      p.getFolder("maps").create(true, true, null);
      IFile bms = p.getFile("maps/ACCTSET.bms");
      bms.create(new ByteArrayInputStream(MAPS.getBytes()), true, null);
      // Generate HTML on the file selected in the Project Explorer, through the command plugin.xml registers
      IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
      IViewPart explorer = page.showView(IPageLayout.ID_PROJECT_EXPLORER);
      page.activate(explorer);
      // The explorer's tree may not show the new file at once, so pending events are dispatched
      // and the selection is requested again. This repeats until the page reports that selection
      // or ten seconds pass, and the loop ends without failing at the deadline.
      long end = System.currentTimeMillis() + 10000;
      do {
         while (Display.getCurrent().readAndDispatch()) { }
         ((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(bms));
      } while (!new StructuredSelection(bms).equals(page.getSelection()) && System.currentTimeMillis() < end);
      // Runs the command by id through the handler service, as a menu item would, with the
      // workbench's current state, including the selection set above, as its context.
      PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.welbenex.ece.commands.generateHTML", null);
      IFile a = p.getFile("resources/ACCTSET_ACCTA.html"), b = p.getFile("resources/ACCTSET_ACCTB.html");
      assertTrue(a.exists() && b.exists(), "pages in the workspace");
      String pageA = new String(a.getContents().readAllBytes()), pageB = new String(b.getContents().readAllBytes());
      // POS=(2,5) with LENGTH=7 is expected as line2 col6 len7, so the line keeps POS's number and
      // the column is one higher. The protected field with INITIAL becomes a pre element holding
      // its text.
      assertTrue(pageA.contains("<pre class=\"line2 col6 defaultfg norm len7\">ACCOUNT</pre>"), pageA);
      // Likewise POS=(4,20) gives line4 col21, and the unprotected field becomes a text input
      // named ACCTNO.
      assertTrue(pageB.contains("<input type=\"text\" class=\"line4 col21 defaultfg norm len8\" name=\"ACCTNO\""), pageB);
   }
}
