/*
 * Declares administration of trace settings: the destination can only be set, while flag and type
 * each have an inquire and set pair, all with the shared signature.
 */
package com.welbenex.etp.transaction.api;

public interface TraceManagement extends TransactionService
{
	
	public void setTraceDest(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
	public void inquireTraceFlag(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setTraceFlag(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
	public void inquireTraceType(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setTraceType(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
}
