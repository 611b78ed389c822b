/*
 * Keeps a COBOL line breakpoint as a marker on the COBOL source. The linked Java breakpoint is
 * found again from the marker's attributes on every call, so a deleted Java breakpoint is noticed
 * at once. Calls that reach the Java breakpoint fall back to defaults, or do nothing, when it no
 * longer exists.
 */
package com.welbenex.ecd.internal.debug.core.breakpoints;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.LineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;

import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;

/**
 * A line breakpoint on a COBOL source. The program stops at the Java line breakpoint it is linked
 * to (marker attribute JAVA_BREAKPOINT holds that marker's id and resource); enablement, hit count
 * and suspend policy are kept on both.
 */
public class CobolLineBreakpoint extends LineBreakpoint implements ICobolLineBreakpoint {

	public static final String MARKER_TYPE = "com.welbenex.ecd.debug.commonCobolLineBreakpointMarker";
	static final String JAVA_BREAKPOINT = "com.welbenex.ecd.debug.javaBreakpoint";
	static final String JAVA_RESOURCE = "com.welbenex.ecd.debug.javaResource";

	/**
	 * The breakpoint manager uses this no-argument constructor to restore a breakpoint from its
	 * marker through setMarker.
	 */
	public CobolLineBreakpoint() {
	}

	public CobolLineBreakpoint(IResource resource, int lineNumber, IJavaLineBreakpoint javaBreakpoint) throws CoreException {
		// Creating the marker, setting its attributes and linking all run in one workspace
		// runnable under the resource's marker rule, so they apply as one workspace change. The
		// breakpoint is registered with the manager only after that, once its marker is complete.
		IWorkspaceRunnable body = monitor -> {
			IMarker marker = resource.createMarker(MARKER_TYPE);
			setMarker(marker);
			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put(IBreakpoint_ID, getModelIdentifier());
			attributes.put(IMarker.LINE_NUMBER, lineNumber);
			attributes.put(ENABLED, Boolean.TRUE);
			attributes.put(IMarker.MESSAGE, "COBOL line breakpoint: " + resource.getName() + " [line: " + lineNumber + "]");
			marker.setAttributes(attributes);
			link(javaBreakpoint);
		};
		run(getMarkerRule(resource), body);
		DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(this);
	}

	/**
	 * This is the key of the marker attribute that the debug platform reads for a breakpoint's
	 * model identifier.
	 */
	private static final String IBreakpoint_ID = "org.eclipse.debug.core.id";

	@Override
	public String getModelIdentifier() {
		return CDIDebugPlugin.getUniqueIdentifier();
	}

	/**
	 * Stores the Java marker's id as an int and its resource's full workspace path;
	 * getJavaLineBreakpoint needs both to find that marker again.
	 */
	private void link(IJavaLineBreakpoint javaBreakpoint) throws CoreException {
		IMarker m = javaBreakpoint.getMarker();
		getMarker().setAttribute(JAVA_BREAKPOINT, (int) m.getId());
		getMarker().setAttribute(JAVA_RESOURCE, m.getResource().getFullPath().toString());
	}

	@Override
	public void setJavaLineBreakpoint(IJavaLineBreakpoint breakpoint) throws CoreException {
		link(breakpoint);
	}

	/** The Java line breakpoint this one is linked to, or null when it is gone. */
	@Override
	public IJavaLineBreakpoint getJavaLineBreakpoint() {
		IMarker marker = getMarker();
		if (marker == null)
			return null;
		// An unlinked marker gives id -1 and no path. A path that no longer resolves, or a marker
		// that was deleted, also gives null.
		int id = marker.getAttribute(JAVA_BREAKPOINT, -1);
		String path = marker.getAttribute(JAVA_RESOURCE, null);
		if (path == null)
			return null;
		IResource res = marker.getResource().getWorkspace().getRoot().findMember(path);
		IMarker javaMarker = res == null ? null : res.getMarker(id);
		if (javaMarker == null || !javaMarker.exists())
			return null;
		return (IJavaLineBreakpoint) DebugPlugin.getDefault().getBreakpointManager().getBreakpoint(javaMarker);
	}

	@Override
	public void setEnabled(boolean enabled) throws CoreException {
		// The COBOL marker is updated first, so its enabled state changes even when the linked
		// Java breakpoint is gone.
		super.setEnabled(enabled);
		IJavaLineBreakpoint jbp = getJavaLineBreakpoint();
		if (jbp != null)
			jbp.setEnabled(enabled);
	}

	@Override
	public int getHitCount() throws CoreException {
		IJavaLineBreakpoint jbp = getJavaLineBreakpoint();
		// Hit count lives only on the Java breakpoint, so it reads 0 without one and setHitCount
		// then does nothing.
		return jbp == null ? 0 : jbp.getHitCount();
	}

	@Override
	public void setHitCount(int count) throws CoreException {
		IJavaLineBreakpoint jbp = getJavaLineBreakpoint();
		if (jbp != null)
			jbp.setHitCount(count);
	}

	@Override
	public int getSuspendPolicy() throws CoreException {
		IJavaLineBreakpoint jbp = getJavaLineBreakpoint();
		// Without a linked Java breakpoint, the policy reads as suspend-thread and
		// setSuspendPolicy does nothing.
		return jbp == null ? IJavaBreakpoint.SUSPEND_THREAD : jbp.getSuspendPolicy();
	}

	@Override
	public void setSuspendPolicy(int policy) throws CoreException {
		IJavaLineBreakpoint jbp = getJavaLineBreakpoint();
		if (jbp != null)
			jbp.setSuspendPolicy(policy);
	}
}
