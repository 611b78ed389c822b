/*
 * Builds a partition set from a PartitionSetInfo. It reads the set-level sizes and suffix, then
 * creates one DisplayPartitionObject per child of the partitions element, in document order. Each
 * partition receives this set so it can take the set's character size when it has none of its own.
 * getPartitions hands out a fresh array built from the list.
 */
package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;

import java.util.ArrayList;
import java.util.List;

public class DisplayPartitionSetObject extends DisplayObject {
	private PartitionSetInfo partitionSetInfo;
	private String name;
	private int altscrnX;
	private int altscrnY;
	private int suffix;
	private int charszeX;
	private int charszeY;
	/**
	 * Created in the constructor, so addPartition can run during initialize.
	 */
	private List<DisplayPartitionObject> displayPartitionObjects;

	private DisplayPartitionSetObject() {
		displayPartitionObjects = new ArrayList<DisplayPartitionObject>();
	}

	private boolean initialize(PartitionSetInfo partitionSetInfo) {
		this.partitionSetInfo = partitionSetInfo;
		// Links the PartitionSetInfo back to this object before parsing.
		partitionSetInfo.setControllerSpecificObject(this);

		PropertyElementNode documentNode = partitionSetInfo.getDocumentElement();
		this.name = documentNode.getAttribute("name");
		if (name != null && name.trim().length() == 0)
			this.name = null;
		int[] s;
		// Each size pair is lines first: s[0] goes to the Y field and s[1] to X. Absent sizes
		// leave both at 0.
		s = getSIZE(documentNode.getAttribute("altscrn"));
		if (s != null) {
			altscrnY = s[0];
			altscrnX = s[1];
		}
		s = getSIZE(documentNode.getAttribute("charsze"));
		if (s != null) {
			charszeY = s[0];
			charszeX = s[1];
		}
		String x;
		x = documentNode.getAttribute("suffix");
		// Low 8 bits of the first character; for example, "M" stores 77. The value stays 0 when
		// the attribute is absent or empty.
		if (x != null && x.length() > 0)
			suffix = ((int) x.charAt(0)) & 0xFF;
		PropertyNodeList partitionNodeList;
		int partitionCnt;
		// Only the first partitions element is read, and each child must be a PropertyElementNode
		// for the cast below.
		partitionNodeList = documentNode.getElementByTagName("partitions").getChildNodes();
		partitionCnt = partitionNodeList.getLength();
		for (int i = 0; i < partitionCnt; i++) {
			PropertyElementNode partitionNode = (PropertyElementNode) partitionNodeList
					.item(i);
			addPartition(DisplayPartitionObject.createDisplayPartitionObject(this, partitionNode));
		}
		return true;
	}

	private void addPartition(DisplayPartitionObject displayPartitionObject) {
		displayPartitionObjects.add(displayPartitionObject);
	}

	PartitionSetInfo getPartitionSetInfo() {
		return partitionSetInfo;
	}

	String getName() {
		return name;
	}

	int getAltScreenX() {
		return altscrnX;
	}

	int getAltScreenY() {
		return altscrnY;
	}

	int getCharSizeX() {
		return charszeX;
	}

	int getCharSizeY() {
		return charszeY;
	}

	int getSuffix() {
		return suffix;
	}

	/**
	 * Returns a new array each call, in the order partitions were added; the array can be changed
	 * without affecting this set.
	 */
	DisplayPartitionObject[] getPartitions() {
		DisplayPartitionObject[] displayPartitionObjectArr;
		displayPartitionObjectArr = new DisplayPartitionObject[displayPartitionObjects
				.size()];
		displayPartitionObjects.toArray(displayPartitionObjectArr);
		return displayPartitionObjectArr;
	}

	static final DisplayPartitionSetObject createDisplayPartitionSetObject(
			final PartitionSetInfo partitionSetInfo) {
		DisplayPartitionSetObject displayPartitionSetObject;
		displayPartitionSetObject = new DisplayPartitionSetObject();
		// initialize as shown always returns true, so this returns the new object whenever
		// initialize completes.
		if (!displayPartitionSetObject.initialize(partitionSetInfo))
			return null;
		return displayPartitionSetObject;
	}
}
