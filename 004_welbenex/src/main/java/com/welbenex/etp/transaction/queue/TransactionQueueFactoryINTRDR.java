/*
 * Hands out one TransactionQueueINTRDR per queue name, creating it on the first request and
 * caching it in this factory's Hashtable so that later requests for that name reuse it.
 */
package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.util.Hashtable;

/**
 * TransactionQueueFactoryINTRDR produces INTRDR TransactionQueue objects.
 */
public class TransactionQueueFactoryINTRDR extends TransactionQueueFactory {

    // The list of INTRDR TransactionQueues
    private Hashtable<String, TransactionQueueINTRDR> instances = new Hashtable<String, TransactionQueueINTRDR>();

    @Override
    public TransactionQueue obtainTransactionQueue(String queue,
            TransactionEnvironment environment) {
        TransactionQueueINTRDR result = instances.get(queue);
        if (result == null) {
            // The environment is used only here, on first creation; later calls that pass another
            // environment still get this instance.
            result = new TransactionQueueINTRDR(queue, environment);
            instances.put(queue, result);
        }
        return result;
    }

    @Override
    public boolean exists(String queue, TransactionEnvironment environment) {
        return instances.containsKey(queue);
    }

}
