/*
 * Three operations, enq, deq and suspend, on a TransactionService subtype, each taking
 * environment, tags and an Object array.
 */
package com.welbenex.etp.transaction.api;

public interface TaskControl extends TransactionService
{
    public void deq(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void enq(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void suspend(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
