/*
 * Treats exactly the characters accepted by Character.isWhitespace, such as spaces, tabs and line
 * breaks, as whitespace.
 */
package com.welbenex.ecd.internal.ui.text;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

public class CobolWhitespaceDetector implements IWhitespaceDetector {
    /** {@inheritDoc}
     * @see org.eclipse.jface.text.rules.IWhitespaceDetector#isWhitespace(char)
     */
    public boolean isWhitespace(char c) {
	return Character.isWhitespace(c);
    }
}
