/*
 * Adds the COBOL builder to a project's build spec on configure and takes it out on deconfigure,
 * editing the project description and writing it back. The platform must call setProject before
 * either method.
 */
package com.welbenex.ecd.internal.core.builder.impl;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

// the nature com.welbenex.ecd.core.cobolnature: puts the COBOL builder first in the build spec (before the Java builder)
public class CobolNature implements IProjectNature {

   public static final String NATURE_ID = "com.welbenex.ecd.core.cobolnature";

   private IProject project;

   public void configure() throws CoreException {
      IProjectDescription desc = project.getDescription();
      ICommand[] spec = desc.getBuildSpec();
      // If the builder is already listed, the method returns without writing, so configuring twice
      // adds no duplicate.
      for (ICommand command : spec) {
         if (CobolBuilder.BUILDER_ID.equals(command.getBuilderName())) return;
      }
      // The new command goes at index 0 and the old commands move up one place, so the COBOL
      // builder runs before every other builder in the spec.
      ICommand[] newSpec = new ICommand[spec.length + 1];
      newSpec[0] = desc.newCommand();
      newSpec[0].setBuilderName(CobolBuilder.BUILDER_ID);
      System.arraycopy(spec, 0, newSpec, 1, spec.length);
      desc.setBuildSpec(newSpec);
      project.setDescription(desc, null);
   }

   public void deconfigure() throws CoreException {
      IProjectDescription desc = project.getDescription();
      java.util.List<ICommand> spec = new java.util.ArrayList<>(java.util.Arrays.asList(desc.getBuildSpec()));
      // This removes every entry with the builder id, and the description is written back only
      // when something was removed.
      if (spec.removeIf(c -> CobolBuilder.BUILDER_ID.equals(c.getBuilderName()))) {
         desc.setBuildSpec(spec.toArray(new ICommand[0]));
         project.setDescription(desc, null);
      }
   }

   public IProject getProject() {
      return project;
   }

   public void setProject(IProject project) {
      this.project = project;
   }
}
