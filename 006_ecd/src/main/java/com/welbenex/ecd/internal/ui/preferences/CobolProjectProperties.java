/*
 * Shows a COBOL project's folder names and dependency list as a two-column form and checks them on
 * every edit. The values map is shared by the Text widgets, init and getRunnable, and texts ties
 * each key to its widget once createControl has run. init fills values from the project's
 * settings, and each edit writes the trimmed text back and reports a status through the listener.
 * init must set the project before the path getters or getRunnable are used, since they read it.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.dialogs.IStatusChangeListener;
import com.welbenex.ecd.internal.ui.dialogs.StatusInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The COBOL project's folders (COBOL sources, copybooks, Java sources, build intermediate files, resources, listings,
 * build output) and its dependencies (more copybook folders, workspace paths separated by commas). The runnable
 * stores them as project settings, makes the folders and gives the project the COBOL nature; in a wizard it also
 * makes it a Java project whose source folder is the Java source folder and whose output is the build output folder.
 */
public class CobolProjectProperties {

   /**
    * Each row pairs a settings key with its label. The order sets the form's rows, the order in
    * which validate checks them and, once init has filled values, the order in which the runnable
    * stores settings and makes folders.
    */
   private static final String[][] FIELDS = { { CobolCore.COBOL_SOURCE_FOLDER, "COBOL source folder" },
      { CobolCore.COPYLIB_FOLDER, "Copybook folder" }, { CobolCore.JAVA_SOURCE_FOLDER, "Java source folder" },
      { CobolCore.BUILD_INTERMEDIATE_FOLDER, "Build intermediate folder" }, { CobolCore.RESOURCES_FOLDER, "Resources folder" },
      { CobolCore.LIST_FOLDER, "Listing folder" }, { CobolCore.BUILD_OUTPUT_FOLDER, "Build output folder" },
      { CobolCore.DEPENDENCIES, "Dependencies (more copybook folders, comma separated)" } };

   /**
    * Gets a StatusInfo after each edit: it carries an error for the first bad folder field, or no
    * error at all.
    */
   private final IStatusChangeListener listener;
   /**
    * Only when this is true may the runnable add the Java nature and set a classpath.
    */
   private final boolean isWizard;
   private final Map<String, String> values = new LinkedHashMap<>();
   private final Map<String, Text> texts = new LinkedHashMap<>();
   private IProject project;

   public CobolProjectProperties(IStatusChangeListener listener, boolean isWizard) {
      this.listener = listener;
      this.isWizard = isWizard;
   }

   public Control createControl(Composite parent) {
      Composite composite = new Composite(parent, SWT.NONE);
      composite.setLayout(new GridLayout(2, false));
      for (String[] field : FIELDS) {
         new Label(composite, SWT.LEFT).setText(field[1] + ":");
         Text text = new Text(composite, SWT.BORDER);
         text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
         // Before init, values is empty and the field starts blank. The listener is added after
         // this setText, so filling the widget here does not run validate.
         text.setText(values.getOrDefault(field[0], ""));
         // Each keystroke stores the trimmed text, so " src " is kept as "src", and the whole form
         // is checked again.
         text.addModifyListener(e -> {
            values.put(field[0], text.getText().trim());
            validate();
         });
         texts.put(field[0], text);
      }
      return composite;
   }

   // reads the project's settings when the project is another than the one shown (edits stay otherwise)
   public void init(IProject project, boolean force) {
      // Example: calling init twice with the same project and force false keeps the user's unsaved
      // edits. A null project or force true always rereads the settings.
      if (!force && project != null && project.equals(this.project)) return;
      this.project = project;
      for (String[] field : FIELDS) {
         String value = CobolCore.getProjectSetting(project, field[0]);
         values.put(field[0], value);
         Text text = texts.get(field[0]);
         // Widgets are absent before createControl or after disposal. Setting the text fires the
         // modify listener, which stores the value again and runs validate.
         if (text != null && !text.isDisposed()) text.setText(value);
      }
   }

   private void validate() {
      StatusInfo status = new StatusInfo();
      for (String[] field : FIELDS) {
         String v = values.get(field[0]);
         // Dependencies may be empty or list several paths, so they are not checked as a single
         // folder name.
         if (field[0].equals(CobolCore.DEPENDENCIES)) continue;
         // Rejects a missing or empty value, an absolute path such as "/src", or one with invalid
         // segments. A relative nested name such as "cobol/src" passes.
         if (v == null || v.isEmpty() || new Path(v).isAbsolute() || !Path.ROOT.isValidPath(v)) {
            status.setError(field[1] + ": a folder name within the project is needed");
            // Only the first failing field is reported.
            break;
         }
      }
      listener.statusChanged(status);
   }

