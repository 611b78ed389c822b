package com.welbenex.etp.transaction.api;

/**
 * Named counters (COUNTER) and double-word counters (DCOUNTER). Each operation appears in both
 * forms with matching names.
 */
public interface Counter extends TransactionService {
    /**
     * EXEC CICS DEFINE COUNTER.
     */
    void defineCounter(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS GET COUNTER.
     */
    void getCounter(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS UPDATE COUNTER.
     */
    void updateCounter(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS DELETE COUNTER.
     */
    void deleteCounter(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS REWIND COUNTER.
     */
    void rewindCounter(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS QUERY COUNTER.
     */
    void queryCounter(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS DEFINE DCOUNTER.
     */
    void defineDCounter(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS GET DCOUNTER.
     */
    void getDCounter(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS UPDATE DCOUNTER.
     */
    void updateDCounter(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS DELETE DCOUNTER.
     */
    void deleteDCounter(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS REWIND DCOUNTER.
     */
    void rewindDCounter(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS QUERY DCOUNTER.
     */
    void queryDCounter(TransactionEnvironment env, TransactionTags tags, Object[] args);
}
