package com.welbenex.etp.transaction.api;

/**
 * DB2 connection, entry and tran resources, each with inquire, set and discard, in that order.
 */
public interface DatabaseManagement extends TransactionService {
    /**
     * EXEC CICS INQUIRE DB2CONN.
     */
    void inquireDbConn(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS SET DB2CONN.
     */
    void setDbConn(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS DISCARD DB2CONN.
     */
    void discardDbConn(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS INQUIRE DB2ENTRY.
     */
    void inquireDbEntry(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS SET DB2ENTRY.
     */
    void setDbEntry(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS DISCARD DB2ENTRY.
     */
    void discardDbEntry(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS INQUIRE DB2TRAN.
     */
    void inquireDbTran(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS SET DB2TRAN.
     */
    void setDbTran(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS DISCARD DB2TRAN.
     */
    void discardDbTran(TransactionEnvironment env, TransactionTags tags, Object[] args);
}
