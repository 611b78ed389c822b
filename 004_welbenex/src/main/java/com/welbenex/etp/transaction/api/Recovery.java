/*
 * Two operations on a TransactionService subtype, each with environment, tags and an Object array
 * and no return value.
 */
package com.welbenex.etp.transaction.api;

public interface Recovery extends TransactionService
{
    public void syncpoint(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void resyncEntryName(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
