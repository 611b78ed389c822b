/*
 * Declares one operation for writing a message, with the shared signature and no return value.
 */
package com.welbenex.etp.transaction.api;

public interface WriteMessage extends TransactionService
{

	public void writeMessage(TransactionEnvironment env, TransactionTags tags, Object[] args);

}
