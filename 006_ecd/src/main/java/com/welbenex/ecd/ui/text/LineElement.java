/*
 * Identifies one matching line by its file and 1-based number. Ordering, equality and hashing
 * ignore the line text, so two elements for the same file and line are equal even when their
 * contents differ.
 */
package com.welbenex.ecd.ui.text;

/** A matching line (1-based number and text, tabs expanded) of the references search result. */
public class LineElement implements Comparable<LineElement> {
	public final int lineNo;
	private final FileElement file;
	private final String contents;

	public LineElement(FileElement file, int lineNo, String contents) {
		this.file = file;
		this.lineNo = lineNo;
		this.contents = contents;
	}

	public FileElement getFileElement() {
		return file;
	}

	public String getLineContents() {
		return contents;
	}

	public int compareTo(LineElement o) {
		int c = file.compareTo(o.file);
		return c != 0 ? c : Integer.compare(lineNo, o.lineNo);
	}

	public boolean equals(Object o) {
		return o instanceof LineElement && compareTo((LineElement) o) == 0;
	}

	public int hashCode() {
		return file.hashCode() * 31 + lineNo;
	}
}
