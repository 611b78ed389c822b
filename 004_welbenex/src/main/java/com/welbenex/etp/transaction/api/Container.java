package com.welbenex.etp.transaction.api;

/**
 * Container commands, including move and a three-step browse. Delete, get and put have the same
 * signatures as in Bts.
 */
public interface Container extends TransactionService {
    /**
     * EXEC CICS DELETE CONTAINER.
     */
    void deleteContainer(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * EXEC CICS GET CONTAINER.
     */
    void getContainer(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * EXEC CICS PUT CONTAINER.
     */
    void putContainer(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * EXEC CICS MOVE CONTAINER.
     */
    void moveContainer(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * EXEC CICS STARTBROWSE CONTAINER.
     */
    void startBrowseContainer(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * EXEC CICS GETNEXT CONTAINER.
     */
    void getNextContainer(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * EXEC CICS ENDBROWSE CONTAINER.
     */
    void endBrowseContainer(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);
}
