/*
 * Declares three dump operations as a transaction service; each takes the environment, tags and an
 * argument array.
 */
package com.welbenex.etp.transaction.api;

public interface DumpControl extends TransactionService {
    /**
     * EXEC CICS PERFORM DUMP.
     */
    void performDump(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS DUMP TRANSACTION.
     */
    void dumpTransaction(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * The third dump entry point has the same parameter shape as the other two.
     */
    void dumpCommand(TransactionEnvironment env, TransactionTags tags, Object[] args);
}
