/*
 * Declares the CFDT pool inquiry as a single transaction service operation.
 */
package com.welbenex.etp.transaction.api;

public interface CfdtPool extends TransactionService {

    /**
     * EXEC CICS INQUIRE CFDTPOOL.
     */
    void inquireCfdtPool(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

}
