/*
 * Three operations (inquire, set and discard) on a TransactionService subtype, each taking
 * environment, tags and an Object array and returning nothing.
 */
package com.welbenex.etp.transaction.api;

public interface File extends TransactionService
{
    public void inquireFile(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setFile(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void discardFile(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

}
