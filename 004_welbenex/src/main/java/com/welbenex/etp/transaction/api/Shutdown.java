/*
 * Single operation with environment, tags and Object-array inputs and no return value.
 */
package com.welbenex.etp.transaction.api;

public interface Shutdown extends TransactionService
{
    public void performShutdown(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
