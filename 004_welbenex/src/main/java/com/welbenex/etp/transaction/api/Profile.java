/*
 * Inquire and discard operations on a TransactionService subtype, both with environment, tags and
 * Object-array inputs.
 */
package com.welbenex.etp.transaction.api;

public interface Profile extends TransactionService
{
    public void inquireProfile(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void discardProfile(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
