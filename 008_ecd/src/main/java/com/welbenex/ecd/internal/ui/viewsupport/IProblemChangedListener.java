package com.welbenex.ecd.internal.ui.viewsupport;

import org.eclipse.core.resources.IResource;

/**
 * Receives the resources whose problems changed, and whether the change came from markers.
 */
public interface IProblemChangedListener {

	/**
	 * @param changedElements
	 *            the affected resources
	 * @param isMarkerChange
	 *            whether this is a marker change.
	 */
	void problemsChanged(IResource[] changedElements, boolean isMarkerChange);
}
