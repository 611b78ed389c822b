/*
 * Parses the attributes of a map set from a FormSetInfo's document element into plain fields.
 * These are the defaults that DisplayMapObject falls back to when a map leaves an attribute out.
 * The factory constructs an empty object, and initialize fills every field once; nothing is
 * re-read afterwards. Getters return the stored values directly, with no further fallback.
 */
package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;

public class DisplayMapSetObject extends DisplayObject {
	private FormSetBundleInfo formSetBundleInfo;
	private FormSetInfo formSetInfo;
	private String name;
	private boolean storage; // Storage of map is automatic.
	private String baseName;
	private int color;
	private int ctrl;
	private boolean cursloc;
	private int data;
	private int dsatts;
	private int dsect;
	private int extatt;
	private String fldsep;
	private int fold;
	private int hilight;
	private int[] htab;
	private int lang;
	private String ldc;
	private int mapatts;
	private int mode;
	private boolean obfmt;
	private int outline;
	private String partn;
	private boolean partnActivate;
	private int ps;
	private boolean sosi;
	private int suffix;
	private int term;
	private boolean tioapfx;
	private boolean transp = true;
	private boolean trigraph;
	private int type;
	private int validn;
	private int vtab[];

	private DisplayMapSetObject() {
	}

	private boolean initialize(FormSetBundleInfo formSetBundleInfo,
			FormSetInfo formSetInfo) {
		this.formSetBundleInfo = formSetBundleInfo;
		this.formSetInfo = formSetInfo;
		// Links the FormSetInfo back to this object before parsing.
		formSetInfo.setControllerSpecificObject(this);

		PropertyElementNode documentNode = formSetInfo.getDocumentElement();
		this.name = documentNode.getAttribute("name");
		// A blank name becomes null, the same rule DisplayMapObject applies.
		if (name != null && name.trim().length() == 0)
			this.name = null;
		this.baseName = documentNode.getAttribute("base");
		this.color = getCOLOR(documentNode.getAttribute("color"));
		this.ctrl = getCTRL(documentNode.getAttribute("ctrl"));
		this.cursloc = getBoolean(documentNode.getAttribute("cursloc"), false);
		this.data = getDATA(documentNode.getAttribute("data"));
		this.dsatts = getATTS(documentNode.getAttribute("dsatts"));
		this.dsect = getDSECT(documentNode.getAttribute("dsect"));
		this.extatt = getEXTATT(documentNode.getAttribute("extatt"));
		this.fldsep = documentNode.getAttribute("fldsep");
		this.fold = getFOLD(documentNode.getAttribute("fold"));
		this.hilight = getHILIGHT(documentNode.getAttribute("hilight"));
		this.htab = getTAB(documentNode.getAttribute("htab"));
		this.lang = getLANG(documentNode.getAttribute("lang"));
		this.ldc = documentNode.getAttribute("ldc");
		this.mapatts = getATTS(documentNode.getAttribute("mapatts"));
		this.mode = getMODE(documentNode.getAttribute("mode"));
		this.obfmt = getBoolean(documentNode.getAttribute("obfmt"), false);
		this.outline = getOUTLINE(documentNode.getAttribute("outline"));
		String x;
		x = documentNode.getAttribute("partn");
		if (x != null) {
			this.partn = getPARTN(x);
			// ACTIVATE is matched case-sensitively on the raw attribute. With no partn attribute,
			// the name stays null and the flag false, and that is what maps without their own
			// partn inherit.
			this.partnActivate = x.indexOf("ACTIVATE") >= 0;
		}
		this.ps = getPS(documentNode.getAttribute("ps"));
		this.sosi = getBoolean(documentNode.getAttribute("sosi"), false);
		// True only for AUTO in any letter case; an absent or different value leaves storage
		// false.
		if ("AUTO".equalsIgnoreCase(documentNode.getAttribute("storage")))
			this.storage = true;
		x = documentNode.getAttribute("suffix");
		if (x != null && x.length() > 0)
			suffix = ((int) x.charAt(0)) & 0xFF;
		this.term = getTERM(documentNode.getAttribute("term"));
		this.tioapfx = getBoolean(documentNode.getAttribute("tioapfx"), false);
		this.transp = getBoolean(documentNode.getAttribute("transp"), true);
		this.trigraph = getBoolean(documentNode.getAttribute("trigraph"), false);
		this.type = getTYPE(documentNode.getAttribute("type"));
		this.validn = getVALIDN(documentNode.getAttribute("validn"));
		this.vtab = getTAB(documentNode.getAttribute("vtab"));
		return true;
	}

	public FormSetBundleInfo getFormSetBundleInfo() {
		return formSetBundleInfo;
	}

	public FormSetInfo getFormSetInfo() {
		return formSetInfo;
	}

	public String getName() {
		return name;
	}

	public String getBaseName() {
		return baseName;
	}

	public int getColor() {
		return color;
	}

	public int getControl() {
		return ctrl;
	}

	public boolean isCursorLocation() {
		return cursloc;
	}

	public int getDataFormat() {
		return data;
	}

	public int getDataStructureAttributes() {
		return dsatts;
	}

	/**
	 * True only when getDSECT produced 1; any other value gives false.
	 */
	public boolean isDataSectionADSL() {
		return dsect == 1;
	}

	public int getExtendedAttributes() {
		return extatt;
	}

	public String getFieldSeparator() {
		return fldsep;
	}

	/**
	 * True only when getFOLD produced 1.
	 */
	public boolean isFoldUpper() {
		return fold == 1;
	}

	public int getHighlight() {
		return hilight;
	}

	/**
	 * Returns the stored array itself, so a caller's changes are seen by later callers;
	 * getVerticalTabs behaves the same way.
	 */
	public int[] getHorizontalTabs() {
		return htab;
	}

	public int getLanguage() {
		return lang;
	}

	public String getLDC() {
		return ldc;
	}

	public int getMapAttributes() {
		return mapatts;
	}

	public int getMode() {
		return mode;
	}

	public boolean isOutboardFormatting() {
		return obfmt;
	}

	public int getOutline() {
		return outline;
	}

	public String getPartitionName() {
		return partn;
	}

	public boolean isPartitionActivate() {
		return partnActivate;
	}

	public int getProgrammedSymbolSet() {
		return ps;
	}

	public boolean isSOSI() {
		return sosi;
	}

	public boolean isAutoStorage() {
		return storage;
	}

	public int getSuffix() {
		return suffix;
	}

	public int getTerm() {
		return term;
	}

	public boolean isTIOAPrefix() {
		return tioapfx;
	}

	public boolean isTransparent() {
		return transp;
	}

	public boolean isTrigraph() {
		return trigraph;
	}

	public int getType() {
		return type;
	}

	public int getValidation() {
		return validn;
	}

	public int[] getVerticalTabs() {
		return vtab;
	}

	public static final DisplayMapSetObject createDisplayMapSetObject(
			final FormSetBundleInfo formSetBundleInfo,
			final FormSetInfo formSetInfo) {
		DisplayMapSetObject displayMapSetObject;
		displayMapSetObject = new DisplayMapSetObject();
		// initialize as shown always returns true, so this returns the new object whenever
		// initialize completes.
		if (!displayMapSetObject.initialize(formSetBundleInfo, formSetInfo))
			return null;
		return displayMapSetObject;
	}

}
