/*
 * Holds the settings of one partition, read from a partition element and created by
 * DisplayPartitionSetObject with a reference back to that set. Sizes and positions are parsed as
 * line-then-column pairs. The character size falls back to the partition set's when the partition
 * gives none.
 */
package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.PropertyElementNode;

public class DisplayPartitionObject extends DisplayObject {
	private DisplayPartitionSetObject displayPartitionSetObject;
	private String name;
	private boolean attrb;
	private int bufszeX;
	private int bufszeY;
	private boolean charszeSet;
	private int charszeX;
	private int charszeY;
	private int mapsfx;
	private int viewposX;
	private int viewposY;
	private int viewszeX;
	private int viewszeY;

	private DisplayPartitionObject(DisplayPartitionSetObject displayPartitionSetObject) {
		this.displayPartitionSetObject = displayPartitionSetObject;
	}

	private boolean initialize(PropertyElementNode partitionNode) {
		this.name = partitionNode.getAttribute("name");
		if (name != null && name.trim().length() == 0)
			this.name = null;
		// attrb is true only for ERROR in any letter case.
		if ("ERROR".equalsIgnoreCase(partitionNode.getAttribute("attrb")))
			attrb = true;
		int[] s;
		s = getSIZE(partitionNode.getAttribute("bufsze"));
		if (s != null) {
			bufszeY = s[0];
			bufszeX = s[1];
		}
		s = getSIZE(partitionNode.getAttribute("charsze"));
		if (s != null) {
			charszeSet = true;
			charszeY = s[0];
			charszeX = s[1];
		}
		String x;
		x = partitionNode.getAttribute("mapsfx");
		// An explicit suffix keeps the low 8 bits of its first character. Otherwise the default
		// depends on buffer width, which is why bufsze is parsed first: 40 columns or fewer gives
		// 'L' (including 0 when bufsze is absent), and 80 gives 'M'.
		if (x != null && x.length() > 0)
			mapsfx = ((int) x.charAt(0)) & 0xFF;
		else if (bufszeX <= 40)
			mapsfx = 'L';
		else
			mapsfx = 'M';
		// viewpos and viewsze stay 0 when absent; only charsze has a presence flag and a fallback.
		s = getSIZE(partitionNode.getAttribute("viewpos"));
		if (s != null) {
			viewposY = s[0];
			viewposX = s[1];
		}
		s = getSIZE(partitionNode.getAttribute("viewsze"));
		if (s != null) {
			viewszeY = s[0];
			viewszeX = s[1];
		}
		return true;
	}

	String getName() {
		return name;
	}

	boolean isAttrbError() {
		return attrb;
	}

	int getBufferSizeX() {
		return bufszeX;
	}

	int getBufferSizeY() {
		return bufszeY;
	}

	/**
	 * Uses the set's value when this partition had no charsze; both axes fall back together
	 * because they share one flag.
	 */
	int getCharSizeX() {
		if (!charszeSet)
			return displayPartitionSetObject.getCharSizeX();
		return charszeX;
	}

	int getCharSizeY() {
		if (!charszeSet)
			return displayPartitionSetObject.getCharSizeY();
		return charszeY;
	}

	int getMapSuffix() {
		return mapsfx;
	}

	int getViewPosX() {
		return viewposX;
	}

	int getViewPosY() {
		return viewposY;
	}

	int getViewSizeX() {
		return viewszeX;
	}

	int getViewSizeY() {
		return viewszeY;
	}
	
	static final DisplayPartitionObject createDisplayPartitionObject(
			final DisplayPartitionSetObject displayPartitionSetObject,
			final PropertyElementNode partitionNode) {
		DisplayPartitionObject displayPartitionObject;
		displayPartitionObject = new DisplayPartitionObject(displayPartitionSetObject);
		if (!displayPartitionObject.initialize(partitionNode))
			return null;
		return displayPartitionObject;
	}

}
