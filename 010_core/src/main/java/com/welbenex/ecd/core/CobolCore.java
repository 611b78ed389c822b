package com.welbenex.ecd.core;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.BackingStoreException;

import com.welbenex.ecd.internal.core.builder.impl.CobolNature;

// the core plug-in's activator: log, trace switch, resource strings, the plug-in's directory
public class CobolCore extends Plugin {

   public static final String PLUGIN_ID = "com.welbenex.ecd.core";

   private static final String RESOURCE_BUNDLE = "com.welbenex.ecd.core.CobolCoreResources";

   // trace switch: the debug option "com.welbenex.ecd.core/debug", or -Dcom.welbenex.ecd.core.debug=true
   public static boolean debugMode = Boolean.getBoolean(PLUGIN_ID + ".debug");

   /**
    * Set by the constructor and cleared in stop; while it is null, log writes to standard error.
    */
   private static CobolCore plugin;

   public CobolCore() {
      plugin = this;
   }

   public void start(BundleContext context) throws Exception {
      super.start(context);
      // Or-ed so either the system property or the platform debug option turns tracing on; the
      // option cannot turn it off.
      debugMode |= isDebugging();
   }

   public void stop(BundleContext context) throws Exception {
      try {
         super.stop(context);
      } finally {
         // Cleared in finally, so the static is reset even when super.stop throws.
         plugin = null;
      }
   }

   public static CobolCore getPlugin() {
      return plugin;
   }

   public static String getPluginId() {
      return PLUGIN_ID;
   }

   public static void debug(String msg) {
      // Prints regardless of debugMode; the switch is not checked here.
      System.out.println("[" + PLUGIN_ID + "] " + msg);
   }

