/*
 * Groups six operations under one TransactionService subtype. Each takes the transaction
 * environment, the tags and a positional Object array and returns nothing, so any result has to
 * reach the caller some way other than a return value.
 */
package com.welbenex.etp.transaction.api;

public interface Ejb extends TransactionService
{
    public void link(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void create(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void remove(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void get(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void set(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void find(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
