/*
 * Two operations, getMain and freeMain, on a TransactionService subtype, both with environment,
 * tags and an Object array.
 */
package com.welbenex.etp.transaction.api;

public interface StorageControl extends TransactionService
{
    public void freeMain(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void getMain(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

}
