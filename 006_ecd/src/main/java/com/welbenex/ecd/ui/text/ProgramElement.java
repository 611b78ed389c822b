/*
 * Names one program within a project. It sorts by project and then by program name, and equality
 * is defined by that ordering, so equals always agrees with compareTo.
 */
package com.welbenex.ecd.ui.text;

/** A program node (a COBOL source of a project) of the references search result. */
public class ProgramElement implements Comparable<ProgramElement> {
	private final ProjectElement project;
	private final String program;

	public ProgramElement(ProjectElement project, String program) {
		this.project = project;
		this.program = program;
	}

	public ProjectElement getProject() {
		return project;
	}

	public String getProgram() {
		return program;
	}

	public int compareTo(ProgramElement o) {
		int c = project.compareTo(o.project);
		// Names compare with String.compareTo, so case matters: "B" sorts before "a".
		return c != 0 ? c : program.compareTo(o.program);
	}

	public boolean equals(Object o) {
		return o instanceof ProgramElement && compareTo((ProgramElement) o) == 0;
	}

	public int hashCode() {
		return project.hashCode() * 31 + program.hashCode();
	}
}
