/*
 * Declares inquire and set pairs for the access method and for auto-install, plus operations on
 * shipped-definition deletion, all with the shared signature.
 */
package com.welbenex.etp.transaction.api;

public interface Vtam extends TransactionService
{

	public void inquireVtam(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setVtam(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
	public void inquireAutoInstall(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setAutoInstall(TransactionEnvironment env, TransactionTags tags, Object[] args);

	public void inquireDeletShipped(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setDeletShipped(TransactionEnvironment env, TransactionTags tags, Object[] args);
	/**
	 * Only the shipped-deletion group has a perform operation, which stands beside its inquire and
	 * set pair.
	 */
	public void performDeletShipped(TransactionEnvironment env, TransactionTags tags, Object[] args);

}
