package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.util.Hashtable;

/**
 * TransactionQueueFactoryINTERNAL produces INTERNAL TransactionQueue objects.
 */
public class TransactionQueueFactoryINTERNAL extends TransactionQueueFactory {

    // The list of INTERNAL TransactionQueues
    private Hashtable<String, TransactionQueue> queues = new Hashtable<String, TransactionQueue>();

    /**
     * Returns the cached queue for a name, creating a TransactionQueueBase on first request; the
     * environment is ignored, so every caller shares one instance per name.
     */
    @Override
    public TransactionQueue obtainTransactionQueue(String queue,
                                    TransactionEnvironment environment) {
        // Hashtable rejects a null key, so a null queue name throws here instead of being created.
        TransactionQueue result = queues.get(queue);
        if (result != null) {
            return result;
        } else {
            result = new TransactionQueueBase();      // Create a new TransactionQueue
            queues. put(queue, result);
            return result;
        }
    }

    @Override
    public boolean exists(String queue, TransactionEnvironment environment) {
        // True only after obtainTransactionQueue has been called for this name.
        return queues.containsKey(queue);         // Queue exists only if it exists in hash table
    }

}
