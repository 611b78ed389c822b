/*
 * Declares delete, read and write on transient data queues, with the shared environment, tags and
 * argument-array signature.
 */
package com.welbenex.etp.transaction.api;

public interface TransientDataControl extends TransactionService 
{
	
	public void delete(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void read(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void write(TransactionEnvironment env, TransactionTags tags, Object[] args);

}
