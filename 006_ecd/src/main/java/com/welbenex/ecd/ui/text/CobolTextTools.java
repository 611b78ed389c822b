package com.welbenex.ecd.ui.text;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.graphics.RGB;

/**
 * Text tools of the COBOL editor: the document partitioner, which splits a fixed-format source into
 * the sequence and identification areas, comments, strings and code, and the keyword classes kept in
 * the preference store.
 */
public class CobolTextTools {

	public static final String COBOL_IGNORE_AREA = "__cobol_ignore_area"; //$NON-NLS-1$
	public static final String COBOL_SINGLE_LINE_COMMENT = "__cobol_single_line_comment"; //$NON-NLS-1$
	public static final String COBOL_MULTI_LINE_COMMENT = "__cobol_multi_line_comment"; //$NON-NLS-1$
	public static final String COBOL_STRING = "__cobol_string"; //$NON-NLS-1$
	/**
	 * getConfiguredContentTypes copies this array after the default content type.
	 */
	public static final String[] LEGAL_CONTENT_TYPES = { COBOL_IGNORE_AREA, COBOL_SINGLE_LINE_COMMENT,
			COBOL_MULTI_LINE_COMMENT, COBOL_STRING };

	private static final String EDITOR = "CobolEditorPreferencePage."; //$NON-NLS-1$
	private static final String RESERVED_CLASS = EDITOR + "kw_reserved"; //$NON-NLS-1$

	public IDocumentPartitioner createDocumentPartitioner() {
		return new FastPartitioner(new PartitionScanner(), LEGAL_CONTENT_TYPES);
	}

	/** The words of keyword class classPage: its preference value, split at blanks and commas. */
	public String[] getKeywordsFromPreferenceStore(IPreferenceStore store, String classPage) {
		// An unset key reads as "", so an empty or blank class yields null rather than an empty
		// array.
		String words = store.getString(classPage).trim();
		// For example, "ADD, MOVE  PERFORM" yields [ADD, MOVE, PERFORM].
		return words.isEmpty() ? null : words.split("[\\s,]+"); //$NON-NLS-1$
	}

	/** One keyword class, the reserved words of standard COBOL, enabled. */
	public static void initDefaults(IPreferenceStore store) {
		store.setDefault(EDITOR + "num_keyword_classes", 1); //$NON-NLS-1$
		store.setDefault(EDITOR + "keyword_class_0", RESERVED_CLASS); //$NON-NLS-1$
		store.setDefault(RESERVED_CLASS + "_enabled", true); //$NON-NLS-1$
		PreferenceConverter.setDefault(store, RESERVED_CLASS + "_rgb", new RGB(127, 0, 85)); //$NON-NLS-1$
		StringBuilder words = new StringBuilder();
		for (String w : ICobolReservedWords.CobolStandardWords)
			words.append(w).append(' ');
		for (String w : ICobolReservedWords.IBMWords)
			words.append(w).append(' ');
		// trim drops the blank appended after the last word.
		store.setDefault(RESERVED_CLASS, words.toString().trim());
	}

	/**
	 * Partitions by the fixed-format columns: 1-6 and 73 on are the ignore area, '*' or '/' in column 7
	 * make the line a comment, as does "*>" in areas A and B; quotes make strings to the closing quote on
	 * the line; slash-star comments run to star-slash across lines.
	 */
	static class PartitionScanner implements IPartitionTokenScanner {
		/**
		 * These are 0-based columns: 6 is column 7, the indicator, and 72 is column 73, the first
		 * one past area B.
		 */
		static final int INDICATOR = 6, AREA_B_END = 72;
		private final IToken ignore = new Token(COBOL_IGNORE_AREA);
		private final IToken slComment = new Token(COBOL_SINGLE_LINE_COMMENT);
		private final IToken mlComment = new Token(COBOL_MULTI_LINE_COMMENT);
		private final IToken string = new Token(COBOL_STRING);
		private final IToken code = new Token(null);
		private IDocument doc;
		private int pos, end, tokenOffset, tokenLength;

