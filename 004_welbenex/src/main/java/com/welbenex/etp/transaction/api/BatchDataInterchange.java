package com.welbenex.etp.transaction.api;

/**
 * Batch data interchange commands, plus a getter for the destination ID.
 */
public interface BatchDataInterchange extends TransactionService {

    /**
     * Returns the destination ID.
     */
    String getDestinationId();

    /**
     * EXEC CICS ISSUE ABORT.
     */
    void abort(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE ADD.
     */
    void add(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE END.
     */
    void end(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE ERASE.
     */
    void erase(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE NOTE.
     */
    void note(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE QUERY.
     */
    void query(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE RECEIVE.
     */
    void receive(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE REPLACE.
     */
    void replace(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE SEND.
     */
    void send(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE WAIT.
     */
    void wait(TransactionEnvironment env, TransactionTags tags, Object[] args);
}
