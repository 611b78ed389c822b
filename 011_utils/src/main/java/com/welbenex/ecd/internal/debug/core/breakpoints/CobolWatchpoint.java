/*
 * Represents a data watchpoint as a breakpoint whose settings are int or string attributes of its
 * marker: break type and value, item name and type, program and index values. Getters return
 * defaults when the marker or the attribute is absent. The watchpoint is created non-persisted and
 * registered with the breakpoint manager at once.
 */
package com.welbenex.ecd.internal.debug.core.breakpoints;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.Breakpoint;

import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;

/**
 * A data watchpoint on a COBOL data item, shown in the Breakpoints view. Break type 0 stops on a
 * write, 1 on a change, 2 when the item takes the break value. Its settings are marker attributes.
 */
public class CobolWatchpoint extends Breakpoint {

	public static final String MARKER_TYPE = "com.welbenex.ecd.debug.cobolWatchpointMarker";

	public CobolWatchpoint() {
	}

	/**
	 * A CoreException while creating the marker or registering is logged, not thrown. The object
	 * can then end up unregistered or without a marker, in which case the getters return their
	 * defaults.
	 */
	public CobolWatchpoint(IResource resource) {
		try {
			IMarker marker = resource.createMarker(MARKER_TYPE);
			setMarker(marker);
			marker.setAttribute(IMarker.MESSAGE, "COBOL data watchpoint");
			marker.setAttribute(ENABLED, true);
			marker.setAttribute(ID, getModelIdentifier());
			// Because it is not persisted, the watchpoint is not saved with the workspace's
			// breakpoints and does not come back in a new session.
			setPersisted(false);
			DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(this);
		} catch (CoreException e) {
			CDIDebugPlugin.getDefault().getLog().log(e.getStatus());
		}
	}

	@Override
	public String getModelIdentifier() {
		return CDIDebugPlugin.getUniqueIdentifier();
	}

	private String get(String key, String def) {
		IMarker m = getMarker();
		return m == null ? def : m.getAttribute(key, def);
	}

	private void set(String key, Object value) {
		try {
			getMarker().setAttribute(key, value);
		} catch (CoreException e) {
			CDIDebugPlugin.getDefault().getLog().log(e.getStatus());
		}
	}

	public int getBreakType() {
		IMarker m = getMarker();
		// With no marker or no attribute, the break type reads 0, which stops on a write.
		return m == null ? 0 : m.getAttribute("breakType", 0);
	}

	public void setBreakType(int type) {
		set("breakType", type);
	}

	public String getBreakValue() {
		return get("breakValue", "");
	}

	public void setBreakValue(String value) {
		set("breakValue", value);
	}

	public String getVarType() {
		return get("varType", "");
	}

	public void setVarType(String type) {
		set("varType", type);
	}

	public String getVariableName() {
		return get("variableName", "");
	}

	/**
	 * This also rewrites the marker message, so the Breakpoints view label shows the item's name.
	 */
	public void setVariableName(String name) {
		set("variableName", name);
		set(IMarker.MESSAGE, "COBOL data watchpoint: " + name);
	}

	public String getProgramName() {
		return get("programName", "");
	}

	public void setProgramName(String name) {
		set("programName", name);
	}

	public String getIndexVals() {
		return get("indexVals", "");
	}

	public void setIndexVals(String vals) {
		set("indexVals", vals);
	}
}
