package com.welbenex.ecd.ui.text;

/** A file node (the source or a copybook it includes) of the references search result. */
public class FileElement implements Comparable<FileElement> {
	private final ProgramElement program;
	private final String filePath;

	public FileElement(ProgramElement program, String filePath) {
		this.program = program;
		this.filePath = filePath;
	}

	public ProgramElement getProgram() {
		return program;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Ordering is by program, then path. equals follows compareTo and hashCode uses the same
	 * fields, so hash sets and sorted sets agree.
	 */
	public int compareTo(FileElement o) {
		int c = program.compareTo(o.program);
		return c != 0 ? c : filePath.compareTo(o.filePath);
	}

	public boolean equals(Object o) {
		return o instanceof FileElement && compareTo((FileElement) o) == 0;
	}

	public int hashCode() {
		return program.hashCode() * 31 + filePath.hashCode();
	}
}
