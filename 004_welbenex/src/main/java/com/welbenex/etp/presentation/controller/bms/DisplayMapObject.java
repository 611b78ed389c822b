/*
 * Builds the runtime view of one map from the property tree of a FormInfo and answers attribute
 * queries for it. The factory creates the object bound to its owning DisplayMapSetObject.
 * initialize then reads the document element's attributes and turns each child of the fields
 * element into a DisplayFieldObject, in document order. Most getters return the map's own value
 * and fall back to the map set when the map gave none. reinitialize rebuilds only the field list
 * from the current document.
 */
package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Two fallback schemes are mixed here. Attributes with a companion Set flag defer to the map set
 * only when the attribute was absent. ctrl, dsatts, mapatts, outline and validn defer whenever
 * their converted value is 0, and fldsep and partn whenever they are null. So an explicit map
 * value that converts to 0 still yields the set's value.
 */
public class DisplayMapObject extends DisplayObject {
	private DisplayMapSetObject displayMapSetObject;
	private FormInfo formInfo;
	private String name;
	private boolean colorSet;
	private int color;
	/**
	 * line, column, sizeX and sizeY stay -1 when the document gives no position or size, and their
	 * getters return that -1 without consulting the map set.
	 */
	private int column = -1;
	private int ctrl;
	private boolean curslocSet;
	private boolean cursloc;
	private boolean dataSet;
	private int data;
	private int dsatts;
	private boolean extattSet;
	private int extatt;
	/**
	 * Overwritten in initialize by the parsed attribute, whose own default is also true.
	 */
	private boolean fields = true;
	private String fldsep;
	private boolean header;
	private boolean hilightSet;
	private int hilight;
	private int justify;
	private int line = -1;
	private int mapatts;
	private boolean obfmtSet;
	private boolean obfmt;
	private int outline;
	private String partn;
	private boolean partnActivate;
	private boolean psSet;
	private int ps;
	private int sizeX = -1;
	private int sizeY = -1;
	private boolean sosiSet;
	private boolean sosi;
	private boolean termSet;
	private int term;
	private boolean tioapfxSet;
	private boolean tioapfx;
	private boolean trailer;
	private boolean transpSet;
	/**
	 * This initial true is never returned: isTransparent reads the field only when transpSet is
	 * true, and by then initialize has assigned it.
	 */
	private boolean transp = true;
	private int validn;
	/**
	 * Field objects in creation order; getFields returns them in this order, and getFieldsSorted
	 * sorts a copy.
	 */
	private List<DisplayFieldObject> displayFieldObjects = new ArrayList<DisplayFieldObject>();

	private DisplayMapObject(DisplayMapSetObject displayMapSetObject) {
		this.displayMapSetObject = displayMapSetObject;
	}