   /**
    * Appends the folder name to the project's workspace path: project "P" with value "src" gives
    * "/P/src".
    */
   private IPath path(String key) {
      return project.getFullPath().append(values.get(key));
   }

   public IPath getJavaSourceFolderPath() {
      return path(CobolCore.JAVA_SOURCE_FOLDER);
   }

   public IPath getCobolSourceFolderPath() {
      return path(CobolCore.COBOL_SOURCE_FOLDER);
   }

   public IPath getBuildIntermediateFolderPath() {
      return path(CobolCore.BUILD_INTERMEDIATE_FOLDER);
   }

   public IPath getCopylibFolderPath() {
      return path(CobolCore.COPYLIB_FOLDER);
   }

   public IPath getResourcesFolderPath() {
      return path(CobolCore.RESOURCES_FOLDER);
   }

   public IPath getListFolderPath() {
      return path(CobolCore.LIST_FOLDER);
   }

   public IPath getBuildOutputFolderPath() {
      return path(CobolCore.BUILD_OUTPUT_FOLDER);
   }

   public IPath[] getDependenciesPath() {
      List<IPath> paths = new ArrayList<>();
      // Pieces are split on commas, trimmed, and blank ones dropped: "a, ,b" gives a and b, and an
      // empty or missing value gives an empty array. The paths are not resolved against the
      // project.
      for (String dep : values.getOrDefault(CobolCore.DEPENDENCIES, "").split(",")) {
         if (!dep.isBlank()) paths.add(new Path(dep.trim()));
      }
      return paths.toArray(new IPath[0]);
   }

   // stores the values taken now (on the caller's thread), makes the folders, adds the natures
   public IRunnableWithProgress getRunnable() {
      // Takes the project and a copy of values now, so edits or an init made after this call do
      // not change what the runnable does.
      final IProject prj = project;
      final Map<String, String> snapshot = new LinkedHashMap<>(values);
      return monitor -> {
         try {
            for (Map.Entry<String, String> e : snapshot.entrySet()) {
               CobolCore.setProjectSetting(prj, e.getKey(), e.getValue());
               // Every key except the dependencies names a folder inside the project, which is
               // created along with any missing parents.
               if (!e.getKey().equals(CobolCore.DEPENDENCIES)) mkdirs(prj.getFolder(e.getValue()));
            }
            // Decided before any nature is added, so an existing Java project keeps its classpath.
            boolean makeJava = isWizard && !prj.hasNature(JavaCore.NATURE_ID);
            // the Java nature first: the COBOL nature then puts its builder before the Java builder
            for (String nature : new String[] { makeJava ? JavaCore.NATURE_ID : null, "com.welbenex.ecd.core.cobolnature" }) {
               // The slot is null when no Java nature is wanted. Natures the project already has
               // are skipped, so running this again adds no duplicates.
               if (nature == null || prj.hasNature(nature)) continue;
               // The description is read again on each pass, so setting the COBOL nature keeps the
               // Java nature added just before.
               IProjectDescription desc = prj.getDescription();
               List<String> natures = new ArrayList<>(Arrays.asList(desc.getNatureIds()));
               natures.add(nature);
               desc.setNatureIds(natures.toArray(new String[0]));
               prj.setDescription(desc, monitor);
            }
            // Replaces the raw classpath with the Java source folder and the default JRE
            // container, and sets the output location to the build output folder.
            if (makeJava) {
               JavaCore.create(prj).setRawClasspath(new IClasspathEntry[] {
                  JavaCore.newSourceEntry(prj.getFolder(snapshot.get(CobolCore.JAVA_SOURCE_FOLDER)).getFullPath()),
                  JavaRuntime.getDefaultJREContainerEntry() },
                  prj.getFolder(snapshot.get(CobolCore.BUILD_OUTPUT_FOLDER)).getFullPath(), monitor);
            }
         } catch (CoreException e) {
            // The runnable may only throw InvocationTargetException, so the CoreException travels
            // as its cause.
            throw new java.lang.reflect.InvocationTargetException(e);
         }
      };
   }

   /**
    * Creates missing ancestors first: for "a/b/c" with none present it makes a, then a/b, then
    * a/b/c. The recursion stops at an existing folder or at the project.
    */
   private static void mkdirs(IFolder folder) throws CoreException {
      if (folder.exists()) return;
      if (folder.getParent() instanceof IFolder) mkdirs((IFolder) folder.getParent());
      folder.create(true, true, null);
   }
}
