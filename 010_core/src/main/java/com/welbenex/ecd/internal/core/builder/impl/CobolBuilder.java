/*
 * build gathers the sources to compile into an ordered set, either by walking the whole project
 * when there is no delta or by reading the delta. It then adds this project's pending on-demand
 * files and compiles each one in turn. compile clears the source's old markers and runs
 * CobolCompiler with the copy folders and that file's CompilerOptions arguments. It turns the
 * diagnostics into markers and rewrites the source-to-copybook links in CobolProjectInfo, which
 * the next delta build uses to find the programs of a changed copybook.
 */
package com.welbenex.ecd.internal.core.builder.impl;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.CompilerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * The builder com.welbenex.ecd.core.cobolbuilder. It compiles the project's COBOL sources that changed, that include
 * a changed copybook, or that were asked for (build on demand); the compiler's diagnostics become problem markers,
 * its outline map goes to the build intermediate folder
 * (a copybook's markers are those of the last build of the programs that copy it), and each program's copybooks are kept in the project's
 * CobolProjectInfo. A full build compiles every COBOL source.
 */
public class CobolBuilder extends IncrementalProjectBuilder {

   public static final String BUILDER_ID = "com.welbenex.ecd.core.cobolbuilder";
   public static final String MARKER_TYPE = "com.welbenex.ecd.core.problem";

   /**
    * Static, so it is shared by the builders of every project; the LinkedHashSet keeps request
    * order and ignores duplicates, and iteration must hold its lock (see build).
    */
   private static final Set<IResource> buildOnDemand = Collections.synchronizedSet(new LinkedHashSet<>());

   // the next build of the resource's project compiles it, changed or not
   public static void addToBuildOnDemand(IResource resource) {
      buildOnDemand.add(resource);
   }

   public static void clearBuildOnDemand() {
      buildOnDemand.clear();
   }

   protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
      IProject project = getProject();
      CobolProjectInfo info = CobolCore.getProjectInfo(project);
      Set<IFile> sources = new LinkedHashSet<>();
      // getDelta gives null when there is no earlier build state, so a first build also takes the
      // full path below.
      IResourceDelta delta = kind == FULL_BUILD ? null : getDelta(project);
      if (delta == null) {
         // A full build recompiles every source, so all of the project's markers, copybook markers
         // included, are cleared up front.
         project.deleteMarkers(MARKER_TYPE, true, IResource.DEPTH_INFINITE);
         project.accept(r -> {
            if (r instanceof IFile && CobolCore.isCobolFile((IFile) r)) sources.add((IFile) r);
            // Returning false keeps the walk out of the intermediate folder, so generated files
            // are never picked up as sources.
            return !isOutputFolder(r);
         });
      } else {
         delta.accept(d -> {
            IResource r = d.getResource();
            if (!(r instanceof IFile)) return !isOutputFolder(r);
            if (d.getKind() == IResourceDelta.REMOVED) {
               // A removed source only loses its table entries; removed files of any other kind
               // are ignored.
               if (CobolCore.isCobolFile((IFile) r)) info.removeFromTables(r);
            } else if (CobolCore.isCobolFile((IFile) r)) {
               sources.add((IFile) r);
            } else if (CobolCore.isCopyFile(r)) {
               // The copybook's markers are cleared here and come back through the recompiles of
               // the programs that copy it; users that no longer exist are skipped.
               r.deleteMarkers(MARKER_TYPE, true, IResource.DEPTH_ZERO);
               IResource[] users = info.getCopyfileSources(r);
               if (users != null) {
                  for (IResource u : users) {
                     if (u instanceof IFile && u.exists()) sources.add((IFile) u);
                  }
               }
            }
            return true;
         });
      }
      // The lock is held while copying and removing; requests for other projects' files stay
      // queued for their own builds.
      synchronized (buildOnDemand) {
         for (IResource r : new ArrayList<>(buildOnDemand)) {
            if (project.equals(r.getProject()) && r instanceof IFile && r.exists()) {
               sources.add((IFile) r);
               buildOnDemand.remove(r);
            }
         }
      }
      monitor.beginTask("COBOL build of " + project.getName(), sources.size() + 1);
      for (IFile source : sources) {
         // On cancel, sources already compiled keep their new markers, but saveTables below is not
         // reached.
         if (monitor.isCanceled()) throw new OperationCanceledException();
         monitor.subTask(source.getName());
         compile(source, info);
         monitor.worked(1);
      }
      info.saveTables();
      // The .omap files are written straight to disk, so the folder is refreshed for the workspace
      // to see them.
      CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project)).refreshLocal(IResource.DEPTH_ONE, null);
      monitor.done();
      return null;
   }

   private boolean isOutputFolder(IResource r) {
      return r instanceof IFolder && r.getFullPath().toString().equals(CobolCore.getBuildIntermediateFolder(r.getProject()));
   }

   private void compile(IFile source, CobolProjectInfo info) throws CoreException {
      IProject project = source.getProject();
      source.deleteMarkers(MARKER_TYPE, true, IResource.DEPTH_ZERO);
      String[] previous = info.getSourceCopyfiles(info.getResourceString(source));
      if (previous != null) {
         for (String copyfile : previous) {
            // getFileForLocation gives null for a path outside the workspace; such copybooks are
            // skipped.
            IFile book = project.getWorkspace().getRoot().getFileForLocation(org.eclipse.core.runtime.Path.fromOSString(copyfile));
            if (book == null || !book.exists()) continue;
            for (IMarker m : book.findMarkers(MARKER_TYPE, true, IResource.DEPTH_ZERO)) {
               // Copybook markers made for this source end in " (NAME)" (see below); only those
               // are deleted, so markers from other programs that copy the same book remain.
               if (m.getAttribute(IMarker.MESSAGE, "").endsWith(" (" + source.getName() + ")")) m.delete();
            }
         }
      }
      // The copylib folder comes first, then each comma-separated dependency in order; blank
      // entries are skipped, and addDir drops anything that is not a container with a local
      // location.
      List<File> copyDirs = new ArrayList<>();
      addDir(copyDirs, CobolCore.getFolderResource(project, CobolCore.getCopylibFolder(project)));
      for (String dep : CobolCore.getProjectSetting(project, CobolCore.DEPENDENCIES).split(",")) {
         if (!dep.isBlank()) addDir(copyDirs, CobolCore.getFolderResource(project, dep.trim()));
      }
      IResource outFolder = CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project));
      // Example: PROG.cbl writes its map to PROG.cbl.omap in the intermediate folder.
      File omap = new File(outFolder.getLocation().toFile(), source.getName() + ".omap");
      CobolCompiler.Result result;
      try {
         result = CobolCompiler.compile(source.getLocation().toFile(), copyDirs, CompilerOptions.getDefault().getArguments(source), omap);
      } catch (Exception e) {
         mark(source, 1, true, "The COBOL compiler could not be run: " + e.getMessage());
         return;
      }
      for (CobolCompiler.Diagnostic d : result.diagnostics) {
         IFile target = project.getWorkspace().getRoot().getFileForLocation(org.eclipse.core.runtime.Path.fromOSString(d.file.getAbsolutePath()));
         // Diagnostics in files outside the workspace, or in the source itself, land on the
         // source.
         if (target == null || !target.exists() || target.equals(source)) target = source;
         mark(target, d.line, d.error, target == source ? d.message : d.message + " (" + source.getName() + ")");
      }
      String src = info.getResourceString(source);
      // The old links are undone in both directions before the compiler's list is recorded, so a
      // copybook no longer copied stops triggering this source.
      String[] old = info.getSourceCopyfiles(src);
      if (old != null) {
         for (String copyfile : old) info.removeCopyfileSource(copyfile, src);
      }
      info.setSourceCopyfiles(src, (String[]) null);
      for (File book : result.copybooks) {
         info.addSourceCopyfile(src, book.getAbsolutePath());
         info.addCopyfileSource(book.getAbsolutePath(), src);
      }
   }

   private static void addDir(List<File> dirs, IResource folder) {
      if (folder instanceof IContainer && folder.getLocation() != null) dirs.add(folder.getLocation().toFile());
   }

   private static void mark(IFile file, int line, boolean error, String message) throws CoreException {
      IMarker marker = file.createMarker(MARKER_TYPE);
      // Only two severities arise: error when the diagnostic says so, otherwise warning.
      marker.setAttribute(IMarker.SEVERITY, error ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING);
      marker.setAttribute(IMarker.LINE_NUMBER, line);
      marker.setAttribute(IMarker.MESSAGE, message);
   }
}
