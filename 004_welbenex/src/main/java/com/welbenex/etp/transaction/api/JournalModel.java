/*
 * Three operations, inquire and discard of a model plus a stream-name inquiry, each with
 * environment, tags and Object-array inputs.
 */
package com.welbenex.etp.transaction.api;

public interface JournalModel extends TransactionService
{
    public void inquireJournalModel(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void discardJournalModel(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void inquireStreamName(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
