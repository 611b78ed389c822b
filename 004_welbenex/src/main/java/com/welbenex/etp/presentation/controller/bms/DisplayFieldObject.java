package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.PropertyElementNode;

import java.util.List;

/**
 * A field of a map (DFHMDF): its name (none for a constant), position, length, attributes and
 * initial value. POS is "(line,column)" or an offset in the map; ATTRB takes ASKIP, PROT, UNPROT,
 * NUM, BRT, NORM, DRK, IC and FSET (default ASKIP,NORM).
 */
public class DisplayFieldObject extends DisplayObject {
	/**
	 * A blank name is kept as null, so a field named only with spaces counts as a constant.
	 */
	private String name;
	private int line;
	private int column;
	private int length;
	private List<String> attrb;
	private String initial;
	private int color;
	private int hilight;

	private DisplayFieldObject() {
	}

	private boolean initialize(DisplayMapSetObject displayMapSetObject, DisplayMapObject displayMapObject,
			PropertyElementNode fieldNode) {
		name = fieldNode.getAttribute("name");
		// Trimmed only for this test; a non-blank name keeps its surrounding spaces.
		if (name != null && name.trim().length() == 0)
			name = null;
		int[] pos = getSIZE(fieldNode.getAttribute("pos"));
		// A map without columns is taken as 80 wide; the width only matters for an offset POS.
		int columns = displayMapObject.getMapColumns() > 0 ? displayMapObject.getMapColumns() : 80;
		if (pos != null && pos.length == 2) {
			line = pos[0];
			column = pos[1];
		} else if (pos != null) {
			line = pos[0] / columns + 1;
			column = pos[0] % columns + 1;
		}
		String x = fieldNode.getAttribute("length");
		// An absent LENGTH gives 0; a value that is not a number throws NumberFormatException.
		length = x == null ? 0 : Integer.parseInt(x.trim());
		// Keywords are upper case, so "unprot" matches UNPROT. An absent ATTRB gives an empty
		// list, so every is* test below is false.
		attrb = keywords(fieldNode.getAttribute("attrb"));
		initial = fieldNode.getAttribute("initial");
		x = fieldNode.getAttribute("color");
		// An absent COLOR or HILIGHT takes the map's value.
		color = x == null ? displayMapObject.getColor() : getCOLOR(x);
		x = fieldNode.getAttribute("hilight");
		hilight = x == null ? displayMapObject.getHighlight() : getHILIGHT(x);
		return true;
	}

	public String getName() {
		return name;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	public int getLength() {
		return length;
	}

	/** Initial value, or null. */
	public String getInitial() {
		return initial;
	}

	public int getColor() {
		return color;
	}

	public int getHighlight() {
		return hilight;
	}

	/** Input is allowed: UNPROT given. */
	public boolean isUnprotected() {
		return attrb.contains("UNPROT");
	}

	public boolean isNumeric() {
		return attrb.contains("NUM");
	}

	public boolean isBright() {
		return attrb.contains("BRT");
	}

	public boolean isDark() {
		return attrb.contains("DRK");
	}

	/** IC: the cursor is put in this field. */
	public boolean isInsertCursor() {
		return attrb.contains("IC");
	}

	public boolean isFset() {
		return attrb.contains("FSET");
	}

	public static final DisplayFieldObject createDisplayFieldObject(DisplayMapSetObject displayMapSetObject,
			DisplayMapObject displayMapObject, PropertyElementNode fieldNode) {
		DisplayFieldObject displayFieldObject = new DisplayFieldObject();
		if (!displayFieldObject.initialize(displayMapSetObject, displayMapObject, fieldNode))
			return null;
		return displayFieldObject;
	}
}
