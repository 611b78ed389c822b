package com.welbenex.etp.transaction.api;

/**
 * Four operations on a TransactionService subtype, each with the shared environment, tags and
 * Object-array signature and a void result.
 */
public interface Exit extends TransactionService
{
    public void enableProgram(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void disableProgram(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void extractExit(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void inquireExitProgram(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

}
