package com.welbenex.ece.internal.ui.wizards;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The deploy of an ETP project: the COBOL export's archive of the whole project (its deploy settings
 * file project.etp_deploy_settings included, which it must hold), then the deployment licence added at
 * the archive's root.
 */
public class ArchiveExportOperation extends com.welbenex.ecd.internal.ui.wizards.ArchiveExportOperation {

   public static final String SETTINGS_FILE = "project.etp_deploy_settings";

   private final ArchivePackage fPackage;

   public ArchiveExportOperation(ArchivePackage archivePackage) {
      super(archivePackage);
      fPackage = archivePackage;
   }

   public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      // This is checked before anything is written, so a project without the settings file ends in
      // an exception and no archive.
      if (fPackage.getArchiveETPProject().findMember(SETTINGS_FILE) == null)
         throw new InvocationTargetException(new IOException("No " + SETTINGS_FILE + " in " + fPackage.getArchiveETPProject().getName()));
      // The whole project is exported, whatever elements were set before.
      fPackage.setElements(List.<IResource>of(fPackage.getArchiveETPProject()));
      super.run(monitor);
      // The licence is added only when one is given and the export ended without an error;
      // warnings do not stop it.
      if (fPackage.getLicenseLocation() == null || getStatus().getSeverity() == IStatus.ERROR) return;
      File licence = fPackage.getLicenseLocation().toFile();
      // This reopens the archive the export just wrote and puts the licence at its root under its
      // own file name, replacing any entry of that name.
      try (JarWriter writer = new JarWriter(fPackage.getArchiveLocation().toFile(), fPackage.isCompressArchive())) {
         writer.write(licence, licence.getName());
      } catch (IOException e) {
         throw new InvocationTargetException(e);
      }
      if (fPackage.isLogInfo()) System.out.println("Added " + licence + " to " + fPackage.getArchiveLocation());
   }

   // runs without a user: the status is printed as the log flags say; an error ends it as an exception
   public void runBatch() throws InvocationTargetException, InterruptedException {
      run(new NullProgressMonitor());
      IStatus status = getStatus();
      boolean error = status.matches(IStatus.ERROR);
      // Errors and warnings print when their flag is on; any other status prints under the info
      // flag, but only when it is not OK.
      if (error ? fPackage.isLogErrors() : status.matches(IStatus.WARNING) ? fPackage.isLogWarnings() : fPackage.isLogInfo() && !status.isOK())
         System.out.println(status);
      // The status is printed before it is thrown.
      if (error) throw new InvocationTargetException(new CoreException(status));
   }
}
