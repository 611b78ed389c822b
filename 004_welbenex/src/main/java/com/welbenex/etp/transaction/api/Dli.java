package com.welbenex.etp.transaction.api;

/**
 * EXEC DLI commands. Method names expand the short DL/I codes: GN becomes getNext, GNP
 * getNextInParent, GU getUnique and POS position.
 */
public interface Dli extends TransactionService {
    /**
     * EXEC DLI DELETE.
     */
    void delete(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI GN.
     */
    void getNext(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI GNP.
     */
    void getNextInParent(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI GU.
     */
    void getUnique(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI INSERT.
     */
    void insert(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI POS.
     */
    void position(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI REPLACE.
     */
    void replace(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI RETRIEVE.
     */
    void retrieve(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI SCHEDULE.
     */
    void schedule(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI TERMINATE.
     */
    void terminate(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI ACCEPT.
     */
    void accept(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI CHECKPOINT.
     */
    void checkpoint(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI DEQ.
     */
    void deq(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI LOAD.
     */
    void load(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI LOG.
     */
    void log(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI QUERY.
     */
    void query(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI REFRESH.
     */
    void refresh(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI ROLB.
     */
    void rolb(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI ROLL.
     */
    void roll(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI ROLS.
     */
    void rols(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI SETS.
     */
    void sets(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI SETU.
     */
    void setu(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI STATISTICS.
     */
    void statistics(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI SYMCHKP.
     */
    void symchkp(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC DLI XRST.
     */
    void xrst(TransactionEnvironment env, TransactionTags tags, Object[] args);
}
