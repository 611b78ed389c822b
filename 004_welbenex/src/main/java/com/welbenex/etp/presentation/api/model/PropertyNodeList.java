/*
 * Wraps each element child of a DOM element in a PropertyElementNode, in document order, once at
 * construction, so later changes to the DOM do not show. Text and comment nodes are skipped.
 */
package com.welbenex.etp.presentation.api.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The element children of a PropertyElementNode. */
public class PropertyNodeList
{
	private final List<PropertyElementNode> nodes = new ArrayList<PropertyElementNode>();

	PropertyNodeList(Element parent)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				nodes.add(new PropertyElementNode((Element)n));
			}
		}
	}

	public int getLength()
	{
		return nodes.size();
	}

	public Object item(int index)
	{
		// An index outside 0 to getLength() - 1 throws IndexOutOfBoundsException.
		return nodes.get(index);
	}
}
