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
		// Constructing with a parent is what attaches a child; there is no other way to add one.
		if (parent != null)
			parent.children.add(this);
	}

	/**
	 * A new array on each call, so callers cannot change the tree through it.
	 */
	public CobolVariableElement[] getChildren() {
		return children.toArray(new CobolVariableElement[0]);
	}

	/** The label: the name, then its level and clauses. */
	public String getName() {
		return label;
	}

	/** The PICTURE string, with the USAGE after it, or the USAGE alone ("" for neither). */
	public String getPicString() {
		// Example: "WS-AMT 05 PIC S9(5)V99 COMP-3" gives "S9(5)V99 COMP-3"; only the first match
		// of each is used.
		java.util.regex.Matcher pic = java.util.regex.Pattern.compile("(?i)\\bPIC(?:TURE)?\\s+(?:IS\\s+)?(\\S+)").matcher(label);
		java.util.regex.Matcher usage = java.util.regex.Pattern.compile("(?i)\\b(COMP(?:UTATIONAL)?(?:-\\d)?|BINARY|PACKED-DECIMAL|POINTER|INDEX|DISPLAY)\\b").matcher(label);
		String p = pic.find() ? pic.group(1).replaceFirst("\\.$", "") : "";
		String u = usage.find() ? usage.group(1).toUpperCase() : "";
		return (p + " " + u).trim();
	}

	public boolean isFiller() {
		// FILLER matches in any case; the name is the label's first word.
		return label.split(" ", 2)[0].equalsIgnoreCase("FILLER");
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
