/*
 * A project node that is compared, tested for equality and hashed by its name alone, so elements
 * built from the same name act as one key in maps and sorted sets.
 */
package com.welbenex.ecd.ui.text;

/** A project node of the references search result. */
public class ProjectElement implements Comparable<ProjectElement> {
	private final String project;

	public ProjectElement(String project) {
		this.project = project;
	}

	public String getProject() {
		return project;
	}

	public int compareTo(ProjectElement o) {
		return project.compareTo(o.project);
	}

	public boolean equals(Object o) {
		return o instanceof ProjectElement && project.equals(((ProjectElement) o).project);
	}

	public int hashCode() {
		return project.hashCode();
	}
}
