/*
 * Single operation with environment, tags and Object-array inputs and a void result.
 */
package com.welbenex.etp.transaction.api;

public interface ResetTime extends TransactionService
{
    public void performResetTime(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
