package com.welbenex.etp.transaction.api;

/**
 * Document lifecycle: create comes first, insert, retrieve and set act on an existing document,
 * and destroy ends it.
 */
public interface Document extends TransactionService {
    /**
     * EXEC CICS DOCUMENT CREATE.
     */
    void create(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * EXEC CICS DOCUMENT INSERT.
     */
    void insert(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * EXEC CICS DOCUMENT RETRIEVE.
     */
    void retrieve(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * EXEC CICS DOCUMENT SET.
     */
    void set(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * EXEC CICS DOCUMENT DESTROY.
     */
    void destroy(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);
}
