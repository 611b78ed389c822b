/*
 * Inquire, set and discard operations on a TransactionService subtype, each with environment, tags
 * and an Object array and a void result.
 */
package com.welbenex.etp.transaction.api;

public interface Program extends TransactionService
{
    public void inquireProgram(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setProgram(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void discardProgram(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

}
