/*
 * Builds the new COBOL project wizard from two pages: a name-and-location page, then a COBOL page
 * that reads that page. Finish runs the COBOL page's runnable as a workspace operation, then
 * switches perspective and selects the new project.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.internal.ui.util.ExceptionHandler;
import com.welbenex.ecd.ui.wizards.CreateProjectWizardPage;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

// the new COBOL project wizard: name and location, then the COBOL folders; finishing creates the project
public class CreateProjectWizard extends BasicNewResourceWizard {

   private WizardNewProjectCreationPage fMainPage;
   private CreateProjectWizardPage fCobolPage;

   public CreateProjectWizard() {
      setWindowTitle("New COBOL Project");
      setDefaultPageImageDescriptor(CobolPluginImages.DESC_NEWCBLPRJ_WIZ);
      // Needed so that performFinish can run its operation through the container with progress.
      setNeedsProgressMonitor(true);
   }

   public void addPages() {
      fMainPage = new WizardNewProjectCreationPage("NewCobolProject");
      fMainPage.setTitle("COBOL Project");
      fMainPage.setDescription("Create a new COBOL project.");
      addPage(fMainPage);
      // The COBOL page receives the first page so it can take the project name and location from
      // it.
      fCobolPage = new CreateProjectWizardPage(ResourcesPlugin.getWorkspace().getRoot(), fMainPage);
      addPage(fCobolPage);
   }

   // the COBOL page reads the project's settings when shown, so finishing waits for it
   public boolean canFinish() {
      return super.canFinish() && getContainer().getCurrentPage() == fCobolPage;
   }

   public boolean performFinish() {
      try {
         // Runs in the UI thread (fork false) and can be cancelled; the delegating operation
         // batches the workspace changes.
         getContainer().run(false, true, new WorkspaceModifyDelegatingOperation(fCobolPage.getRunnable()));
      } catch (InvocationTargetException e) {
         ExceptionHandler.handleException(e, getShell(), "New COBOL Project", "The project could not be created.");
         // After an error has been shown, returning false keeps the wizard open.
         return false;
      } catch (InterruptedException e) {
         // A cancel also keeps the wizard open, with no message.
         return false;
      }
      BasicNewProjectResourceWizard.updatePerspective(null);
      // The selected project is the handle for the name from the first page.
      selectAndReveal(fMainPage.getProjectHandle());
      return true;
   }

}
