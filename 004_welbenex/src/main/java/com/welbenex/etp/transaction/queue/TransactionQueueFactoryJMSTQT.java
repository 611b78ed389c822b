/*
 * Keeps one TransactionQueueJMSTQT per queue name in this factory's Hashtable, building it on the
 * first request and returning the cached object afterwards.
 */
package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.util.Hashtable;

/**
 * TransactionQueueFactoryJMSTQT produces TransactionQueue objects that reference JMS
 * <code>TemporaryQueue</code> objects. Queue objects are stored in a Hashtable.
 */
public class TransactionQueueFactoryJMSTQT extends TransactionQueueFactory {

    // Data
    private Hashtable<String, TransactionQueueJMSTQT> instances = new Hashtable<String, TransactionQueueJMSTQT>();

    @Override
    public TransactionQueue obtainTransactionQueue(String queue, TransactionEnvironment environment) {
        TransactionQueueJMSTQT result = instances.get(queue);
        if (result == null) {
            // Construction opens the JMS connection, session and temporary queue at once, so a
            // naming or JMS failure surfaces here as a TransactionException and nothing is cached.
            result = new TransactionQueueJMSTQT(queue, environment);
            instances.put(queue, result);
        }
        return result;
    }

    @Override
    public boolean exists(String queue, TransactionEnvironment environment) {
        return instances.containsKey(queue);
    }

}