		public void setRange(IDocument document, int offset, int length) {
			doc = document;
			pos = offset;
			end = offset + length;
		}

		public void setPartialRange(IDocument document, int offset, int length, String contentType, int partitionOffset) {
			// Scanning resumes at the start of the enclosing partition so that a string or comment
			// is rescanned from its opening, while the end stays fixed. Offset 100, length 10 and
			// partition 80 give start 80, length 30.
			int start = (contentType != null && partitionOffset > -1) ? partitionOffset : offset;
			setRange(document, start, length + offset - start);
		}

		public IToken nextToken() {
			if (pos >= end)
				return Token.EOF;
			tokenOffset = pos;
			try {
				IRegion line = doc.getLineInformationOfOffset(pos);
				int col = pos - line.getOffset();
				int lineEnd = line.getOffset() + line.getLength();
				// Tokens in areas A and B stop at column 72 or at the line end, whichever comes
				// first.
				int codeEnd = Math.min(lineEnd, line.getOffset() + AREA_B_END);
				// The whole line delimiter becomes a single code token.
				if (pos >= lineEnd) // the line delimiter
					return token(code, lineEnd + delimiterLength(line) - pos);
				// A line shorter than six columns makes its ignore token stop at the line end.
				if (col < INDICATOR)
					return token(ignore, Math.min(lineEnd, line.getOffset() + INDICATOR) - pos);
				// The rest of the line from column 73 on is ignore area, even inside a string or
				// comment.
				if (col >= AREA_B_END)
					return token(ignore, lineEnd - pos);
				char c = doc.getChar(pos);
				// '*' or '/' in the indicator makes the line a comment up to column 72, and
				// columns 73 on stay ignore area. Any other indicator is a one-character code
				// token.
				if (col == INDICATOR)
					return (c == '*' || c == '/') ? token(slComment, codeEnd - pos) : token(code, 1);
				// Past codeEnd this is 0, so "*>" split across column 72 is not a comment.
				char n = pos + 1 < codeEnd ? doc.getChar(pos + 1) : 0;
				if (c == '*' && n == '>')
					return token(slComment, codeEnd - pos);
				// A string ends at the same quote character. An unclosed string stops at codeEnd
				// and never continues on the next line.
				if (c == '"' || c == '\'') {
					int i = pos + 1;
					while (i < codeEnd && doc.getChar(i) != c)
						i++;
					return token(string, Math.min(i + 1, codeEnd) - pos);
				}
				if (c == '/' && n == '*') {
					int close = doc.search(pos + 2, "*/", true, true, false); //$NON-NLS-1$
					return token(mlComment, (close < 0 ? doc.getLength() : close + 2) - pos);
				}
				// Plain code stops before any quote, '*' or '/' so the next call can test for a
				// comment or string start. Because the scan starts at pos + 1, a lone '*' still
				// advances.
				int i = pos + 1;
				while (i < codeEnd && "\"'*/".indexOf(doc.getChar(i)) < 0)
					i++;
				return token(code, i - pos);
			} catch (BadLocationException e) {
				// On a bad location the rest of the range becomes one code token.
				return token(code, end - pos);
			}
		}

		private int delimiterLength(IRegion line) throws BadLocationException {
			String d = doc.getLineDelimiter(doc.getLineOfOffset(line.getOffset()));
			// The last line has no delimiter; 1 is used, and token() caps the length at the
			// document end.
			return d == null ? 1 : d.length();
		}

		private IToken token(IToken t, int length) {
			// The length is at least 1, so the scanner always advances, and never runs past the
			// document end. Offset 98, length 5 and a 100-character document give 2.
			tokenLength = Math.max(1, Math.min(length, doc.getLength() - tokenOffset));
			pos = tokenOffset + tokenLength;
			return t;
		}

		public int getTokenOffset() {
			return tokenOffset;
		}

		public int getTokenLength() {
			return tokenLength;
		}
	}
}
