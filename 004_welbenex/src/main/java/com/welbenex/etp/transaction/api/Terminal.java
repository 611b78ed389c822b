/*
 * Declares inquire and set operations for terminals and network names, plus discarding a terminal,
 * all with the shared environment, tags and argument-array signature.
 */
package com.welbenex.etp.transaction.api;

public interface Terminal extends TransactionService
{

	public void inquireTerminal(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setTerminal(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
	public void inquireNetname(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setNetname(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
	public void discardTerminal(TransactionEnvironment env, TransactionTags tags, Object[] args);

}
