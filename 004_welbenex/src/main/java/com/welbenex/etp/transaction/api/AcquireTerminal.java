/*
 * Declares the terminal-acquire command as a single transaction service operation.
 */
package com.welbenex.etp.transaction.api;

public interface AcquireTerminal extends TransactionService {
    /**
     * EXEC CICS ACQUIRE TERMINAL.
     */
    void acquireTerminal(TransactionEnvironment env, TransactionTags tags, Object[] args);
}
