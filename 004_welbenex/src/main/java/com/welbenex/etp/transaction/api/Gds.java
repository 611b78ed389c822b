/*
 * Fourteen operations on a TransactionService subtype, each taking environment, tags and an Object
 * array and returning void.
 */
package com.welbenex.etp.transaction.api;

public interface Gds extends TransactionService
{
    public void allocate(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    /**
     * assign matches ExecuteInterfaceProgram.assign in name and parameter types, so a class
     * implementing both interfaces supplies one method for the two.
     */
    public void assign(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void connectProcess(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void extractAttributes(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void extractProcess(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void free(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void issueAbend(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void issueConfirmation(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void issueError(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void issuePrepare(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void issueSignal(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void receive(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    public void send(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
    /**
     * This wait overloads Object.wait rather than overriding it, because its parameter list
     * differs. Calling wait() with no arguments still reaches the monitor wait inherited from
     * Object, which needs the object's lock.
     */
    public void wait(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
