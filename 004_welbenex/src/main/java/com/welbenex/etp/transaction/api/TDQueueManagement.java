/*
 * Inquire, set and discard operations on a TransactionService subtype, each taking environment,
 * tags and an Object array and returning nothing.
 */
package com.welbenex.etp.transaction.api;

public interface TDQueueManagement extends TransactionService
{
    public void inquireTdQueue(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setTdQueue(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void discardTdQueue(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

}
