package com.welbenex.ecd.internal.debug.ui.actions;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * Finds where a Java line breakpoint can go: the first line from the given one on that holds a
 * statement (not blank, not only a comment or braces).
 */
public class BreakpointLocationVerifier {

	/** line is 0-based; the result is 1-based, or 0 when no line from there on holds code. */
	public static int getValidBreakpointLocation(IDocument document, int line) {
		boolean inComment = false;
		try {
			for (int l = Math.max(line, 0); l < document.getNumberOfLines(); l++) {
				IRegion r = document.getLineInformation(l);
				String text = document.get(r.getOffset(), r.getLength()).trim();
				if (inComment) {
					if (!text.contains("*/"))
						continue;
					text = text.substring(text.indexOf("*/") + 2).trim();
					inComment = false;
				}
				// Skipping starts only for a comment that opens at the line start and stays open.
				if (text.startsWith("/*") && !text.contains("*/")) {
					inComment = true;
					continue;
				}
				text = text.replaceAll("/\\*.*?\\*/", "").replaceAll("//.*", "").replaceAll("[{}\\s]", "");
				// Annotation lines are not statements, so the search goes on past them.
				if (!text.isEmpty() && !text.startsWith("@"))
					return l + 1;
			}
		} catch (BadLocationException e) {
			return 0;
		}
		return 0;
	}
}
