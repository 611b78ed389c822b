/*
 * Checks how the COBOL editor splits a fixed-format source into partitions by column, finds COBOL
 * words, counts columns in its scanner and colours text in a viewer. Positions in the shared
 * SOURCE come from EditorTestSupport.at by line and column; only the viewer test needs a display
 * and is skipped without one.
 */
package com.welbenex.ecd.ui.text;

import static com.welbenex.ecd.ui.text.EditorTestSupport.at;
import static com.welbenex.ecd.ui.text.EditorTestSupport.document;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.welbenex.ecd.internal.ui.coboleditor.CobolSourceViewer;
import com.welbenex.ecd.internal.ui.text.cobol.CobolRuleBasedScanner;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.source.VerticalRuler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** Partitioning and colouring of a fixed-format source, and the word finder. */
public class CobolTextTest {

	@Test
	void partitionsFollowTheColumnAreas() throws Exception {
		IDocument d = document(EditorTestSupport.SOURCE);
		// Column 0 and column 74 of the same line both fall in the ignore partition, while column
		// 7 is ordinary code.
		assertEquals("__cobol_ignore_area", d.getContentType(at(d, 1, 0)));
		assertEquals("__cobol_ignore_area", d.getContentType(at(d, 1, 74)));
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, d.getContentType(at(d, 1, 7)));
		// A comment line forms one comment partition from column 6 to at least column 29.
		assertEquals("__cobol_single_line_comment", d.getContentType(at(d, 3, 6)));
		assertEquals("__cobol_single_line_comment", d.getContentType(at(d, 3, 29)));
		assertEquals("__cobol_string", d.getContentType(at(d, 6, 58)));
		assertEquals("__cobol_string", d.getContentType(at(d, 9, 20)));
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, d.getContentType(at(d, 9, 27)));
		assertEquals("__cobol_single_line_comment", d.getContentType(at(d, 9, 39)));
		// an edit that opens a string re-partitions the rest of the line only
		d.replace(at(d, 10, 11), 0, "'");
		assertEquals("__cobol_string", d.getContentType(at(d, 10, 14)));
		// Column 2 of the edited line, before the inserted quote, stays in the ignore area.
		assertEquals("__cobol_ignore_area", d.getContentType(at(d, 10, 2)));
	}

	@Test
	void wordFinderTakesHyphensAndATrailingPeriod() throws Exception {
		IDocument d = document(EditorTestSupport.SOURCE);
		// The word keeps its hyphen and the trailing period.
		IRegion r = CobolWordFinder.findCobolWord(d, at(d, 8, 10));
		assertEquals("MAIN-PARA.", d.get(r.getOffset(), r.getLength()));
		r = CobolWordFinder.findWord(d, at(d, 9, 30), false);
		assertEquals("WS-NAME", d.get(r.getOffset(), r.getLength()));
		r = CobolWordFinder.findNextCobolWord(d, at(d, 9, 18));
		assertEquals("HELLO", d.get(r.getOffset(), r.getLength()));
		// A position with no word gives an empty region, and an offset past the end of the
		// document gives null.
		assertEquals(0, CobolWordFinder.findCobolWord(d, at(d, 9, 8)).getLength());
		assertNull(CobolWordFinder.findCobolWord(d, d.getLength() + 5));
	}

	@Test
	void scannerWithoutRealColumnsCountsTheColumnFromTheLineStart() {
		// Offsets run A0 B1 newline 2 tab 3 C4 D5, so offset 5 is two characters past the second
		// line's start at 3, with the tab counted as one column.
		IDocument d = new Document("AB\n\tCD");
		CobolRuleBasedScanner scanner = new CobolRuleBasedScanner();
		scanner.setRange(d, 0, d.getLength());
		scanner.setOffset(5);
		assertEquals(2, scanner.getRealColumn());
	}

	@Test
	void viewerColoursKeywordsCommentsStringsAndSequenceArea() throws Exception {
		// Skipped rather than failed when no X display is set.
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		EditorTestSupport.plugin();
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			CobolSourceViewer viewer = new CobolSourceViewer(shell, new VerticalRuler(10), null, false, SWT.NONE);
			viewer.configure(new CobolSourceViewerConfiguration(EditorTestSupport.plugin().getCobolTextTools(), null));
			IDocument d = document(EditorTestSupport.SOURCE);
			viewer.setDocument(d);
			StyledText text = viewer.getTextWidget();
			// Each expected foreground is checked at one position; fg returns null for an unstyled
			// offset, which fails these checks.
			assertEquals(new RGB(127, 0, 85), fg(text, at(d, 9, 12)), "DISPLAY");
			assertEquals(new RGB(0, 0, 0), fg(text, at(d, 9, 29)), "WS-NAME");
			assertEquals(new RGB(63, 127, 95), fg(text, at(d, 3, 12)), "comment line");
			assertEquals(new RGB(42, 0, 255), fg(text, at(d, 6, 58)), "string");
			assertEquals(new RGB(127, 0, 85), fg(text, at(d, 6, 52)), "VALUE after runs of spaces");
			assertEquals(new RGB(128, 128, 128), fg(text, at(d, 2, 2)), "sequence area");
		} finally {
			// Disposing the shell also disposes the viewer and its widget.
			shell.dispose();
		}
	}

	private static RGB fg(StyledText text, int offset) {
		StyleRange range = text.getStyleRangeAtOffset(offset);
		return range == null || range.foreground == null ? null : range.foreground.getRGB();
	}
}
