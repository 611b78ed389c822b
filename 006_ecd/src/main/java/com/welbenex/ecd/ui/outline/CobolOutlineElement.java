package com.welbenex.ecd.ui.outline;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the program outline read from the compiler's .omap file: its type code (ROOT, ID, PD,
 * PARA, CP, ...), name, 1-based source line and, for a copy element, the copybook path.
 */
public class CobolOutlineElement {

	/**
	 * Package-visible. Children keep the order they were added in.
	 */
	List<CobolOutlineElement> children = new ArrayList<CobolOutlineElement>();
	private CobolOutlineElement parent;
	private String name;
	private final int line;
	private final String type;
	private final String extraInfo;

	public CobolOutlineElement(CobolOutlineElement parent, String name, int line, String type) {
		this(parent, name, line, type, null);
	}

	public CobolOutlineElement(CobolOutlineElement parent, String name, int line, String type, String extraInfo) {
		this.parent = parent;
		this.name = name;
		this.line = line;
		// The literal for ROOT, so that identity tests against "ROOT" hold.
		this.type = "ROOT".equals(type) ? "ROOT" : type; //$NON-NLS-1$ //$NON-NLS-2$
		this.extraInfo = extraInfo;
	}

	public String getType() { return type; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getLine() { return line; }
	public CobolOutlineElement getParent() { return parent; }
	public void setParent(CobolOutlineElement parent) { this.parent = parent; }
	public String getExtraInfo() { return extraInfo; }

	/**
	 * Does not set the child's parent. The child's constructor or setParent does that.
	 */
	public void addChild(CobolOutlineElement child) {
		children.add(child);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public Object[] getChildren() {
		// A new array on every call, so changing it leaves the node's children as they are.
		return children.toArray();
	}
}