   public static void log(Throwable e) {
      log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, String.valueOf(e.getMessage()), e));
   }

   public static void log(String msg) {
      // A plain message is logged at INFO, while a Throwable is logged at ERROR.
      log(new Status(IStatus.INFO, PLUGIN_ID, msg));
   }

   private static void log(IStatus status) {
      if (plugin != null) plugin.getLog().log(status);
      else System.err.println(status);
   }

   public static String arrayToString(Object[] array) {
      // A null array gives "null"; elements print via String.valueOf, so {1, null} gives "[1,
      // null]".
      if (array == null) return "null";
      StringBuilder sb = new StringBuilder("[");
      for (int i = 0; i < array.length; i++) {
         if (i > 0) sb.append(", ");
         sb.append(array[i]);
      }
      return sb.append(']').toString();
   }

   // the string for key in CobolCoreResources.properties, or the key itself when it is missing
   public static String getResourceString(String key) {
      return getResourceString(CobolCore.class, RESOURCE_BUNDLE, key);
   }

   // the string for key in a plug-in's resource bundle (found by owner's class loader), or the key itself
   public static String getResourceString(Class<?> owner, String bundleName, String key) {
      try {
         // The owner's class loader lets a bundle in another plug-in be found. ResourceBundle
         // caches loaded bundles, so repeated calls are cheap.
         return ResourceBundle.getBundle(bundleName, Locale.getDefault(), owner.getClassLoader()).getString(key);
      } catch (MissingResourceException e) {
         return key;
      }
   }

   // the bundle's install directory in the file system
   public String getPluginDir() {
      return getBundleDir(getBundle());
   }

   // the install directory of a bundle (the plug-ins' getPluginDir)
   public static String getBundleDir(Bundle bundle) {
      try {
         // toFileURL extracts a bundle packed as a jar to a local cache, so a directory path can
         // be returned.
         URL url = FileLocator.toFileURL(bundle.getEntry("/"));
         return new java.io.File(url.getPath()).getAbsolutePath();
      } catch (IOException e) {
         log(e);
         // Null when the bundle cannot be located on disk; the error is logged.
         return null;
      }
   }

   // the COBOL installation directory: the system property elastic.cobol.home, else the
   // directory the IDE is installed in
   public String getElasticCobolHome() {
      String home = System.getProperty("elastic.cobol.home");
      // The system property wins; with neither, the result is "" rather than null.
      if (home == null && Platform.getInstallLocation() != null)
         home = new File(Platform.getInstallLocation().getURL().getPath()).getAbsolutePath();
      return home == null ? "" : home;
   }

   // paths may hold blanks on every platform the IDE runs on, so tool commands quote them
   public static boolean spacesAllowedInPath() {
      return true;
   }

   // ---- the project model: folders (project settings, project-relative names), COBOL files, relationships ----

   public static final String COBOL_SOURCE_FOLDER = "cobolSourceFolder";
   public static final String COPYLIB_FOLDER = "copylibFolder";
   public static final String JAVA_SOURCE_FOLDER = "javaSourceFolder";
   public static final String BUILD_INTERMEDIATE_FOLDER = "buildIntermediateFolder";
   public static final String RESOURCES_FOLDER = "resourcesFolder";
   public static final String LIST_FOLDER = "listFolder";
   public static final String BUILD_OUTPUT_FOLDER = "buildOutputFolder";
   public static final String DEPENDENCIES = "dependencies";

   /**
    * Defaults are folder names inside the project, such as COBOL sources in "cobol" and output in
    * "bin". DEPENDENCIES and any key not in this map default to "".
    */
   private static final java.util.Map<String, String> FOLDER_DEFAULTS = java.util.Map.of(COBOL_SOURCE_FOLDER, "cobol",
         COPYLIB_FOLDER, "copylib", JAVA_SOURCE_FOLDER, "java", BUILD_INTERMEDIATE_FOLDER, "build",
         RESOURCES_FOLDER, "resources", LIST_FOLDER, "list", BUILD_OUTPUT_FOLDER, "bin", DEPENDENCIES, "");

   /**
    * Extensions are compared lower-cased, so "PROG.CBL" counts as COBOL.
    */
   private static final java.util.List<String> COBOL_EXTENSIONS = java.util.List.of("cbl", "cob", "cobol", "pco");
   private static final java.util.List<String> COPY_EXTENSIONS = java.util.List.of("cpy", "copy", "cbk");

   /**
    * Guarded by the synchronized getProjectInfo.
    */
   private static final java.util.Map<IProject, CobolProjectInfo> projectInfos = new java.util.HashMap<>();

   // a project setting (project scope, node com.welbenex.ecd.core; the default for a project not made yet); folders are project-relative names
   public static String getProjectSetting(IProject project, String key) {
      // A closed or missing project has no readable settings, so the default is returned.
      if (!project.isAccessible()) return FOLDER_DEFAULTS.getOrDefault(key, "");
      return new ProjectScope(project).getNode(PLUGIN_ID).get(key, FOLDER_DEFAULTS.getOrDefault(key, ""));
   }

   public static void setProjectSetting(IProject project, String key, String value) throws CoreException {
      org.eclipse.core.runtime.preferences.IEclipsePreferences node = new ProjectScope(project).getNode(PLUGIN_ID);
      node.put(key, value);
      try {
         // flush writes the value to the project's settings file; a storage failure becomes a
         // CoreException.
         node.flush();
      } catch (BackingStoreException e) {
         throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
      }
   }

   private static String folder(IProject project, String key) {
      // Project P with setting "cobol" gives "/P/cobol"; an empty setting gives "/P".
      return project.getFullPath().append(getProjectSetting(project, key)).toString();
   }

   // workspace-relative paths of the project's folders, such as "/P/cobol"
   public static String getCobolSourceFolder(IProject project) {
      return folder(project, COBOL_SOURCE_FOLDER);
   }

   public static String getCopylibFolder(IProject project) {
      return folder(project, COPYLIB_FOLDER);
   }

   public static String getBuildIntermediateFolder(IProject project) {
      return folder(project, BUILD_INTERMEDIATE_FOLDER);
   }

   public static String getResourcesFolder(IProject project) {
      return folder(project, RESOURCES_FOLDER);
   }

   // the folder (or the project) at a workspace-relative path; a handle when it does not exist yet
   public static IResource getFolderResource(IProject project, String path) {
      Path p = new Path(path);
      // A one-segment path such as "/P" is the project itself, so an empty folder setting means
      // the project root.
      if (p.segmentCount() < 2) return project;
      // This is only a handle; the folder may not exist.
      return ResourcesPlugin.getWorkspace().getRoot().getFolder(p);
   }

   public static boolean isCobolProject(IProject project) {
      try {
         // hasNature throws on a closed project, so isOpen is checked first.
         return project.isOpen() && project.hasNature(CobolNature.NATURE_ID);
      } catch (CoreException e) {
         return false;
      }
   }

   public static boolean isCobolFile(IResource file) {
      // getFileExtension is null for a name without a dot, and such a file is not COBOL.
      return file instanceof IFile && file.getFileExtension() != null && COBOL_EXTENSIONS.contains(file.getFileExtension().toLowerCase());
   }

   public static boolean isCopyFile(IResource file) {
      return file instanceof IFile && file.getFileExtension() != null
            && COPY_EXTENSIONS.contains(file.getFileExtension().toLowerCase());
   }

   // the COBOL source with that file name in the project (its COBOL source folder first), or null
   public static IResource getCobolFileWithName(IProject project, String name) {
      // The source folder is checked directly first. Only then is the whole project walked, and
      // the first match in visit order wins.
      IResource inFolder = getFolderResource(project, getCobolSourceFolder(project));
      if (inFolder instanceof org.eclipse.core.resources.IContainer) {
         IResource r = ((org.eclipse.core.resources.IContainer) inFolder).findMember(name);
         if (r instanceof IFile && isCobolFile((IFile) r)) return r;
      }
      // A one-element array lets the visitor lambda record its result.
      IResource[] found = { null };
      try {
         project.accept(r -> {
            if (found[0] == null && r instanceof IFile && r.getName().equals(name) && isCobolFile((IFile) r)) found[0] = r;
            // Returning false once a file is found stops descent into further children; the null
            // check keeps the first match.
            return found[0] == null;
         });
      } catch (CoreException e) {
         log(e);
      }
      return found[0];
   }

   // the folder programs run in (workspace-relative): the project's
   public static String getWorkingDirFolder(IProject project) {
      return project.getFullPath().toString();
   }

   // the generated Java units of a COBOL source: <NAME>.java, and unless primaryOnly the <NAME>_*.java units of a split program
   public static org.eclipse.jdt.core.ICompilationUnit[] getJavaElements(IResource cobolFile, boolean primaryOnly) {
      // Only the last extension is removed, so "prog.cbl" gives "PROG" and "a.b.cbl" gives "A.B".
      String base = cobolFile.getName().replaceFirst("\\.[^.]*$", "").toUpperCase(Locale.ROOT);
      java.util.List<org.eclipse.jdt.core.ICompilationUnit> units = new java.util.ArrayList<>();
      try {
         cobolFile.getProject().accept(r -> {
            String n = r.getName().toUpperCase(Locale.ROOT);
            // && binds tighter than ||, so with primaryOnly false both PROG.java and PROG_1.java
            // match. Files anywhere in the project count.
            if (r instanceof IFile && (n.equals(base + ".JAVA") || !primaryOnly && n.startsWith(base + "_") && n.endsWith(".JAVA"))) {
               org.eclipse.jdt.core.IJavaElement e = org.eclipse.jdt.core.JavaCore.create((IFile) r);
               if (e instanceof org.eclipse.jdt.core.ICompilationUnit) units.add((org.eclipse.jdt.core.ICompilationUnit) e);
            }
            return true;
         });
      } catch (CoreException e) {
         log(e);
      }
      // Shorter names come first, so PROG.java precedes PROG_1.java. List.sort is stable, so names
      // of equal length keep visit order.
      units.sort((a, b) -> a.getElementName().length() - b.getElementName().length());
      return units.toArray(new org.eclipse.jdt.core.ICompilationUnit[0]);
   }

   public static boolean hasMainMethod(org.eclipse.jdt.core.ICompilationUnit unit) {
      return getMainMethodType(unit) != null;
   }

   public static org.eclipse.jdt.core.IType getMainMethodType(org.eclipse.jdt.core.ICompilationUnit unit) {
      try {
         // The first type declaring a main method wins.
         for (org.eclipse.jdt.core.IType type : unit.getTypes())
            for (org.eclipse.jdt.core.IMethod m : type.getMethods())
               if (m.isMainMethod()) return type;
      } catch (CoreException e) {
         log(e);
      }
      return null;
   }

   // the generated class with main of a COBOL program, or null when it is not built
   public static org.eclipse.jdt.core.IType getMainTypeFromCobolFile(IResource cobolFile) {
      for (org.eclipse.jdt.core.ICompilationUnit unit : getJavaElements(cobolFile, true)) {
         org.eclipse.jdt.core.IType t = getMainMethodType(unit);
         if (t != null) return t;
      }
      return null;
   }

   // of a split program, the unit whose class has the perform(int,int) entry
   public static org.eclipse.jdt.core.IType getMainTypeFromSplitCobolFile(IResource cobolFile) {
      for (org.eclipse.jdt.core.ICompilationUnit unit : getJavaElements(cobolFile, false))
         for (org.eclipse.jdt.core.IType type : unit.findPrimaryType() == null ? new org.eclipse.jdt.core.IType[0] : new org.eclipse.jdt.core.IType[] { unit.findPrimaryType() })
            if (type.getMethod("perform", new String[] { "I", "I" }).exists()) return type;
      return null;
   }

   public static ICobolProject create(IProject project) {
      // Each call makes a new wrapper; two wrappers are equal when their projects are.
      return project == null ? null : new CobolProject(project);
   }

   // the copybook / source / generated file relationships of a project, one store per project
   public static synchronized CobolProjectInfo getProjectInfo(IProject project) {
      // Synchronized because projectInfos is a plain HashMap; each project gets one store, created
      // on first request.
      return projectInfos.computeIfAbsent(project, CobolProjectInfo::new);
   }

   private static class CobolProject extends PlatformObject implements ICobolProject {
      private final IProject project;

      CobolProject(IProject project) {
         this.project = project;
      }

      public IProject getProject() {
         return project;
      }

      @SuppressWarnings("unchecked")
      public <T> T getAdapter(Class<T> adapter) {
         // Adapts to the wrapped IProject, or to any type the project is an instance of.
         if (adapter.isInstance(project)) return (T) project;
         return super.getAdapter(adapter);
      }

      public boolean equals(Object o) {
         return o instanceof CobolProject && ((CobolProject) o).project.equals(project);
      }

      public int hashCode() {
         return project.hashCode();
      }
   }
}
