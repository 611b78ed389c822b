/*
 * Eight operations on a TransactionService subtype, each with environment, tags and an Object
 * array and no return value.
 */
package com.welbenex.etp.transaction.api;

public interface IntervalControl extends TransactionService
{
    public void cancel(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void delay(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void post(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void retrieve(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    /**
     * start has the same signature as Fepi.start, so one class implementing both would merge them.
     * startAttach and startBrExit are separate methods, not overloads.
     */
    public void start(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void startAttach(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void startBrExit(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void waitEvent(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
