/*
 * Declares delete, read and write on temporary storage, each taking the environment, option tags
 * and an argument array and returning nothing.
 */
package com.welbenex.etp.transaction.api;

public interface TemporaryStorageControl extends TransactionService 
{

	public void delete(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void read(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void write(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
}
