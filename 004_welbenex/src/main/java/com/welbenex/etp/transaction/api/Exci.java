/*
 * Two inquiry operations, each with the shared environment, tags and Object-array inputs and a
 * void result.
 */
package com.welbenex.etp.transaction.api;

public interface Exci extends TransactionService
{
    public void inquireRrms(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void inquireExci(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
