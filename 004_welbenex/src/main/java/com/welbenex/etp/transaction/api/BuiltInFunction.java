/*
 * Declares the DEEDIT built-in function as one transaction service operation.
 */
package com.welbenex.etp.transaction.api;

public interface BuiltInFunction extends TransactionService {
    /**
     * EXEC CICS BIF DEEDIT.
     */
    void deedit(TransactionEnvironment env, TransactionTags tags, Object[] args);
}
