/*
 * Six operations on a TransactionService subtype covering statistics and monitor settings, each
 * with environment, tags and Object-array inputs and no return value.
 */
package com.welbenex.etp.transaction.api;

public interface Statistics extends TransactionService
{
    public void inquireStatistics(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setStatistics(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void performStatisticsRecord(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    /**
     * collectStatistics and performStatisticsRecord are separate methods with one signature, and
     * the Object array does not choose between them.
     */
    public void collectStatistics(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void inquireMonitor(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setMonitor(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

}
