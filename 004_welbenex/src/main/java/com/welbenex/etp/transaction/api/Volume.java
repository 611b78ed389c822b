/*
 * Declares inquire and set for volumes, each returning nothing.
 */
package com.welbenex.etp.transaction.api;

public interface Volume extends TransactionService
{

	public void inquireVolume(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setVolume(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
}
