package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * TransactionQueueFactorySESSION produces session-level TransactionQueue objects.
 * TransactionQueues are stored on the <code>TransactionEnvironment</code>.
 */
public class TransactionQueueFactorySESSION extends TransactionQueueFactory {

    // Constants
    public static final String QUEUE = "queue.session.";

    /**
     * Queues live in the environment itself, so each environment holds its own set under the same
     * names.
     */
    @Override
    public TransactionQueue obtainTransactionQueue(String queue, TransactionEnvironment environment) {
        // The key is the prefix plus the name, e.g. "q1" becomes "queue.session.q1".
        TransactionQueue result = (TransactionQueue)environment.getObject(QUEUE + queue);
        if (result != null) {
            return result;       // Found it in the environment, return it
        }
        result = new TransactionQueueBase();      // Create a new TransactionQueue
        environment.setObject(QUEUE + queue, result);  // Store it in the environment
        return result;
    }

    @Override
    public boolean exists(String queue, TransactionEnvironment environment) {
        // Unlike the other factories, this checks the environment, not a local table.
        return environment.getObject(QUEUE + queue) != null;
    }

}
