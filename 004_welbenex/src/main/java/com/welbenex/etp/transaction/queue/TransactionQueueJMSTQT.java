package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * TransactionQueueJMSTQT uses a JMS <code>TemporaryQueue</code> when responses are expected.
 */
public class TransactionQueueJMSTQT extends TransactionQueueJMSTQ {

    /**
     * Constructor: <i>uri</i> is the queue name in the JavaBean file
     */
    public TransactionQueueJMSTQT(String identifier, TransactionEnvironment environment) {
        // Construction opens the connection, session and temporary queue immediately.
        super(identifier, environment);
    }

    @Override
    public void end() {
        // Commit happens before close, so the commit runs on a still-open session.
        super.end();                // Commit changes
        close();                    // Close queue instance
    }

    @Override
    public void abend() {
        // Rollback happens before close, so the rollback runs on a still-open session.
        super.abend();              // Rollback changes
        close();                    // Close queue instance
    }

}
