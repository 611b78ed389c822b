/*
 * Puts an error or warning overlay on workspace resources during lightweight label decoration,
 * based on the most severe problem marker found on the resource and below it. decorate asks
 * computeAdornmentFlags, which reads the markers through getErrorTicksFromMarkers and turns them
 * into one of two tick values. Label listeners are kept in a list that is created lazily. The
 * first listener added causes one problem-changed listener to be registered with the plugin's
 * problem marker manager, and that listener forwards each change as a ProblemsLabelChangedEvent.
 * Removing the last listener, or calling dispose, unregisters it again.
 */
package com.welbenex.ecd.ui;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.internal.ui.viewsupport.IProblemChangedListener;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;

public class ProblemsLabelDecorator implements ILightweightLabelDecorator {
	
	/**
	 * Tick values are compared with ==, not masked, so a resource is in exactly one state: 0,
	 * warning or error.
	 */
	private static final int ERRORTICK_WARNING= 0x1;
	private static final int ERRORTICK_ERROR= 0x2;

	/**
	 * Created by the first addListener call and set to null by dispose.
	 */
	private ListenerList fListeners;
	/**
	 * Non-null exactly while it is registered with the problem marker manager.
	 */
	private IProblemChangedListener fProblemChangedListener;

	public ProblemsLabelDecorator() {
		fProblemChangedListener= null;
	}	
	
	protected int computeAdornmentFlags(IResource resource) {
		try {
			// A CoreException while reading markers is logged, and the resource then gets no
			// overlay.
			return getErrorTicksFromMarkers( resource, 2);
		} catch (CoreException e) {
			CobolPlugin.log(e);
		}
		return 0;
	}	
	
	/**
	 * Note: this method is for internal use only. Clients should not call this method.
	 * @param resource the resource to decorate
	 * @param depth depth limitations
	 * @return Returns the error ticks
	 * @throws CoreException
	 */
	private int getErrorTicksFromMarkers(IResource resource, int depth) throws CoreException {
		// Null, closed or missing resources get no overlay instead of an exception from
		// findMarkers.
		if (resource == null || !resource.isAccessible()) {
			return 0;
		}
		
		int info= 0;
		
		// The true argument also matches markers whose type is a subtype of IMarker.PROBLEM.
		IMarker[] markers= resource.findMarkers(IMarker.PROBLEM, true, depth);
		if (markers != null) {
			// The loop stops as soon as it sees an error, so a later warning cannot lower the
			// result. For severities [warning, info, error, warning], info goes to 1, stays 1,
			// becomes 2 and the loop ends. A marker with no severity reads as -1 and, like info,
			// changes nothing.
			for (int i= 0; i < markers.length && info != ERRORTICK_ERROR; i++) {
				IMarker curr= markers[i];
				int priority= curr.getAttribute(IMarker.SEVERITY, -1);
				switch (priority) {
					case IMarker.SEVERITY_ERROR:
						info= ERRORTICK_ERROR;
						break;
					case IMarker.SEVERITY_WARNING:
						info= ERRORTICK_WARNING;
						break;
				}
			}
		}
		
		return info;
	}
	
	/* (non-Javadoc)
	 * @see ILightweightLabelDecorator#decorate(Object, IDecoration)
	 */
	public void decorate(Object element, IDecoration decoration) {
		if (!(element instanceof IResource)) {
			return;
		}
		IResource resource= (IResource)element;

		// The workspace root is never decorated.
		if (resource.getType() == IResource.ROOT) {
			return;
		}
		int adornmentFlags= computeAdornmentFlags(resource);
		if (adornmentFlags ==  ERRORTICK_ERROR) {
			decoration.addOverlay(CobolPluginImages.DESC_OVR_ERROR);
		} else if (adornmentFlags ==  ERRORTICK_WARNING) {
			decoration.addOverlay(CobolPluginImages.DESC_OVR_WARNING);
		}
	}

	/* (non-Javadoc)
	 * @see ILightweightLabelDecorator#isLabelProperty(Object, String)
	 */
	public boolean isLabelProperty(Object element, String property) {
		// Returning true means a change to any property of any element counts as affecting its
		// label.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see IBaseLabelProvider#dispose()
	 */
	public void dispose() {
		if (fProblemChangedListener != null) {
			CobolPlugin.getDefault().getProblemMarkerManager().removeListener(fProblemChangedListener);
			fProblemChangedListener= null;
		}
		fListeners= null;
	}

	private void fireProblemsChanged(IResource[] changedResources, boolean isMarkerChange) {
		// An event is only built when at least one listener is registered.
		if (fListeners != null && !fListeners.isEmpty()) {
			ProblemsLabelChangedEvent event= new ProblemsLabelChangedEvent(this, changedResources, isMarkerChange);
			Object[] listeners= fListeners.getListeners();
			for (int i= 0; i < listeners.length; i++) {
				((ILabelProviderListener) listeners[i]).labelProviderChanged(event);
			}
		}
	}	
	
	public static class ProblemsLabelChangedEvent extends LabelProviderChangedEvent {
		
		private boolean fMarkerChange;
		
		public ProblemsLabelChangedEvent(IBaseLabelProvider source, IResource[] changedResources, boolean isMarkerChange) {
			super(source, changedResources);
			fMarkerChange= isMarkerChange;
		}		
		
		public boolean isMarkerChange() {
			return fMarkerChange;
		}
	}

	/* (non-Javadoc)
	 * @see IBaseLabelProvider#addListener(ILabelProviderListener)
	 */
	public void addListener(ILabelProviderListener listener) {
		if (fListeners == null) {
			// IDENTITY mode compares listeners by reference, so two distinct but equal listeners
			// are both kept.
			fListeners= new ListenerList(ListenerList.IDENTITY);
		}
		fListeners.add(listener);
		// Only one problem-changed listener is registered, however many label listeners are added.
		if (fProblemChangedListener == null) {
			fProblemChangedListener= new IProblemChangedListener() {
				public void problemsChanged(IResource[] changedResources, boolean isMarkerChange) {
					fireProblemsChanged(changedResources, isMarkerChange);
				}
			};
			CobolPlugin.getDefault().getProblemMarkerManager().addListener(fProblemChangedListener);
		}
	}

	/* (non-Javadoc)
	 * @see IBaseLabelProvider#removeListener(ILabelProviderListener)
	 */
	public void removeListener(ILabelProviderListener listener) {
		if (fListeners != null) {
			fListeners.remove(listener);
			// The marker manager listener is dropped once no label listener remains; a later
			// addListener registers a new one.
			if (fListeners.isEmpty() && fProblemChangedListener != null) {
				CobolPlugin.getDefault().getProblemMarkerManager().removeListener(fProblemChangedListener);
				fProblemChangedListener= null;
			}
		}
	}
}
