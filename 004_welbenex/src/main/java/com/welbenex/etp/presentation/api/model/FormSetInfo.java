package com.welbenex.etp.presentation.api.model;

/** A form set (map set): its document element and the controller's object built from it. */
public class FormSetInfo
{
	private final PropertyElementNode documentElement;
	/**
	 * Set by the controller; this class only holds it, per form set.
	 */
	private Object controllerSpecificObject;

	public FormSetInfo(PropertyElementNode documentElement)
	{
		this.documentElement = documentElement;
	}

	public PropertyElementNode getDocumentElement()
	{
		return documentElement;
	}

	public void setControllerSpecificObject(Object controllerSpecificObject)
	{
		this.controllerSpecificObject = controllerSpecificObject;
	}
}
