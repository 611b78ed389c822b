package com.welbenex.etp.transaction.queue;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A message item with named properties (for a MAIL queue: SESSION, FROM, TO, SUBJECT) and a body.
 */
public class QueueMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Hashtable rejects null keys and values, so setProperty with a null name or value throws
	 * NullPointerException.
	 */
	private final Hashtable<String, Object> properties = new Hashtable<String, Object>();
	private final Object body;

	public QueueMessage(Object body)
	{
		this.body = body;
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public QueueMessage setProperty(String name, Object value)
	{
		properties.put(name, value);
		// Returns this so that calls can be chained.
		return this;
	}

	public Object getBody()
	{
		return body;
	}
}
