/*
 * Inquire and set operations on a TransactionService subtype, each with the shared environment,
 * tags and Object-array inputs.
 */
package com.welbenex.etp.transaction.api;

public interface ModeName extends TransactionService
{
    public void inquireModeName(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setModeName(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
