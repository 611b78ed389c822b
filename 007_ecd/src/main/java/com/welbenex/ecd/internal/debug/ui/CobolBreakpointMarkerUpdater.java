/*
 * Keeps the line number of a COBOL line breakpoint marker in step with document edits. The editor
 * passes the marker's tracked position, and the stored LINE_NUMBER is rewritten whenever that
 * position has moved to another line.
 */
package com.welbenex.ecd.internal.debug.ui;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.ui.texteditor.IMarkerUpdater;
import org.eclipse.ui.texteditor.MarkerUtilities;

public class CobolBreakpointMarkerUpdater implements IMarkerUpdater {

	private static final String[] ATTRIBUTES= new String[] { 
			IMarker.CHAR_START, IMarker.CHAR_END, IMarker.LINE_NUMBER };

	@Override
	public String[] getAttribute() {
		return ATTRIBUTES;
	}

	@Override
	public String getMarkerType() {
		return "com.welbenex.ecd.debug.commonCobolLineBreakpointMarker"; //$NON-NLS-1$

	}

	@Override
	public boolean updateMarker(IMarker marker, IDocument document, Position position) {
		// With no tracked position the marker is kept unchanged. A deleted position returns false,
		// which tells the editor to remove the marker.
		if (position == null)
			return true;
		if (position.isDeleted())
			return false;
		
		int startPosition = MarkerUtilities.getLineNumber(marker);
		if (startPosition != -1) {
			try {
				int offset = position.getOffset();
				int originalLine= startPosition;
				// getLineOfOffset is zero-based while marker line numbers are one-based, so one is
				// added before comparing.
				int line = document.getLineOfOffset(offset) +1;
				if (line != originalLine) {
					MarkerUtilities.setLineNumber(marker, line);
				}
			} 
			catch (BadLocationException e) {
			}
		}
		return true;
	}
}
