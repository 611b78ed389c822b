package com.welbenex.ecd.ui.outline;

import com.welbenex.ecd.core.CobolCore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content of a COBOL source's outline. The input is the source file (a java.io.File or, in the
 * Project Explorer, an IFile); the tree comes from its .omap file, looked for in the project's build
 * intermediate folder and then beside the source (name plus ".omap").
 */
public class CobolOutlineContentProvider implements ITreeContentProvider {

	private static final Object[] NONE = new Object[0];
	/** Folders whose sources show no outline, as "project::folder". */
	private static final Collection<String> exclusionList = new ArrayList<String>();
	private final boolean showRoot;

	/** The Project Explorer's outline under a source: the program node first. */
	public CobolOutlineContentProvider() {
		this(true);
	}

	/** With showRoot, the program node is the top element; otherwise its children are. */
	public CobolOutlineContentProvider(boolean showRoot) {
		this.showRoot = showRoot;
	}

	/**
	 * The shared list itself, not a copy, so every caller sees changes made through it.
	 */
	public static Collection<String> getExclusionList() {
		return exclusionList;
	}

	/** The .omap file of a COBOL source, or null when the build wrote none. */
	public static File getOmapFile(File cobolFile) {
		try {
			// This is null when the source lies outside the workspace, and then only the map
			// beside the source is tried.
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(cobolFile.getAbsolutePath()));
			if (file != null && file.getProject().isOpen()) {
				IResource folder = CobolCore.getFolderResource(file.getProject(), CobolCore.getBuildIntermediateFolder(file.getProject()));
				// PROG.cbl maps to PROG.cbl.omap. A folder without a local location falls through
				// to the file beside the source.
				File omap = folder.getLocation() == null ? null : new File(folder.getLocation().toFile(), cobolFile.getName() + ".omap"); //$NON-NLS-1$
				if (omap != null && omap.isFile())
					return omap;
			}
		} catch (IllegalStateException noWorkspace) {
			// a file read outside a running workspace has only the map beside it
		}
		// The fallback beside the source, for example /x/PROG.cbl.omap.
		File omap = new File(cobolFile.getAbsolutePath() + ".omap"); //$NON-NLS-1$
		return omap.isFile() ? omap : null;
	}

	/** The outline's root for a source, read again when the cached one is stale. */
	public static CobolOutlineElement getModel(File cobolFile) {
		File omap = getOmapFile(cobolFile);
		if (omap == null)
			return null;
		CobolOutlineElement root = CobolOutlineModel.createModel(cobolFile, omap);
		return root != null ? root : CobolOutlineModel.createModel(cobolFile, omap);
	}

	public Object[] getElements(Object input) {
		// An IFile without a local location, or any other input, gives no elements.
		File file = input instanceof File ? (File) input
				: input instanceof IFile && ((IFile) input).getLocation() != null ? ((IFile) input).getLocation().toFile() : null;
		CobolOutlineElement root = file == null ? null : getModel(file);
		if (root == null)
			return NONE;
		return showRoot ? new Object[] { root } : root.getChildren();
	}

	public Object[] getChildren(Object parent) {
		if (parent instanceof CobolOutlineElement)
			return ((CobolOutlineElement) parent).getChildren();
		// In the Project Explorer the file's children are the outline, with the program node first
		// when showRoot is set.
		if (parent instanceof IFile)
			return getElements(parent);
		return NONE;
	}

	public Object getParent(Object element) {
		return element instanceof CobolOutlineElement ? ((CobolOutlineElement) element).getParent() : null;
	}

	public boolean hasChildren(Object element) {
		if (element instanceof CobolOutlineElement)
			return ((CobolOutlineElement) element).hasChildren();
		// Every IFile reports children, even when no .omap exists, and expanding it then shows
		// nothing.
		return element instanceof IFile;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public void dispose() {
	}
}
