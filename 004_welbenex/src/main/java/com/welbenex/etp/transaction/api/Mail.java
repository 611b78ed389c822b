/*
 * Four operations on a TransactionService subtype with the shared three inputs. startBrowse and
 * endBrowse pair by name, though the interface imposes no call order.
 */
package com.welbenex.etp.transaction.api;

public interface Mail extends TransactionService
{
    public void sendMail(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void receiveMail(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void startBrowse(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void endBrowse(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
