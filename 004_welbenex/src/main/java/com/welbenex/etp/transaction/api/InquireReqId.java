/*
 * Single inquiry operation with the shared environment, tags and Object-array inputs and a void
 * result.
 */
package com.welbenex.etp.transaction.api;

public interface InquireReqId extends TransactionService
{
    public void inquireReqId(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
