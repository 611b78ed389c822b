/*
 * Fifteen short-named operations on a TransactionService subtype, each taking environment, tags
 * and an Object array and returning nothing.
 */
package com.welbenex.etp.transaction.api;

public interface MessageQueue extends TransactionService
{
    public void back(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void begin(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    /**
     * close and open match Spool.close and Spool.open in name and parameter types, so a class
     * implementing both interfaces would share one body for each.
     */
    public void close(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void cmit(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void conn(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void connx(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void disc(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    /**
     * get and set collide the same way with Ejb.get and Ejb.set.
     */
    public void get(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void inq(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void log(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void open(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void put(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    /**
     * put1 is a separately named method, not an overload of put; the two share a parameter list
     * and differ only by name.
     */
    public void put1(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void set(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void sync(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);
}
