package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * TransactionQueueFactoryNULL produces a single NULL TransactionQueue.
 */
public class TransactionQueueFactoryNULL extends TransactionQueueFactory {

    // A single NULLTransactionQueue serves all requests
    private TransactionQueueNULL transactionQueueNULL = new TransactionQueueNULL();

    /**
     * Every name and environment maps to the same TransactionQueueNULL instance, so state in it is
     * shared by all callers.
     */
    @Override
    public TransactionQueue obtainTransactionQueue(String destination, TransactionEnvironment environment) {
        return transactionQueueNULL;                 // Always return the same object
    }

    @Override
    public boolean exists(String destination, TransactionEnvironment environment) {
        // Any destination is reported as existing, even one never obtained.
        return true;                                // Destination always exists
    }

}
