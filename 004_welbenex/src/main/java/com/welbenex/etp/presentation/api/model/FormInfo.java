package com.welbenex.etp.presentation.api.model;

/**
 * A form (map) of a form set: its document element, found again by name in the form set's
 * document after setDocumentElement(null), and the controller's object built from it.
 */
public class FormInfo
{
	private final FormSetInfo formSetInfo;
	private final String name;
	private PropertyElementNode documentElement;
	private Object controllerSpecificObject;

	public FormInfo(FormSetInfo formSetInfo, String name)
	{
		this.formSetInfo = formSetInfo;
		this.name = name;
	}

	public PropertyElementNode getDocumentElement()
	{
		PropertyElementNode set = formSetInfo.getDocumentElement();
		// Searches until a map matches: the first map of that name, ignoring case, is kept, and
		// running past the last map throws.
		for (int i = 0; documentElement == null; i++)
		{
			PropertyElementNode map = set.getElementByTagName("map", i);
			if (map == null)
			{
				throw new IllegalArgumentException("No map " + name + " in map set " + set.getAttribute("name"));
			}
			if (name.equalsIgnoreCase(map.getAttribute("name")))
			{
				// Cached from here on; setDocumentElement(null) makes the next call search again.
				documentElement = map;
			}
		}
		return documentElement;
	}

	public void setDocumentElement(PropertyElementNode documentElement)
	{
		this.documentElement = documentElement;
	}

	public void setControllerSpecificObject(Object controllerSpecificObject)
	{
		this.controllerSpecificObject = controllerSpecificObject;
	}
}
