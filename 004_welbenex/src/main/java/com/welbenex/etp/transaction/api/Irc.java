/*
 * Inquire and set operations on a TransactionService subtype, both with the shared environment,
 * tags and Object-array inputs.
 */
package com.welbenex.etp.transaction.api;

public interface Irc extends TransactionService
{
    public void inquireIrc(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setIrc(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
