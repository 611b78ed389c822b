/*
 * Decides which characters make up a COBOL word.
 */
package com.welbenex.ecd.internal.ui.text;

import org.eclipse.jface.text.rules.IWordDetector;

/**
 * COBOL word characters: letters, digits, '-' and '_'.
 */
public class CobolWordDetector implements IWordDetector {
    public boolean isWordStart(char c) {
	// A word may start with any word character, so "01" or "-X" are scanned as words.
	return isWordPart(c);
    }
    public boolean isWordPart(char c) {
	return Character.isLetterOrDigit(c) || c == '-' || c == '_';
    }
}
