package com.welbenex.ecd.ui.contentassist;

import java.util.ArrayList;
import java.util.List;

/**
 * A data item of the program for the variable picker: its label ("NAME" then its level and
 * clauses) and the items under it. The root's label is "[program]".
 */
public class CobolVariableElement {

	private final CobolVariableElement parent;
	private final String label;
	private final int level;
	private final List<CobolVariableElement> children = new ArrayList<CobolVariableElement>();

	public CobolVariableElement(CobolVariableElement parent, String label, int level) {
		this.parent = parent;
		this.label = label;
		this.level = level;
		if (parent != null)
			parent.children.add(this);
	}

	public Object[] getChildren() {
		return children.toArray();
	}

	public Object getParent() {
		return parent;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public int getLevel() {
		return level;
	}

	@Override
	public String toString() {
		return label;
	}
}
