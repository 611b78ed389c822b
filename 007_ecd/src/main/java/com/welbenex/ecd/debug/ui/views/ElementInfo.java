package com.welbenex.ecd.debug.ui.views;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.debug.core.IJavaValue;

/** An item of the COBOL Monitor view: what it is and its value object in the program. */
public class ElementInfo {
	public boolean isVariable, isCobol, isInit, isEdit, is88, isGroup, isCluster, isIndexed, isOccurs;
	public String name;
	public IJavaValue varData;
	public int occursVal, dim;
	/**
	 * An empty list makes the monitor read the whole value rather than an indexed one.
	 */
	public List<Integer> idxVal = new ArrayList<Integer>();
}
