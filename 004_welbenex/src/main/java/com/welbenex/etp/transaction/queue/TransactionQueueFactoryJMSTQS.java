package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.util.Hashtable;

/**
 * TransactionQueueFactoryJMSTQS produces TransactionQueue objects that reference JMS
 * <code>TemporaryQueue</code> objects. The queues are stored in the <code>TransactionEnvironment</code>.
 */
public class TransactionQueueFactoryJMSTQS extends TransactionQueueFactory {

    // Constants
    public static final String QUEUE = "queue.jmstqs.";

    // Data
    private Hashtable<String, TransactionQueue> instances = new Hashtable<String, TransactionQueue>();   //NOSONAR

    /**
     * Looks first in this factory's table, then in the environment, and only then builds a new
     * temporary queue.
     */
    @Override
    public TransactionQueue obtainTransactionQueue(String queue, TransactionEnvironment environment) {
        TransactionQueue result = instances.get(queue);
        if (result != null && result == environment.getObject(QUEUE + queue)) {
            return result;       // Case (1): it is in our hashtable, return it
        }
        // The environment key is the prefix plus the name, e.g. "orders" becomes
        // "queue.jmstqs.orders".
        result = (TransactionQueue)environment.getObject(QUEUE + queue);
        if (result != null) {
            return result;       // Case (2): found it in the environment, return it
        }
        if (result == null) {
            // Building the queue opens JMS resources in its constructor, so a failure there throws
            // before anything is cached.
            result = new TransactionQueueJMSTQS(queue, environment);
            instances.put(queue, result);
        }
        // Only a newly built queue is stored in the environment; a queue found in steps one or two
        // is not stored again.
        environment.setObject(QUEUE + queue, result);  // Save instance in the environment
        return result;
    }

    @Override
    public boolean exists(String queue, TransactionEnvironment environment) {
        // A queue seen only in the environment counts as absent here.
        return instances.containsKey(queue);       // Only the hashtable is checked
    }

}
