/*
 * Builds a list of open projects, or of the COBOL source paths inside them, and shows it in a
 * modal selection dialog from the constructor, recording the outcome. Callers check isCancelled
 * first and then use the getter that matches the scope; the other getter returns a new empty set.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * Asks which projects (or, in program scope, which COBOL sources) a references search covers, and
 * keeps the choice as the workset "[[a, b]]" ("[?[a, b]]" for programs) under COBOL_REFERENCES_WORKSET.
 */
public class ReferencesSelector {

	public static final String COBOL_REFERENCES_WORKSET = "ReferencesSelector.workset"; //$NON-NLS-1$

	/**
	 * True when the dialog closed without OK or with nothing ticked; in that case nothing is
	 * selected and no workset is stored.
	 */
	public boolean isCancelled;
	private final HashSet<String> selected = new HashSet<String>();
	private final boolean programScope;

	public ReferencesSelector(boolean programScope) {
		this(programScope, COBOL_REFERENCES_WORKSET);
	}

	/** Opens the choice; worksetKey null keeps nothing. */
	ReferencesSelector(boolean programScope, String worksetKey) {
		this.programScope = programScope;
		List<String> items = new ArrayList<String>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			// Closed projects are skipped, both as project items and as a source of program paths.
			if (!project.isOpen())
				continue;
			if (!programScope)
				items.add(project.getName());
			else
				try {
					for (IFile file : CobolReferenceQuery.getCobolSources(project))
						items.add(file.getFullPath().toString());
				} catch (CoreException e) {
					// A project whose sources cannot be listed is logged and left out, and the
					// rest of the list is still built.
					CobolPlugin.log(e);
				}
		}
		@SuppressWarnings("deprecation")
		ListSelectionDialog dialog = new ListSelectionDialog(CobolPlugin.getActiveWorkbenchShell(), items.toArray(),
				ArrayContentProvider.getInstance(), new LabelProvider(), programScope ? "Programs to search:" : "Projects to search:"); //$NON-NLS-1$ //$NON-NLS-2$
		dialog.setTitle("COBOL References"); //$NON-NLS-1$
		// open blocks until the dialog closes, so the whole choice is made inside the constructor.
		isCancelled = dialog.open() != Window.OK || dialog.getResult().length == 0;
		if (isCancelled)
			return;
		for (Object o : dialog.getResult())
			selected.add((String) o);
		// Entries are written in HashSet iteration order, not in the order shown in the dialog.
		if (worksetKey != null)
			CobolPlugin.getDefault().getPreferenceStore().setValue(worksetKey,
					"[" + (programScope ? "?" : "") + new ArrayList<String>(selected) + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public HashSet<String> getSelectedProjects() {
		// In project scope this returns the selection set itself, not a copy.
		return programScope ? new HashSet<String>() : selected;
	}

	public HashSet<String> getSelectedPrograms() {
		return programScope ? selected : new HashSet<String>();
	}
}
