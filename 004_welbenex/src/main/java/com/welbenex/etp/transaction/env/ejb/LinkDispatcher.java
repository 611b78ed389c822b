package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.env.DefaultTransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Linkable;

/**
 * The program LINK dispatcher of an ETP system, bound in the naming context as oclc/dispatcher
 * (local) and ETPSYSL_&lt;sysid&gt;Remote (remote). A program is found by name: the class the
 * setting program.&lt;NAME&gt; names, else the class of that name.
 */
public class LinkDispatcher implements LinkDispatcherLocal, LinkDispatcherRemote
{
	private final Environment settings;

	/** A dispatcher whose remote tasks run on these settings. */
	public LinkDispatcher(Environment settings)
	{
		this.settings = settings;
	}

	/** A new instance of the program; PGMIDERR (27) when there is none. */
	public static Linkable program(TransactionEnvironment env, String name)
	{
		// The name is trimmed for the lookup, so "PROG1   " reads the setting program.PROG1 and
		// otherwise loads class PROG1. A null name fails here, before the try.
		String className = env.getParameter("program." + name.trim());
		try
		{
			// The context class loader is used so that classes of the deployed application are
			// found. A missing class, a constructor that throws or fails, or a class that is not a
			// Linkable all end up in the catch.
			return (Linkable)Class.forName(className != null ? className : name.trim(), true,
					Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException | LinkageError e)
		{
			// RESP 27 (PGMIDERR) with RESP2 3. The message keeps the name as it was given,
			// untrimmed.
			throw new TransactionException(e, "Program '" + name + "'", 27, 3);
		}
	}

	public void link(String tranid, String program, CommArea commarea, CommChannel channel, TransactionEnvironment env)
	{
		// The program is resolved before the level is raised, so an unknown program leaves the
		// level and the COMMAREA unchanged.
		Linkable linkable = program(env, program);
		env.modifyProgramLevel(1, program);
		// The caller's COMMAREA is restored in the finally block, so after an abend it is still
		// current.
		CommArea caller = env.getCommArea();
		try
		{
			env.setCommArea(commarea);
			linkable.link(env, commarea, env.getPrincipalFacility(), env.getEnvironment());
		}
		finally
		{
			env.setCommArea(caller);
			env.modifyProgramLevel(-1, program);
			// Runs last, after the level is back down.
			linkable.close();
		}
	}

	public CommArea link(String tranid, String program, CommArea commarea, CommChannel channel, boolean syncOnReturn)
	{
		// Each remote call gets a fresh environment on the dispatcher's settings and shares
		// nothing with the caller.
		DefaultTransactionEnvironment env = new DefaultTransactionEnvironment(settings);
		// Without a tranid the task runs as CVMI when syncOnReturn is set, else as CPMI.
		env.setTransactionId(tranid != null ? tranid : syncOnReturn ? "CVMI" : "CPMI");
		env.setChannel(channel);
		env.run(program(env, program), commarea);
		// Returns the same object that was passed to run.
		return commarea;
	}
}
