package com.welbenex.ecd.internal.ui.wizards;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.internal.wizards.datatransfer.WizardArchiveFileResourceExportPage1;

// the IDE's archive export page (resources, archive file, compression) keeping its choices in the ArchivePackage
@SuppressWarnings("restriction")
public class WizardCobolResourceExportPage1 extends WizardArchiveFileResourceExportPage1 implements ICobolResourceWizardPage {

   private final ArchivePackage fPackage;

   public WizardCobolResourceExportPage1(ArchivePackage archivePackage, IStructuredSelection selection) {
      super(selection);
      fPackage = archivePackage;
   }

   @SuppressWarnings("unchecked")
   protected boolean determinePageCompletion() {
      boolean complete = super.determinePageCompletion();
      // Copied on every completion check, even when the page is incomplete, so the package always
      // follows the widgets.
      fPackage.setElements(getWhiteCheckedResources());
      // The second page takes the WAR file's name from this archive path.
      fPackage.setArchiveLocation(new Path(getDestinationValue()));
      fPackage.setCompressArchive(compressContentsCheckbox.getSelection());
      fPackage.setCreateLeadupStructure(createDirectoryStructureButton.getSelection());
      return complete;
   }

   // the wizard's operation wrote the archive: only the choices are kept for next time
   public boolean finish() {
      saveWidgetValues();
      return true;
   }
}
