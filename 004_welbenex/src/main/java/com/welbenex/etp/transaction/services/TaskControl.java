package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * ENQ, DEQ and SUSPEND. A resource is the RESOURCE operand's bytes (cut to LENGTH when given); it
 * is held by one task at a time across all environments of the JVM. An ENQ on a resource another
 * task holds waits, or raises ENQBUSY (55) with NOSUSPEND. The task's resources are released when
 * it ends.
 */
public class TaskControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TaskControl
{
	/**
	 * Static, so every environment in the JVM shares it. Its own monitor guards all access and
	 * carries the wait/notify between tasks.
	 */
	private static final Hashtable<String, TaskControlResource> resources = new Hashtable<String, TaskControlResource>();

	private TransactionEnvironment env;

	@Override
	public void initialize(TransactionEnvironment env)
	{
		this.env = env;
	}

	private static String resource(TransactionTags tags, Object[] parameters)
	{
		int idx = tags.indexOf("RESOURCE");
		if (idx < 0)
		{
			throw new TransactionException("RESOURCE not specified", 16, 1);
		}
		byte[] name = ParameterParser.toByteArray(parameters[idx]);
		int length = name.length;
		if ((idx = tags.indexOf("LENGTH")) >= 0)
		{
			// LENGTH only shortens the name. For example an 8-byte RESOURCE with LENGTH 4 uses its
			// first 4 bytes, and LENGTH 20 still uses all 8.
			length = Math.min(length, ParameterParser.toInt(parameters[idx]));
		}
		if (length <= 0)
		{
			throw new TransactionException("LENGTH not in [1,255]", 22, 1);
		}
		// ISO-8859-1 maps each byte to one char, so different byte names stay different keys.
		return new String(name, 0, length, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public void enq(TransactionEnvironment env, TransactionTags tags, Object[] parameters)
	{
		String name = resource(tags, parameters);
		int task = env.getTransactionNumber();
		synchronized (resources)
		{
			TaskControlResource held;
			// The holder is checked again after each wake, because notifyAll wakes every waiter
			// and only one of them gets the resource.
			while ((held = resources.get(name)) != null && held.getTaskNumber() != task)
			{
				if (tags.contains("NOSUSPEND"))
				{
					throw new TransactionException("Resource held by task " + held.getTaskNumber(), 55);
				}
				try
				{
					resources.wait();
				}
				catch (InterruptedException e)
				{
					// An interrupted wait is raised with code 55, like a busy resource.
					throw new TransactionException(e, 55);
				}
			}
			if (held != null)
			{
				// The task already holds it. release with all set calls deq until it reports the
				// last hold.
				held.enq();
			}
			else
			{
				resources.put(name, new TaskControlResource(name, task));
			}
		}
	}

	/** A DEQ of a resource the task does not hold is ignored. */
	public void deq(TransactionEnvironment env, TransactionTags tags, Object[] parameters)
	{
		release(resource(tags, parameters), env.getTransactionNumber(), false);
	}

	private static void release(String name, int task, boolean all)
	{
		synchronized (resources)
		{
			TaskControlResource held = resources.get(name);
			if (held != null && held.getTaskNumber() == task)
			{
				boolean last = held.deq();
				// At task end, deq is repeated until the last hold goes, so nested ENQs do not
				// keep the resource.
				while (all && !last)
				{
					last = held.deq();
				}
				if (last)
				{
					resources.remove(name);
					// Wakes all waiting ENQs so they check again.
					resources.notifyAll();
				}
			}
		}
	}

	public void suspend(TransactionEnvironment env, TransactionTags tags, Object[] parameters)
	{
		// SUSPEND only yields the thread and holds on to the task's resources.
		Thread.yield();
	}

	@Override
	public void end()
	{
		// An end before initialize does nothing.
		if (env == null)
		{
			return;
		}
		int task = env.getTransactionNumber();
		List<String> names;
		synchronized (resources)
		{
			// The names are copied so release can remove entries while the loop runs. Only
			// resources this task holds are affected.
			names = new ArrayList<String>(resources.keySet());
		}
		for (String name : names)
		{
			release(name, task, true);
		}
	}

	@Override
	public void abend()
	{
		end();
	}
}
