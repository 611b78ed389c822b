package com.welbenex.etp.transaction.link;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;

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
}
