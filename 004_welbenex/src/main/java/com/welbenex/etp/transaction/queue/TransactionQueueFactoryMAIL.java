package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.util.Hashtable;

/**
 * TransactionQueueFactoryMAIL produces TransactionQueue objects that implement e-mail.
 * <p>
 * The TransactionQueue instances are cached on a <code>Hashtable</code> with
 * the <i>name</i> as the key.
 */
public class TransactionQueueFactoryMAIL extends TransactionQueueFactory {

    // Data
    private Hashtable<String, TransactionQueueMAIL> instances = new Hashtable<String, TransactionQueueMAIL>();

    /**
     * One TransactionQueueMAIL per name, keyed by the name and built with the first caller's
     * environment.
     */
    @Override
    public TransactionQueue obtainTransactionQueue(String queue,
            TransactionEnvironment environment) {
        // A null name throws from Hashtable rather than creating a queue.
        TransactionQueueMAIL result = instances.get(queue);
        if (result == null) {
            result = new TransactionQueueMAIL(queue, environment);
            instances.put(queue, result);
        }
        return result;
    }

    @Override
    public boolean exists(String queue, TransactionEnvironment environment) {
        // True only after this name has been obtained.
        return instances.containsKey(queue);
    }

}
