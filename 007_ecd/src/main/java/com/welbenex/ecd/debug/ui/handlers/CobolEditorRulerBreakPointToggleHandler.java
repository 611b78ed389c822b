/*
 * Toggles the enabled state of the COBOL line breakpoint at the ruler line that was last clicked
 * in the active COBOL editor. Most of the work happens in isEnabled. It captures the active editor
 * and its vertical ruler info, searches the breakpoint manager for a matching breakpoint, stores
 * the result in breakpt and relabels the menu element as enable or disable. execute then flips the
 * breakpoint stored by the last isEnabled call, so the two must run in that order. updateElement
 * supplies the element that gets relabelled.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class CobolEditorRulerBreakPointToggleHandler extends AbstractHandler implements IElementUpdater {
	/**
	 * Set by updateElement; it stays null until the workbench calls that method, which is why
	 * every relabel checks it.
	 */
	private UIElement uiElement;
	/**
	 * These three fields are refreshed on each isEnabled call and read later by execute and
	 * breakpointAtRulerLine.
	 */
	private CobolEditor editorPart;
	private IVerticalRulerInfo vrulerInfo;
	private IBreakpoint breakpt;

	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			// Flips whatever state the breakpoint has now, so one command serves both enable and
			// disable.
			breakpt.setEnabled(!breakpt.isEnabled());
		} catch (CoreException e) {
			// Shows the CoreException status to the user instead of passing it to the command
			// framework.
			ErrorDialog.openError(editorPart.getEditorSite().getShell(),
					LocaleMessages.CobolEditorRulerBreakPointToggleHandler_Toggle_Breakpoints,
					LocaleMessages.CobolEditorRulerBreakPointToggleHandler_Breakpoint_Exceptions, e.getStatus());
		}
		return null;
	}

	public boolean isEnabled() {
		// Resets the label to the enable text before the lookup, so a stale disable label does not
		// remain.
		if (this.uiElement != null)
			this.uiElement.setText(LocaleMessages.CobolEditorRulerBreakPointToggleHandler_Enable_Breakpoint);
		this.editorPart = (CobolEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.getActiveEditor();
		// The ruler info supplies the document line of the last mouse click, which
		// breakpointAtRulerLine compares against.
		this.vrulerInfo = this.editorPart.getAdapter(IVerticalRulerInfo.class);
		this.breakpt = determineBreakpoint();

		if (this.breakpt != null) {
			try {
				if (this.breakpt.isEnabled()) {
					if (this.uiElement != null)
						this.uiElement.setText(LocaleMessages.CobolEditorRulerBreakPointToggleHandler_DisableBreakpoint);
				} else if (this.uiElement != null) {
					this.uiElement.setText(LocaleMessages.CobolEditorRulerBreakPointToggleHandler_Enable_Breakpoint);
				}
				// The handler is enabled whenever a breakpoint is found, whether it is currently
				// on or off; only the label differs.
				return true;
			} catch (CoreException e) {
				CDIDebugUIPlugin.log(e);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Keeps the element so that later isEnabled calls can set its text.
	 */
	public void updateElement(UIElement element, Map parameters) {
		this.uiElement = element;
	}

	/**
	 * Returns the first line breakpoint that is installed at the current editor's
	 * ruler line
	 */
	protected IBreakpoint determineBreakpoint() {

		// Only breakpoints registered under the CDI debug model identifier are searched.
		IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager()
				.getBreakpoints(CDIDebugPlugin.getUniqueIdentifier());

		for (int i = 0; i < breakpoints.length; i++) {
			IBreakpoint breakpoint = breakpoints[i];
			if (breakpoint instanceof ICobolLineBreakpoint) {
				ICobolLineBreakpoint cBreakpoint = (ICobolLineBreakpoint) breakpoint;
				try {
					if (breakpointAtRulerLine(cBreakpoint)) {
						return cBreakpoint;
					}
				} catch (CoreException ce) {
					// A failure on one breakpoint is logged, and the search moves on to the next
					// one.
					CDIDebugUIPlugin.log(ce);
				}
			}
		}
		return null;
	}

	protected boolean breakpointAtRulerLine(ICobolLineBreakpoint cBreakpoint) throws CoreException {
		AbstractMarkerAnnotationModel model = getAnnotationModel(this.editorPart);
		if (model != null) {
			Position position = model.getMarkerPosition(cBreakpoint.getMarker());
			if (position != null) {
				IDocumentProvider provider = this.editorPart.getDocumentProvider();
				IDocument doc = provider.getDocument(this.editorPart.getEditorInput());
				try {
					// Converts the marker's character offset into a zero-based document line, the
					// same numbering the ruler reports.
					int markerLineNumber = doc.getLineOfOffset(position.getOffset());
					int rulerLine = this.vrulerInfo.getLineOfLastMouseButtonActivity();
					if (rulerLine != markerLineNumber)
						return false;
					// When the editor is saved, matching marker and ruler lines are enough.
					if (!this.editorPart.isDirty())
						return true;
					return cBreakpoint.getLineNumber() == markerLineNumber + 1;
				} catch (BadLocationException x) {
					CDIDebugUIPlugin.log(x);
				}
			}
		}
		return false;
	}

	protected AbstractMarkerAnnotationModel getAnnotationModel(CobolEditor editorPart) {
		IDocumentProvider provider = editorPart.getDocumentProvider();
		IAnnotationModel model = provider.getAnnotationModel(editorPart.getEditorInput());
		// Only marker-based models can map a breakpoint marker to a position; for any other model
		// no breakpoint matches.
		if (model instanceof AbstractMarkerAnnotationModel) {
			return (AbstractMarkerAnnotationModel) model;
		}
		return null;
	}

}
