/*
 * Declares inquire, set and discard for transaction definitions, with the same environment, tags
 * and argument-array signature as the other services.
 */
package com.welbenex.etp.transaction.api;

public interface Transaction extends TransactionService
{
	public void inquireTransaction(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setTransaction(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
	public void discardTransaction(TransactionEnvironment env, TransactionTags tags, Object[] args);

}
