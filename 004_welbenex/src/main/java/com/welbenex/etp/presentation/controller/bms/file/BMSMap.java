package com.welbenex.etp.presentation.controller.bms.file;

import org.w3c.dom.Element;

/** A map (DFHMDI) of a BMS source: its element in the map set's document. */
public class BMSMap
{
	final Element element;

	BMSMap(Element element)
	{
		this.element = element;
	}

	/** The map's label, as it stands in the source. */
	public String getName()
	{
		// This is "" when the DFHMDI had no label.
		return element.getAttribute("name");
	}
}
