/*
 * Inquire and discard operations on a TransactionService subtype, both with the shared three
 * inputs and void results.
 */
package com.welbenex.etp.transaction.api;

public interface Partner extends TransactionService
{
    public void inquirePartner(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void discardPartner(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

}
