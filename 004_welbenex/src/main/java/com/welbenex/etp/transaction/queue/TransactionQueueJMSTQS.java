package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * TransactionQueueJMSTQS uses a JMS <code>TemporaryQueue</code> when responses are expected.
 */
public class TransactionQueueJMSTQS extends TransactionQueueJMSTQ {

    /**
     * Default constructor.
     */
    public TransactionQueueJMSTQS() {
        super();
    }

    /**
     * Constructor: <i>uri</i> is the queue name in the JavaBean file
     */
    public TransactionQueueJMSTQS(String identifier, TransactionEnvironment environment) {
        // Construction opens the connection, session and temporary queue immediately.
        super(identifier, environment);
    }

}