	/**
	 * Attributes are read before the field loop, so this map's values are already populated when
	 * each DisplayFieldObject is created with this map as an argument.
	 */
	private boolean initialize(FormInfo formInfo) {
		this.formInfo = formInfo;
		PropertyElementNode documentNode;
		// Links the FormInfo back to this object before any parsing.
		formInfo.setControllerSpecificObject(this);
		documentNode = formInfo.getDocumentElement();
		this.name = documentNode.getAttribute("name");
		// A blank or whitespace-only name is stored as null, so callers see one value for no name.
		if (name != null && name.trim().length() == 0)
			this.name = null;
		String x;
		// A Set flag records only that the attribute was present; for example, any color string
		// sets colorSet, and getColor then never consults the map set.
		x = documentNode.getAttribute("color");
		if (x != null) {
			this.colorSet = true;
			this.color = getCOLOR(x);
		}
		this.column = getCOLUMN(documentNode.getAttribute("column"));
		this.ctrl = getCTRL(documentNode.getAttribute("ctrl"));
		x = documentNode.getAttribute("cursloc");
		if (x != null) {
			this.curslocSet = true;
			this.cursloc = getBoolean(x, false);
		}
		x = documentNode.getAttribute("data");
		if (x != null) {
			this.dataSet = true;
			this.data = getDATA(x);
		}
		this.dsatts = getATTS(documentNode.getAttribute("dsatts"));
		x = documentNode.getAttribute("extatt");
		if (x != null) {
			this.extattSet = true;
			this.extatt = getEXTATT(x);
		}
		this.fields = getBoolean(documentNode.getAttribute("fields"), true);
		this.fldsep = documentNode.getAttribute("fldsep");
		this.header = getBoolean(documentNode.getAttribute("header"), false);
		x = documentNode.getAttribute("hilight");
		if (x != null) {
			this.hilightSet = true;
			this.hilight = getHILIGHT(x);
		}
		this.justify = getJUSTIFY(documentNode.getAttribute("justify"));
		this.line = getLINE(documentNode.getAttribute("line"));
		this.mapatts = getATTS(documentNode.getAttribute("mapatts"));
		x = documentNode.getAttribute("obfmt");
		if (x != null) {
			this.obfmtSet = true;
			this.obfmt = getBoolean(x, false);
		}
		this.outline = getOUTLINE(documentNode.getAttribute("outline"));
		x = documentNode.getAttribute("partn");
		if (x != null) {
			this.partn = getPARTN(x);
			// The activate flag is a case-sensitive substring test on the raw attribute, separate
			// from the name getPARTN extracts: a value containing ACTIVATE sets it, lowercase
			// activate does not.
			this.partnActivate = x.indexOf("ACTIVATE") >= 0;
		}
		x = documentNode.getAttribute("ps");
		if (x != null) {
			this.psSet = true;
			this.ps = getPS(x);
		}
		int[] s;
		// The pair is taken lines first: s[0] goes to sizeY (getMapLines) and s[1] to sizeX
		// (getMapColumns).
		s = getSIZE(documentNode.getAttribute("size"));
		if (s != null) {
			sizeY = s[0];
			sizeX = s[1];
		}
		x = documentNode.getAttribute("sosi");
		if (x != null) {
			this.sosiSet = true;
			this.sosi = getBoolean(x, false);
		}
		x = documentNode.getAttribute("term");
		if (x != null) {
			this.termSet = true;
			this.term = getTERM(x);
		}
		x = documentNode.getAttribute("tioapfx");
		if (x != null) {
			this.tioapfxSet = true;
			this.tioapfx = getBoolean(x, false);
		}
		this.trailer = getBoolean(documentNode.getAttribute("trailer"), false);
		x = documentNode.getAttribute("transp");
		if (x != null) {
			this.transpSet = true;
			this.transp = getBoolean(x, true);
		}
		this.validn = getVALIDN(documentNode.getAttribute("validn"));
		PropertyElementNode fieldsNode;
		PropertyNodeList fieldNodeList;
		int fieldCnt;
		// Only the first fields element is read here, whereas reinitialize walks every fields
		// element by index.
		fieldsNode = documentNode.getElementByTagName("fields");
		fieldNodeList = fieldsNode.getChildNodes();
		fieldCnt = fieldNodeList.getLength();
		for (int i = 0; i < fieldCnt; i++) {
			PropertyElementNode fieldNode = (PropertyElementNode) fieldNodeList
					.item(i);
			addField(DisplayFieldObject.createDisplayFieldObject(
					this.displayMapSetObject, this, fieldNode));
		}
		return true;
	}

	private void addField(DisplayFieldObject displayFieldObject) {
		displayFieldObjects.add(displayFieldObject);
	}

	public FormInfo getFormInfo() {
		return formInfo;
	}

	public String getName() {
		return name;
	}

	public int getColor() {
		if (!colorSet)
			return displayMapSetObject.getColor();
		return color;
	}

	public int getColumn() {
		return column;
	}

	public int getControl() {
		if (ctrl == 0)
			return displayMapSetObject.getControl();
		return ctrl;
	}

	public boolean isCursorLocation() {
		if (!curslocSet)
			return displayMapSetObject.isCursorLocation();
		return cursloc;
	}

	public int getDataFormat() {
		if (!dataSet)
			return displayMapSetObject.getDataFormat();
		return data;
	}

	public int getDataStructureAttributes() {
		if (dsatts == 0)
			return displayMapSetObject.getDataStructureAttributes();
		return dsatts;
	}

	public int getExtendedAttributes() {
		if (!extattSet)
			return displayMapSetObject.getExtendedAttributes();
		return extatt;
	}

	public boolean isFields() {
		return fields;
	}

	public String getFieldSeparator() {
		if (fldsep == null)
			return displayMapSetObject.getFieldSeparator();
		return fldsep;
	}

	public boolean isHeader() {
		return header;
	}

	public int getHighlight() {
		if (!hilightSet)
			return displayMapSetObject.getHighlight();
		return hilight;
	}

	public int getJustify() {
		return justify;
	}

	public int getLine() {
		return line;
	}

	public int getMapAttributes() {
		if (mapatts == 0)
			return displayMapSetObject.getMapAttributes();
		return mapatts;
	}

	public boolean isOutboardFormatting() {
		if (!obfmtSet)
			return displayMapSetObject.isOutboardFormatting();
		return obfmt;
	}

	public int getOutline() {
		if (outline == 0)
			return displayMapSetObject.getOutline();
		return outline;
	}

