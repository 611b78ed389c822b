package com.welbenex.etp.transaction.link;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;

import javax.naming.Context;

/**
 * A program reached by LINK or XCTL through a transport (the subclass, named after the protocol
 * of uri, e.g. LOCAL:oclc/dispatcher). Subclasses set up the environment and the program and do
 * the link.
 */
public abstract class Program
{
	protected boolean IPL;
	protected String uri;
	protected Context initialContext;
	protected TransactionEnvironment transactionEnvironment;
	protected String programName;
	protected String transactionId;
	protected BridgeFacility facility;

	protected abstract boolean initializeTransactionEnvironment();

	protected void initializeProgram()
	{
	}

	protected abstract byte[] doLink(CommArea commarea, CommChannel channel, boolean syncOnReturn);

	/**
	 * The program on the transport of uri (PROTOCOL:address, class Program&lt;PROTOCOL&gt;), set up
	 * for the task; PGMIDERR (27) when it cannot be.
	 */
	public static Program obtain(String uri, String programName, String transactionId, TransactionEnvironment env,
			BridgeFacility facility)
	{
		Program program;
		try
		{
			// "LOCAL:oclc/dispatcher" loads ProgramLOCAL, and "local:..." loads the same class.
			// Without a colon the suffix is empty, which names the abstract Program itself, so
			// instantiation fails and PGMIDERR results.
			program = (Program)Class.forName(Program.class.getName() + uri.substring(0, Math.max(uri.indexOf(':'), 0)).toUpperCase())
					.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException | LinkageError e)
		{
			throw new TransactionException(e, "Program '" + programName + "', no transport " + uri, 27, 1);
		}
		// These are set before initializeTransactionEnvironment, which can read them.
		program.uri = uri;
		program.programName = programName;
		program.transactionId = transactionId;
		program.transactionEnvironment = env;
		program.facility = facility;
		// A false result is PGMIDERR with RESP2 1, the same as a missing transport.
		// initializeProgram only runs after success.
		if (!program.initializeTransactionEnvironment())
		{
			throw new TransactionException("Program '" + programName + "'", 27, 1);
		}
		program.initializeProgram();
		return program;
	}

	/** LINK to the program with the COMMAREA and channel; what the transport gives back, or null. */
	public byte[] link(CommArea commarea, CommChannel channel, boolean syncOnReturn)
	{
		return doLink(commarea, channel, syncOnReturn);
	}
}
