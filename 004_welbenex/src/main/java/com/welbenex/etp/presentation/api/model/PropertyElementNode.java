package com.welbenex.etp.presentation.api.model;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of a form document (a map set, a map, its fields, a partition set): its attributes
 * and its element children.
 */
public class PropertyElementNode
{
	private final Element element;

	public PropertyElementNode(Element element)
	{
		this.element = element;
	}

	/** The attribute's value; null when the element has none. */
	public String getAttribute(String name)
	{
		// DOM's getAttribute cannot tell a missing attribute from an empty one; hasAttribute can,
		// so only a missing attribute gives null.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/** The first child element of that name; null when there is none. */
	public PropertyElementNode getElementByTagName(String name)
	{
		return getElementByTagName(name, 0);
	}

	/** The index-th child element of that name; null past the end. */
	public PropertyElementNode getElementByTagName(String name, int index)
	{
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// Only direct children count. index counts down over the matching ones, so 0 is the
			// first and 2 the third.
			if (n instanceof Element && n.getNodeName().equals(name) && index-- == 0)
			{
				return new PropertyElementNode((Element)n);
			}
		}
		return null;
	}

	/** The child elements, in document order. */
	public PropertyNodeList getChildNodes()
	{
		return new PropertyNodeList(element);
	}
}
