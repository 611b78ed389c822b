package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.util.Hashtable;

/**
 * TransactionQueueFactoryPIPE produces TransactionQueue objects that implement PIPEs.
 * <p>
 * The TransactionQueue instances are cached on a <code>Hashtable</code> with
 * the <i>name</i> as the key.
 */
public class TransactionQueueFactoryPIPE extends TransactionQueueFactory {

    // Data
    private Hashtable<String, TransactionQueuePIPE> instances = new Hashtable<String, TransactionQueuePIPE>();

    /**
     * One TransactionQueuePIPE per name, built with the first caller's environment and reused
     * afterwards.
     */
    @Override
    public TransactionQueue obtainTransactionQueue(String queue,
            TransactionEnvironment environment) {
        // Get-then-put is not atomic, so concurrent first requests may build two pipes.
        TransactionQueuePIPE result = instances.get(queue);
        if (result == null) {
            result = new TransactionQueuePIPE(queue, environment);
            instances.put(queue, result);
        }
        return result;
    }

    @Override
    public boolean exists(String queue, TransactionEnvironment environment) {
        // True only for names already obtained here.
        return instances.containsKey(queue);
    }

}
