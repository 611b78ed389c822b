/*
 * Reuses the COBOL project wizard and retitles its creation page. After the COBOL project is
 * created, the wizard adds the ETP deploy settings file at the project root with a one-line
 * header, because the ETP deploy operation throws when that file is missing.
 */
package com.welbenex.ece.internal.ui.wizards;

import com.welbenex.ecd.internal.ui.util.ExceptionHandler;
import com.welbenex.ecd.internal.ui.wizards.WizardNewProjectCreationPage;
import com.welbenex.ece.internal.ui.ETPPluginImages;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

// the new ETP project wizard: a COBOL project (the COBOL wizard's pages) with the deploy settings file the ETP deploy needs
public class CreateProjectWizard extends com.welbenex.ecd.internal.ui.wizards.CreateProjectWizard {

   public CreateProjectWizard() {
      setWindowTitle("New ETP Project");
      setDefaultPageImageDescriptor(ETPPluginImages.DESC_NEWETPPRJ_WIZ);
   }

   public void addPages() {
      super.addPages();
      // The name must match the page added by super.addPages; otherwise getPage returns null and
      // these calls fail.
      getPage("NewCobolProject").setTitle("ETP Project");
      getPage("NewCobolProject").setDescription("Create a new ETP project.");
   }

   public boolean performFinish() {
      if (!super.performFinish()) return false;
      IFile settings = ((WizardNewProjectCreationPage) getPage("NewCobolProject")).getProjectHandle().getFile(ArchiveExportOperation.SETTINGS_FILE);
      try {
         // An existing settings file is kept as it is. A new one is created with force set and no
         // progress monitor.
         if (!settings.exists()) settings.create(new ByteArrayInputStream("# ETP deploy settings\n".getBytes()), true, null);
      } catch (CoreException e) {
         ExceptionHandler.handleException(new InvocationTargetException(e), getShell(), "New ETP Project", "The deploy settings file could not be created.");
         // Answering false keeps the wizard open, but the project created by super.performFinish
         // remains.
         return false;
      }
      return true;
   }
}
