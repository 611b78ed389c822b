package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.text.CobolWordDetector;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

/**
 * Finds the COBOL word (letters, digits, '-' and '_') around or after an offset.
 */
public class CobolWordFinder {

	private static final CobolWordDetector DETECTOR = new CobolWordDetector();

	/** The word at offset, with a trailing '.' when one follows it; null on a bad offset. */
	public static IRegion findCobolWord(IDocument document, int offset) {
		return findWord(document, offset, true);
	}

	/** The word at offset (an empty region between words), the trailing '.' included when withPeriod. */
	public static IRegion findWord(IDocument document, int offset, boolean withPeriod) {
		try {
			int length = document.getLength();
			int start = offset;
			// The word is found by scanning back to its start and forward to its end. An offset
			// between two non-word characters gives an empty region.
			while (start > 0 && DETECTOR.isWordPart(document.getChar(start - 1)))
				start--;
			int end = offset;
			while (end < length && DETECTOR.isWordPart(document.getChar(end)))
				end++;
			// A period is taken only after a non-empty word, so an offset inside "PARA-1." gives a
			// 7-character region.
			if (withPeriod && end > start && end < length && document.getChar(end) == '.')
				end++;
			return new Region(start, end - start);
		} catch (BadLocationException e) {
			return null;
		}
	}

	/** The first word that starts at or after offset, or an empty region at the document end. */
	public static IRegion findNextCobolWord(IDocument document, int offset) {
		try {
			int length = document.getLength();
			int start = offset;
			// Non-word characters are skipped. When only those remain, the result is an empty
			// region at the document length.
			while (start < length && !DETECTOR.isWordPart(document.getChar(start)))
				start++;
			int end = start;
			while (end < length && DETECTOR.isWordPart(document.getChar(end)))
				end++;
			// A negative offset makes getChar throw, and null is returned.
			return new Region(start, end - start);
		} catch (BadLocationException e) {
			return null;
		}
	}
}
