/*
 * Six operations on a TransactionService subtype, each with the shared environment, tags and
 * Object array and a void result.
 */
package com.welbenex.etp.transaction.api;

public interface Security extends TransactionService
{
    public void changePassword(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void querySecurity(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void signOff(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    /**
     * signOn and signOff are separate methods, and the interface enforces no order between them,
     * so any pairing is left to callers and implementations.
     */
    public void signOn(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void verifyPassword(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void performSecurity(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

}