	public String getPartitionName() {
		if (partn == null)
			return displayMapSetObject.getPartitionName();
		return partn;
	}

	public boolean isPartitionActivate() {
		// Keyed on partn rather than on a flag, so the partition name and the activate flag always
		// come from the same level.
		if (partn == null)
			return displayMapSetObject.isPartitionActivate();
		return partnActivate;
	}

	public int getProgrammedSymbolSet() {
		if (!psSet)
			return displayMapSetObject.getProgrammedSymbolSet();
		return ps;
	}

	public int getMapColumns() {
		return sizeX;
	}

	public int getMapLines() {
		return sizeY;
	}

	public boolean isSOSI() {
		if (!sosiSet)
			return displayMapSetObject.isSOSI();
		return sosi;
	}

	public int getTerm() {
		if (!termSet)
			return displayMapSetObject.getTerm();
		return term;
	}

	public boolean isTIOAPrefix() {
		if (!tioapfxSet)
			return displayMapSetObject.isTIOAPrefix();
		return tioapfx;
	}

	public boolean isTrailer() {
		return trailer;
	}

	public boolean isTransparent() {
		if (!transpSet)
			return displayMapSetObject.isTransparent();
		return transp;
	}

	public int getValidation() {
		if (validn == 0)
			return displayMapSetObject.getValidation();
		return validn;
	}

	/**
	 * Returns a new array in document order; changing the array does not change this map's field
	 * list.
	 */
	public DisplayFieldObject[] getFields() {
		DisplayFieldObject[] displayFieldObjectArr;
		displayFieldObjectArr = new DisplayFieldObject[displayFieldObjects
				.size()];
		displayFieldObjects.toArray(displayFieldObjectArr);
		return displayFieldObjectArr;
	}

	public DisplayFieldObject[] getFieldsSorted() {
		List<DisplayFieldObject> displayFieldObjectList;
		DisplayFieldObject[] displayFieldObjectArr;
		// Sorting a copy keeps displayFieldObjects in document order for getFields.
		displayFieldObjectList = new ArrayList<DisplayFieldObject>(
				displayFieldObjects);
		// Order by line, then by column
		Collections.sort(displayFieldObjectList,
				new Comparator<DisplayFieldObject>() {
					public int compare(DisplayFieldObject df1,
							DisplayFieldObject df2) {
						int df1Line;
						int df1Column;
						int df2Line;
						int df2Column;
						df1Line = df1.getLine();
						df1Column = df1.getColumn();
						df2Line = df2.getLine();
						df2Column = df2.getColumn();
						// Returns 0 for two fields at the same line and column; the sort is
						// stable, so such ties keep their document order.
						if (df2Line < df1Line) {
							return 1;
						} else if (df2Line == df1Line && df2Column < df1Column) {
							return 1;
						} else if (df2Line == df1Line && df2Column == df1Column) {
							return 0;
						}
						return -1;
					}
				});
		displayFieldObjectArr = new DisplayFieldObject[displayFieldObjectList
				.size()];
		displayFieldObjectList.toArray(displayFieldObjectArr);
		return displayFieldObjectArr;
	}

	public static final DisplayMapObject createDisplayMapObject(
			final DisplayMapSetObject displayMapSetObject,
			final FormInfo formInfo) {
		DisplayMapObject displayMapObject;
		displayMapObject = new DisplayMapObject(displayMapSetObject);
		// initialize as shown always returns true, so this returns the new object whenever
		// initialize completes.
		if (!displayMapObject.initialize(formInfo))
			return null;
		return displayMapObject;
	}

	public boolean reinitialize() {
		// Clears the stored document element and asks for it again; the loop below needs a
		// non-null node after this reset.
		formInfo.setDocumentElement(null);
		PropertyElementNode documentNode = formInfo.getDocumentElement();
		PropertyElementNode fieldsNode;
		int idx;
		// Only the field list is rebuilt; every map-level attribute keeps the value read by
		// initialize.
		displayFieldObjects.clear();
		idx = 0;
		// The post-increment queries index 0, 1, 2 and so on until getElementByTagName returns
		// null, so fields from every fields element are appended in document order.
		while ((fieldsNode = documentNode
				.getElementByTagName("fields", idx++)) != null) {
			PropertyNodeList fieldNodeList = fieldsNode.getChildNodes();
			int fieldCnt = fieldNodeList.getLength();
			for (int i = 0; i < fieldCnt; i++) {
				PropertyElementNode fieldNode = (PropertyElementNode) fieldNodeList
						.item(i);
				addField(DisplayFieldObject.createDisplayFieldObject(
						this.displayMapSetObject, this, fieldNode));
			}
		}
		return true;
	}
}
