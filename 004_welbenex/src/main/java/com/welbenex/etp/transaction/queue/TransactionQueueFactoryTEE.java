package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.util.Hashtable;

/**
 * TransactionQueueFactoryTEE produces TEE TransactionQueue objects.
 * <p>
 * The TransactionQueue instances are cached on a <code>Hashtable</code> with
 * the <i>name</i> as the key.
 */
public class TransactionQueueFactoryTEE extends TransactionQueueFactory {

    // Data
    private Hashtable<String, TransactionQueueTEE> instances = new Hashtable<String, TransactionQueueTEE>();

    /**
     * One TransactionQueueTEE per name, built with the first caller's environment.
     */
    @Override
    public TransactionQueue obtainTransactionQueue(String queue, TransactionEnvironment environment) {
        TransactionQueueTEE result = instances.get(queue);
        if (result != null) {
            return result;                  // Case (1): it is in our hashtable, return it
        }
        // Get-then-put is not atomic, so concurrent first requests may each build a TEE.
        result = new TransactionQueueTEE(queue, environment);
        instances.put(queue, result);
        return result;
    }

    @Override
    public boolean exists(String queue, TransactionEnvironment environment) {
        // True only for names already obtained here.
        return instances.containsKey(queue);
    }

}
