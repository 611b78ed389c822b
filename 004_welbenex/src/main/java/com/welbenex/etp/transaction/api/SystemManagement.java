/*
 * Inquire and set operations on a TransactionService subtype, both with the shared three inputs
 * and void results.
 */
package com.welbenex.etp.transaction.api;

public interface SystemManagement extends TransactionService
{
    public void inquireSystem(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setSystem(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
