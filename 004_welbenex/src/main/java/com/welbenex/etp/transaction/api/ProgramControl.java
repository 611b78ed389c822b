/*
 * Five operations on a TransactionService subtype with the shared three inputs and void results.
 */
package com.welbenex.etp.transaction.api;

public interface ProgramControl extends TransactionService
{
    /**
     * link shares name and parameter types with Ejb.link, so a class implementing both interfaces
     * would serve both with one method.
     */
    public void link(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void load(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void release(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void returnControl(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void xctl(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
