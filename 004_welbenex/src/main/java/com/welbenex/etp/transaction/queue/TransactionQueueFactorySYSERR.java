package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * TransactionQueueFactorySYSERR produces a single system error TransactionQueue.
 */
public class TransactionQueueFactorySYSERR extends TransactionQueueFactory {

    // A single SYSERR TransactionQueue serves all requests
    private TransactionQueueSYSERR transactionQueueSYSERR = new TransactionQueueSYSERR();

    /**
     * Every request shares the single TransactionQueueSYSERR instance, whatever the name or
     * environment.
     */
    @Override
    public TransactionQueue obtainTransactionQueue(String destination, TransactionEnvironment environment) {
        return transactionQueueSYSERR;                 // Always return the same object
    }

    @Override
    public boolean exists(String destination, TransactionEnvironment environment) {
        // Any destination is reported as existing.
        return true;                                // Destination always exists
    }

}
