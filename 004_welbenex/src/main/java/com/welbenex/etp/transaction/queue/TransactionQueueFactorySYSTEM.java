package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * TransactionQueueFactorySYSTEM produces a single system TransactionQueue.
 */
public class TransactionQueueFactorySYSTEM extends TransactionQueueFactory {

    // A single SYSTEM TransactionQueue serves all requests
    private TransactionQueueSYSTEM transactionQueueSYSTEM = new TransactionQueueSYSTEM();

    /**
     * Every request shares the single TransactionQueueSYSTEM instance, whatever the name or
     * environment.
     */
    @Override
    public TransactionQueue obtainTransactionQueue(String destination, TransactionEnvironment environment) {
        return transactionQueueSYSTEM;                 // Always return the same object
    }

    @Override
    public boolean exists(String destination, TransactionEnvironment environment) {
        // Any destination is reported as existing.
        return true;                                // Destination always exists
    }

}
