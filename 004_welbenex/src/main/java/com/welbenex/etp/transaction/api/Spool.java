/*
 * Twelve operations on a TransactionService subtype, all with environment, tags and an Object
 * array and a void result. Besides the generic open, read, write and close calls there are
 * specialised open, write and close variants.
 */
package com.welbenex.etp.transaction.api;

public interface Spool extends TransactionService
{
    /**
     * close, open, read and write collide by signature with MessageQueue.close and open and with
     * FileControl.read and write, so a class implementing Spool together with either would share
     * those bodies.
     */
    public void close(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void open(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void read(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void write(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void openReport(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void openJCL(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void openResume(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void openSCS(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void openT3270(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void writeReport(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void writeMapName(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void closeReport(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

}
