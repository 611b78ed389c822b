/*
 * Defines the contract every service shares: initialize receives the environment, service handles
 * a request given as tags and an argument array, and prepare, abort, commit and rollback are the
 * only members that declare TransactionException.
 */
package com.welbenex.etp.transaction.api;

import com.welbenex.etp.transaction.exception.TransactionException;

public interface TransactionService extends TransactionConstants
{

	public void initialize(TransactionEnvironment env);

	public void service(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
	public void prepare() throws TransactionException;
	public void abort() throws TransactionException;
	public void commit() throws TransactionException;
	public void rollback() throws TransactionException;
	
	public void end();
	
	public void abend();
	
	public void dump(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
}
