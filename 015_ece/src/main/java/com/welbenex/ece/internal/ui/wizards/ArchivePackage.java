package com.welbenex.ece.internal.ui.wizards;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

// what an ETP deploy writes: the archive of the COBOL export holding a whole ETP project, and the deployment licence
public class ArchivePackage extends com.welbenex.ecd.internal.ui.wizards.ArchivePackage {

   /**
    * null until set; run reads it first, so it must be set before run.
    */
   private IProject project;
   /**
    * null means no licence is added to the archive.
    */
   private IPath licenseLocation;
   /**
    * All three log flags are on by default.
    */
   private boolean logErrors = true;
   private boolean logInfo = true;
   private boolean logWarnings = true;

   public IProject getArchiveETPProject() {
      return project;
   }

   public void setArchiveETPProject(IProject project) {
      this.project = project;
   }

   // the licence file carried into the archive, or null
   public IPath getLicenseLocation() {
      return licenseLocation;
   }

   public void setLicenseLocation(IPath licenseLocation) {
      this.licenseLocation = licenseLocation;
   }

   public boolean isLogErrors() {
      return logErrors;
   }

   public void setLogErrors(boolean logErrors) {
      this.logErrors = logErrors;
   }

   public boolean isLogInfo() {
      return logInfo;
   }

   public void setLogInfo(boolean logInfo) {
      this.logInfo = logInfo;
   }

   public boolean isLogWarnings() {
      return logWarnings;
   }

   public void setLogWarnings(boolean logWarnings) {
      this.logWarnings = logWarnings;
   }
}
