/*
 * Lazily builds one TransactionQueueJMS per queue name and caches it per factory instance, so
 * repeated obtainTransactionQueue calls with the same name return the same object.
 */
package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.util.Hashtable;

/**
 * TransactionQueueFactoryJMS produces TransactionQueue objects that reference JMS queues. Queue objects are
 * stored in a Hashtable.
 */
public class TransactionQueueFactoryJMS extends TransactionQueueFactory {

    // Data
    private Hashtable<String, TransactionQueueJMS> instances = new Hashtable<String, TransactionQueueJMS>();

    @Override
    public TransactionQueue obtainTransactionQueue(String queue, TransactionEnvironment environment) {
        TransactionQueueJMS result = instances.get(queue);
        if (result == null) {
            result = new TransactionQueueJMS(queue, environment);
            instances.put(queue, result);
        }
        return result;
    }

    @Override
    public boolean exists(String queue, TransactionEnvironment environment) {
        // True only after obtainTransactionQueue has run for this name on this factory; a null
        // name makes Hashtable throw NullPointerException.
        return instances.containsKey(queue);
    }

}
