/*
 * Inquire and discard operations on a TransactionService subtype, both with the shared
 * environment, tags and Object-array inputs.
 */
package com.welbenex.etp.transaction.api;

public interface RequestModel extends TransactionService
{

    public void inquireResetModel(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void discardResetModel(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
