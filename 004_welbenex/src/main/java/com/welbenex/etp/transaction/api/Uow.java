/*
 * Declares operations on units of work: inquire and set on the unit itself and on its links, and
 * inquire-only views of its enqueues and of dataset failures, all with the shared signature.
 */
package com.welbenex.etp.transaction.api;

public interface Uow extends TransactionService
{

	public void inquireUow(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setUow(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void inquireUowEnq(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void inquireUowLink(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setUowLink(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void inquireUowDsnFail(TransactionEnvironment env, TransactionTags tags, Object[] args);
	
	/**
	 * The enqueue model has the full inquire, set and discard trio, unlike the unit-of-work
	 * members above.
	 */
	public void inquireEnqModel(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void setEnqModel(TransactionEnvironment env, TransactionTags tags, Object[] args);
	public void discardEnqModel(TransactionEnvironment env, TransactionTags tags, Object[] args);

}
