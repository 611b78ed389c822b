/*
 * Ten record-access operations on a TransactionService subtype, all with the shared environment,
 * tags and Object-array inputs and void results.
 */
package com.welbenex.etp.transaction.api;

public interface FileControl extends TransactionService
{
    public void delete(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    /**
     * read and write share name and parameter types with Spool.read and Spool.write, so one class
     * implementing both interfaces would have a single body for each.
     */
    public void read(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void write(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    /**
     * startBr, readNext, readPrev, resetBr and endBr form a browse group by name, but the
     * interface itself enforces no call order among them.
     */
    public void startBr(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void endBr(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

   public void readNext(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void readPrev(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void resetBr(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void rewrite(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void unlock(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

}
