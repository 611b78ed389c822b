package com.welbenex.ecd.ui.text;

import org.eclipse.search.ui.text.Match;

/** One occurrence of the word on a line; start and length are relative to the line's text. */
public class CobolReferenceMatch extends Match {
	public final int start, length;

	public CobolReferenceMatch(LineElement line, int start, int length) {
		// Also kept as final fields, because Match's offset and length can be changed later
		// through its setters.
		super(line, start, length);
		this.start = start;
		this.length = length;
	}
}
