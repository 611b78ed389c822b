package com.welbenex.ecd.internal.ui.wizards;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.wizards.datatransfer.ArchiveFileExportOperation;

/**
 * Writes the package's resources to its archive (zip, or tar for a .tar or .tar.gz name; paths from the workspace
 * root, or from the chosen folders); with cloud deploy chosen it
 * also leaves a copy at the package's WAR location for the deploy. With a shell, an existing archive is replaced
 * only when the user agrees (or the package says to overwrite without warning); without one, the batch form runs.
 */
@SuppressWarnings("restriction")
public class ArchiveExportOperation implements IRunnableWithProgress {

   private final ArchivePackage fPackage;
   private final Shell fShell;
   private IStatus fStatus = Status.OK_STATUS;

   public ArchiveExportOperation(ArchivePackage archivePackage, Shell shell) {
      fPackage = archivePackage;
      fShell = shell;
   }

   public ArchiveExportOperation(ArchivePackage archivePackage) {
      this(archivePackage, null);
   }

   public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      File archive = fPackage.getArchiveLocation().toFile();
      // The user is asked only when there is a shell. Batch runs and overwrite-without-warning
      // replace the archive silently.
      if (archive.exists() && !fPackage.isOverwriteExistingArchiveWithoutWarning() && fShell != null) {
         boolean[] yes = { false };
         // The question runs on the UI thread through syncExec. The answer comes back through the
         // one-element array.
         fShell.getDisplay().syncExec(() -> yes[0] = MessageDialog.openQuestion(fShell, "Export",
            "The archive " + archive + " exists. Replace it?"));
         // Declining cancels the whole run as an interruption, and nothing is written.
         if (!yes[0]) throw new InterruptedException();
      }
      // Missing parent folders are made first. A bare file name has no parent.
      if (archive.getParentFile() != null) archive.getParentFile().mkdirs();
      ArchiveFileExportOperation op = new ArchiveFileExportOperation(null, fPackage.getElements(), archive.getPath());
      op.setUseCompression(fPackage.isCompressArchive());
      // Tar is used only for names ending in .tar or .tar.gz; any other name, such as .tgz, gives
      // zip.
      op.setUseTarFormat(archive.getName().endsWith(".tar") || archive.getName().endsWith(".tar.gz"));
      op.setCreateLeadupStructure(fPackage.isCreateLeadupStructure());
      op.run(monitor);
      fStatus = op.getStatus();
      // The WAR copy is made unless the export reported an error, so warnings still copy. A copy
      // failure surfaces as InvocationTargetException.
      if (fPackage.cloudDeploy && fStatus.getSeverity() < IStatus.ERROR) {
         try {
            Files.copy(archive.toPath(), new File(fPackage.cloudDeployWarLocation).toPath(), StandardCopyOption.REPLACE_EXISTING);
         } catch (IOException e) {
            throw new InvocationTargetException(e);
         }
      }
   }

   // runs without a user: problems are printed
   public void runBatch() throws InvocationTargetException, InterruptedException {
      run(new NullProgressMonitor());
      // Only a status that is not OK is printed.
      if (!fStatus.isOK()) System.out.println(fStatus);
   }

   public IStatus getStatus() {
      return fStatus;
   }
}
