/*
 * Supplies the outline tree's icons, labels and text colour for CobolOutlineElement nodes,
 * choosing each from the element's type code. Icons are created once into static fields that every
 * instance shares. Callers register copy roots with addCopyElements and reset them with
 * clearCopyElements, and getForeground then paints red any element lying beneath a registered
 * root.
 */
package com.welbenex.ecd.ui.outline;

import com.welbenex.ecd.internal.ui.CobolPluginImages;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class CobolOutlineLabelProvider extends LabelProvider implements IColorProvider {
	// Stored as static variables and never disposed
	private static Image paraImg = CobolPluginImages.DESC_OUTLINE_PARA.createImage();
	private static Image secImg = CobolPluginImages.DESC_OUTLINE_SEC.createImage();
	private static Image entImg = CobolPluginImages.DESC_OUTLINE_ENT.createImage();
	private static Image copyImg = CobolPluginImages.DESC_OUTLINE_COPY.createImage();
	private static Image rootImg = CobolPluginImages.DESC_OUTLINE_PROG.createImage();
	/**
	 * Filled by addCopyElements and emptied by clearCopyElements; while it is empty, getForeground
	 * returns null at once without walking the tree.
	 */
	private Set<CobolOutlineElement> copyElements = new HashSet<CobolOutlineElement>();
	
	public void addCopyElements(CobolOutlineElement copyElement) {
		copyElements.add(copyElement);
	}
	
	public void clearCopyElements() {
		copyElements.clear();
	}

	@Override
	public Image getImage(Object element) {
		// Only PARA, SEC, ENT, CP and ROOT have icons; any other type, such as PD or WRK, and any
		// non-outline object get null, so no icon is drawn.
		if (element instanceof CobolOutlineElement) {
			String type = ((CobolOutlineElement)element).getType();
			Image img = null;
			if (type.equals("PARA")) {
				img = paraImg;
			} else if (type.equals("SEC")) {
				img = secImg;
			} else if (type.equals("ENT")) {
				img = entImg;
			} else if (type.equals("CP")) {
				img = copyImg;
			} else if (type.equals("ROOT")) {
				img = rootImg;
			}
			return img;
		} else
			return null;
	}
	
	@Override
	public String getText(Object element) {
		if (element instanceof CobolOutlineElement) {
			String type = ((CobolOutlineElement)element).getType();
			// The default label is the name in lower case, so a PARA named MAIN-LOGIC shows as
			// main-logic; the division and section codes below replace it with a fixed title and
			// ignore the name.
			String text = ((CobolOutlineElement)element).getName().toLowerCase();
			if (type.equals("ID")) {
				text = "Identification Division";
			} else if (type.equals("PID")) {
				text = "Program ID";
			} else if (type.equals("CS")) {
				text = "Configuration Section";
			} else if (type.equals("IO")) {
				text = "I-O Section";
			} else if (type.equals("SC")) {
				text = "Source Computer";
			} else if (type.equals("OC")) {
				text = "Object Computer";
			} else if (type.equals("SN")) {
				text = "Special Names";
			} else if (type.equals("FC")) {
				text = "File Control";
			} else if (type.equals("FS")) {
				text = "File Section";
			} else if (type.equals("DEC")) {
				text = "Declaratives Section";
			} else if (type.equals("WRK")) {
				text = "Working-Storage Section";
			} else if (type.equals("CNS")) {
				text = "Constants Section";
			} else if (type.equals("LNK")) {
				text = "Linkage Section";
			} else if (type.equals("LCL")) {
				text = "Local Section";
			} else if (type.equals("SHR")) {
				text = "Shared Section";
			} else if (type.equals("CMN")) {
				text = "Communications Section";
			} else if (type.equals("RPT")) {
				text = "Report Section";
			} else if (type.equals("SCR")) {
				text = "Screen Section";
			} else if (type.equals("ED")) {
				text = "Environment Division";
			} else if (type.equals("DD")) {
				text = "Data Division";
			} else if (type.equals("PD")) {
				text = "Procedure Division";
			}
			return text;
		} else
			return null;
	}
	
	/**
	 * Elements that belong to a registered copy root are shown in red.
	 */
	@Override
	public Color getForeground(Object element) {
		if (copyElements.size() > 0 && element instanceof CobolOutlineElement) {
			CobolOutlineElement outlineElement = (CobolOutlineElement)element;
			// The walk starts at the parent, so a registered ROOT is not coloured itself, only its
			// descendants. It climbs all the way up, so a PARA under nested ROOT B under top ROOT
			// A turns red if either A or B is registered.
			while (outlineElement.getParent() != null) {
				outlineElement = outlineElement.getParent();
				if (outlineElement.getType().equals("ROOT") && copyElements.contains(outlineElement)) {
					return Display.getCurrent().getSystemColor(SWT.COLOR_RED);
				}
			}
			return null;
		} else
			return null;
	}

	/**
	 * No background colour is supplied for any element, so the viewer's default is kept.
	 */
	public Color getBackground(Object element) {
		return null;
	}

}
