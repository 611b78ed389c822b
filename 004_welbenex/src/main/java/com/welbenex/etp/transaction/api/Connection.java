package com.welbenex.etp.transaction.api;

/**
 * Connection inquiry and control, including ENDAFFINITY and discard.
 */
public interface Connection extends TransactionService {
    /**
     * EXEC CICS INQUIRE CONNECTION.
     */
    void inquireConnection(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * EXEC CICS SET CONNECTION.
     */
    void setConnection(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * EXEC CICS PERFORM ENDAFFINITY.
     */
    void performEndAffinity(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * EXEC CICS DISCARD CONNECTION.
     */
    void discardConnection(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);
}
