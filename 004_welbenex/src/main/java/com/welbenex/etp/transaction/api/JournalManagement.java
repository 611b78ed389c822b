/*
 * Five operations on a TransactionService subtype: the Num variants offer inquire and set, and the
 * Name variants offer inquire, set and discard. All take the shared three inputs and return void.
 */
package com.welbenex.etp.transaction.api;

public interface JournalManagement extends TransactionService
{
    public void inquireJournalNum(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setJournalNum(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void discardJournalName(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void inquireJournalName(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setJournalName(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
