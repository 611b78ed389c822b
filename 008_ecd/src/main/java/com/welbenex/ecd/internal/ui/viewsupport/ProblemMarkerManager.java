/*
 * Collects the resources touched by problem marker changes, along with their parents, and passes
 * them to the listeners on the UI thread. The workspace listener is attached only while at least
 * one listener is registered.
 */
package com.welbenex.ecd.internal.ui.viewsupport;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.widgets.Display;

/**
 * Listens to the workspace's marker changes and tells its listeners (in the UI thread) which
 * resources gained or lost problem markers, with their parents up to the project.
 */
public class ProblemMarkerManager implements IResourceChangeListener {

	/**
	 * The set of listeners; whether it is empty decides whether the manager is registered with the
	 * workspace.
	 */
	private final ListenerList<IProblemChangedListener> fListeners = new ListenerList<IProblemChangedListener>();

	public void resourceChanged(IResourceChangeEvent event) {
		Set<IResource> changed = new LinkedHashSet<IResource>();
		// Passing true also matches marker subtypes of the problem marker.
		for (IMarkerDelta delta : event.findMarkerDeltas(IMarker.PROBLEM, true)) {
			for (IResource r = delta.getResource(); r != null && r.getType() != IResource.ROOT; r = r.getParent()) {
				// Walks up until the workspace root. A marker on /P/src/a.cbl adds a.cbl, src and
				// P; the set drops repeats and keeps this order.
				changed.add(r);
			}
		}
		if (!changed.isEmpty()) {
			final IResource[] resources = changed.toArray(new IResource[changed.size()]);
			Display display = Display.getDefault();
			// The notice runs later on the UI thread, so listeners may update widgets; the second
			// argument is always true.
			display.asyncExec(new Runnable() {
				public void run() {
					for (IProblemChangedListener l : fListeners) {
						l.problemsChanged(resources, true);
					}
				}
			});
		}
	}

	public void addListener(IProblemChangedListener listener) {
		if (fListeners.isEmpty()) {
			// The first listener attaches the manager, for post-change events only.
			ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		}
		fListeners.add(listener);
	}

	public void removeListener(IProblemChangedListener listener) {
		fListeners.remove(listener);
		if (fListeners.isEmpty()) {
			// The last removal detaches the manager, so an idle workspace sends it nothing.
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		}
	}
}
