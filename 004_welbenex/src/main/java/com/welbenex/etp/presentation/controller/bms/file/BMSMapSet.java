package com.welbenex.etp.presentation.controller.bms.file;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/** A map set (DFHMSD) of a BMS source: its document element and its maps. */
public class BMSMapSet
{
	final Element element;
	final List<BMSMap> maps = new ArrayList<BMSMap>();

	BMSMapSet(Element element)
	{
		this.element = element;
	}

	public String getName()
	{
		// This is "" when the DFHMSD had no label.
		return element.getAttribute("name");
	}

	public Iterator<BMSMap> getBMSMaps()
	{
		// Maps come in source order.
		return maps.iterator();
	}
}
