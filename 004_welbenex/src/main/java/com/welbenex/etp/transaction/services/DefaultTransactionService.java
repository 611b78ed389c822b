/*
 * Gives every TransactionService callback an empty body, so a command service overrides only the
 * steps it needs. Only dump does any work: it writes the class name and "Service Active" to the
 * environment's dump.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionService;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Base of the command services: a service keeps no unit-of-work state unless it overrides these.
 */
public abstract class DefaultTransactionService implements TransactionService
{
	public void initialize(TransactionEnvironment env)
	{
	}

	public void service(TransactionEnvironment env, TransactionTags tags, Object[] args)
	{
	}

	public void prepare() throws TransactionException
	{
	}

	public void abort() throws TransactionException
	{
	}

	public void commit() throws TransactionException
	{
	}

	public void rollback() throws TransactionException
	{
	}

	public void end()
	{
	}

	public void abend()
	{
	}

	public void dump(TransactionEnvironment env, TransactionTags tags, Object[] args)
	{
		// getClass returns the concrete subclass, so each service's dump entry carries its own
		// name.
		env.dump(getClass().getName(), "Service Active");
	}
}
