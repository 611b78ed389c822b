/*
 * Three operations on a TransactionService subtype, each taking environment, tags and an Object
 * array and returning nothing.
 */
package com.welbenex.etp.transaction.api;

public interface Operator extends TransactionService
{
    public void writeOperator(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void issueDfhwto(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void transactionMessage(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
