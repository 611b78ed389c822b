package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import org.eclipse.core.runtime.Path;

/**
 * Asks in which COBOL sources Open Declaration looks, and keeps the choice as the workset
 * "project,path,..." under COBOL_DEFN_LOOKUP_WORKSET.
 */
public class CobolSrcSelector {

	public static final String COBOL_DEFN_LOOKUP_WORKSET = "CobolSrcSelector.workset"; //$NON-NLS-1$

	/** The chosen workset, or "" when the choice was cancelled. */
	public static String select() {
		ReferencesSelector selector = new ReferencesSelector(true, null);
		// A cancelled choice stores nothing, so the preference keeps its earlier value.
		if (selector.isCancelled)
			return ""; //$NON-NLS-1$
		StringBuilder workset = new StringBuilder();
		// The project is the first segment of the first path, so "/P/a.cbl" gives "P,/P/a.cbl".
		// The paths come from a HashSet, so their order varies.
		for (String path : selector.getSelectedPrograms()) {
			if (workset.length() == 0)
				workset.append(new Path(path).segment(0));
			workset.append(',').append(path);
		}
		CobolPlugin.getDefault().getPreferenceStore().setValue(COBOL_DEFN_LOOKUP_WORKSET, workset.toString());
		return workset.toString();
	}
}
