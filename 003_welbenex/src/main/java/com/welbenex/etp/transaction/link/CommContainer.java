package com.welbenex.etp.transaction.link;

import java.io.Serializable;

/**
 * A named container of a CommChannel and its data.
 */
public class CommContainer implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final byte[] data;

	public CommContainer(String name, byte[] data)
	{
		this.name = name;
		// The array is kept as given, so later changes to it change the container's data.
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public byte[] getData()
	{
		return data;
	}
}
