/*
 * Seven operations on a TransactionService subtype, each with environment, tags and Object-array
 * inputs and no return value.
 */
package com.welbenex.etp.transaction.api;

public interface TSManagement extends TransactionService
{
    public void inquireTsQueue(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setTsQueue(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void inquireTsQName(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    /**
     * Java names are case-sensitive, so implementations must spell this setTSQName exactly, unlike
     * inquireTsQName above; a method named setTsQName would not implement it.
     */
    public void setTSQName(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void inquireTsPool(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void inquireTsModel(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void discardTsModel(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
