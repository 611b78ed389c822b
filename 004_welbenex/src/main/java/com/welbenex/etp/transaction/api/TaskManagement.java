/*
 * Declares the task and class administration operations a service offers. Each one takes the
 * shared environment, the option tags and a positional argument array, and returns nothing, so any
 * result has to come back through the arguments or the environment.
 */
package com.welbenex.etp.transaction.api;

public interface TaskManagement extends TransactionService
{
	
	public void inquireTaskList(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void inquireTask(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setTask(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void changeTask(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void inquireStorage(TransactionEnvironment env, TransactionTags tags, Object[] args);

	public void inquireTClass(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setTClass(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void discardTranClass(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
	public void inquireTranClass(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setTranClass(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
	/**
	 * Like every operation here, the two wait calls use the same parameter list as
	 * TransactionService.service and have no return value.
	 */
	public void waitExternal(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void waitTransaction(TransactionEnvironment env, TransactionTags tags, Object[] args);

	
}
