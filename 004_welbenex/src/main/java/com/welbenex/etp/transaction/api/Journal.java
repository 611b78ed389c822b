/*
 * Six journal operations on a TransactionService subtype, all with environment, tags and an Object
 * array and a void result.
 */
package com.welbenex.etp.transaction.api;

public interface Journal extends TransactionService
{
    public void journal(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    /**
     * The Name and Num variants of wait and write are distinct methods with one signature, so the
     * Object array does not select between them; the called method does.
     */
    public void waitJournal(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void waitJournalName(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void waitJournalNum(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void writeJournalName(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void writeJournalNum(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
