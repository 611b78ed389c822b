/*
 * Base class for the plugin's new-file wizards. A subclass supplies a title, a file extension, a
 * project-setting key that names the target folder, and a template text. init may swap a selected
 * COBOL project for that configured folder. addPages builds the single file-creation page, whose
 * starting contents come from the template. performFinish creates the file, reveals it and opens
 * it in an editor. The page field is only set in addPages, so performFinish depends on the pages
 * having been added first.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CobolCore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

// a new-file wizard that starts the file from a template (the name without extension fills in NAME) and opens it
abstract class NewCobolFileCreationWizard extends BasicNewResourceWizard {

   private final String title;
   private final String extension;
   /**
    * A key read with CobolCore.getProjectSetting; its value is a path relative to the project,
    * appended to the project's full path in init.
    */
   private final String folderKey;
   private WizardNewFileCreationPage page;

   NewCobolFileCreationWizard(String title, String extension, String folderKey) {
      this.title = title;
      this.extension = extension;
      this.folderKey = folderKey;
   }

   /**
    * The file's starting text; every occurrence of NAME in it is replaced by the upper-cased file
    * name without its extension.
    */
   protected abstract String getTemplate();

   public void init(IWorkbench workbench, IStructuredSelection selection) {
      // a selected COBOL project starts the file in its COBOL source (or copybook) folder
      if (selection != null && selection.getFirstElement() instanceof IProject
            && CobolCore.isCobolProject((IProject) selection.getFirstElement())) {
         IProject p = (IProject) selection.getFirstElement();
         // The folder path is the project's workspace path plus the setting's value, so /PAY with
         // a setting of src becomes /PAY/src, passed as a string.
         IResource folder = CobolCore.getFolderResource(p, p.getFullPath().append(CobolCore.getProjectSetting(p, folderKey)).toString());
         // When that folder does not exist, the original project selection is kept and the page
         // proposes the project itself.
         if (folder.exists()) selection = new StructuredSelection(folder);
      }
      super.init(workbench, selection);
      setWindowTitle(title);
   }

   public void addPages() {
      page = new WizardNewFileCreationPage("NewFile", getSelection()) {
         protected InputStream getInitialContents() {
            // For payroll.cbl, removeFileExtension leaves payroll, lastSegment takes it, and
            // toUpperCase gives PAYROLL.
            String name = new org.eclipse.core.runtime.Path(getFileName()).removeFileExtension().lastSegment().toUpperCase();
            // Encoded as US-ASCII, so a character outside that set is written as '?'.
            return new ByteArrayInputStream(getTemplate().replace("NAME", name).getBytes(StandardCharsets.US_ASCII));
         }
      };
      page.setTitle(title);
      page.setDescription("Create a new file.");
      page.setFileExtension(extension);
      addPage(page);
   }

   public boolean performFinish() {
      IFile file = page.createNewFile();
      // A null file means creation did not happen; returning false keeps the wizard open.
      if (file == null) return false;
      selectAndReveal(file);
      try {
         IDE.openEditor(getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
      } catch (PartInitException e) {
         // A failed editor open is only logged, because the file already exists and the wizard
         // still reports success.
         CobolCore.log(e);
      }
      return true;
   }
}
