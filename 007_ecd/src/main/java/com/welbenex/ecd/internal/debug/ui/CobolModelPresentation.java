/*
 * Supplies the debug UI with labels, value details and editor inputs for COBOL threads, frames,
 * targets, breakpoints and variables. getText returns null for anything it does not know and on
 * any exception. Every editor input opens in the one COBOL editor.
 */
package com.welbenex.ecd.internal.debug.ui;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;

import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;

/** Labels of the COBOL debug elements and breakpoints; COBOL sources open in the COBOL editor. */
public class CobolModelPresentation extends LabelProvider implements IDebugModelPresentation {

	static final String EDITOR_ID = "com.welbenex.ecd.ui.coboleditor";

	@Override
	public void setAttribute(String attribute, Object value) {
	}

	@Override
	public String getText(Object element) {
		try {
			if (element instanceof CDIThread) {
				CDIThread t = (CDIThread) element;
				// Suspended is checked before Terminated, so a thread shows for example as "Thread
				// [main] (Suspended)".
				return "Thread [" + t.getName() + "] (" + (t.isSuspended() ? "Suspended" : t.isTerminated() ? "Terminated" : "Running") + ")";
			}
			if (element instanceof CDIStackFrame || element instanceof CDIDebugTarget)
				return element instanceof CDIStackFrame ? ((CDIStackFrame) element).getName() : ((CDIDebugTarget) element).getName();
			if (element instanceof ICobolLineBreakpoint) {
				ICobolLineBreakpoint bp = (ICobolLineBreakpoint) element;
				// Shown as the resource name and line, such as "PAYROLL.cbl [line: 42]".
				return bp.getMarker().getResource().getName() + " [line: " + bp.getLineNumber() + "]";
			}
			if (element instanceof IDebugElement && element instanceof org.eclipse.debug.core.model.IVariable)
				return ((org.eclipse.debug.core.model.IVariable) element).getName();
		} catch (Exception e) {
			// Any failure while reading names or markers gives null, the same result as an element
			// this method does not handle.
			return null;
		}
		return null;
	}

	@Override
	public Image getImage(Object element) {
		return null;
	}

	@Override
	public void computeDetail(IValue value, IValueDetailListener listener) {
		String detail;
		try {
			detail = value.getValueString();
		} catch (DebugException e) {
			// On failure the exception's message becomes the detail, so the listener is called
			// exactly once either way.
			detail = e.getMessage();
		}
		listener.detailComputed(value, detail);
	}

	@Override
	public IEditorInput getEditorInput(Object element) {
		if (element instanceof IFile)
			return new FileEditorInput((IFile) element);
		// Only a breakpoint whose marker sits on a workspace file gets an input.
		if (element instanceof ICobolLineBreakpoint && ((ICobolLineBreakpoint) element).getMarker().getResource() instanceof IFile)
			return new FileEditorInput((IFile) ((ICobolLineBreakpoint) element).getMarker().getResource());
		if (element instanceof LocalFileStorage)
			return new FileStoreEditorInput(EFS.getLocalFileSystem().fromLocalFile(((LocalFileStorage) element).getFile()));
		return null;
	}

	@Override
	public String getEditorId(IEditorInput input, Object element) {
		// The input and element are ignored: every source opens in the COBOL editor.
		return EDITOR_ID;
	}
}
