/*
 * Holds the settings of one archive export. The public fields carry the cloud deploy choices, and
 * the private ones have defaults: compression and lead-up folders on, overwrite warning on, and no
 * run configuration.
 */
package com.welbenex.ecd.internal.ui.wizards;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

// what an archive export writes: the resources, the archive file, compression; the run configuration and cloud deploy choices
public class ArchivePackage {

   public boolean cloudDeploy;
   public String cloudDeployDNS;
   public int cloudDeployPort;
   /**
    * File path the finished archive is copied to when cloudDeploy is set.
    */
   public String cloudDeployWarLocation;

   /**
    * Starts empty; the setter stores the given list itself.
    */
   private List<IResource> elements = new ArrayList<>();
   /**
    * Stays null until set.
    */
   private IPath archiveLocation;
   private boolean compress = true;
   /**
    * False by default, so replacing an existing archive asks the user first.
    */
   private boolean overwriteWithoutWarning;
   private boolean createLeadupStructure = true;
   /**
    * Empty means no launch configuration was chosen.
    */
   private String runConfig = "";

   // "type:name" of the launch configuration chosen with the archive, or ""
   public String getRunConfig() {
      return runConfig;
   }

   public void setRunConfig(String runConfig) {
      this.runConfig = runConfig;
   }

   public List<IResource> getElements() {
      return elements;
   }

   public void setElements(List<IResource> elements) {
      this.elements = elements;
   }

   public IPath getArchiveLocation() {
      return archiveLocation;
   }

   public void setArchiveLocation(IPath archiveLocation) {
      this.archiveLocation = archiveLocation;
   }

   public boolean isCompressArchive() {
      return compress;
   }

   public void setCompressArchive(boolean compress) {
      this.compress = compress;
   }

   public boolean isCreateLeadupStructure() {
      return createLeadupStructure;
   }

   public void setCreateLeadupStructure(boolean createLeadupStructure) {
      this.createLeadupStructure = createLeadupStructure;
   }

   public boolean isOverwriteExistingArchiveWithoutWarning() {
      return overwriteWithoutWarning;
   }

   public void setOverwriteExistingArchiveWithoutWarning(boolean overwrite) {
      this.overwriteWithoutWarning = overwrite;
   }
}
