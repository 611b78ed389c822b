package com.welbenex.etp.transaction.api;

/**
 * CREATE commands, one per resource type. DB2 resources use the Db prefix, so createDbConn stands
 * for CREATE DB2CONN, and the same holds for the entry and tran methods.
 */
public interface Creation extends TransactionService {

    /**
     * EXEC CICS CREATE PROGRAM.
     */
    void createProgram(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE MAPSET.
     */
    void createMapSet(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE PARTITIONSET.
     */
    void createPartitionSet(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE TRANSACTION.
     */
    void createTransaction(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE PROFILE.
     */
    void createProfile(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE TYPETERM.
     */
    void createTypeTerm(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE CONNECTION.
     */
    void createConnection(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE TERMINAL.
     */
    void createTerminal(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE SESSIONS.
     */
    void createSessions(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE FILE.
     */
    void createFile(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE LSRPOOL.
     */
    void createLsrPool(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE PARTNER.
     */
    void createPartner(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE TRANCLASS.
     */
    void createTranClass(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE TDQUEUE.
     */
    void createTdQueue(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE JOURNALMODEL.
     */
    void createJournalModel(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE DB2CONN.
     */
    void createDbConn(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE DB2ENTRY.
     */
    void createDbEntry(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE DB2TRAN.
     */
    void createDbTran(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE PROCESSTYPE.
     */
    void createProcessType(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE TSMODEL.
     */
    void createTsModel(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE ENQMODEL.
     */
    void createEnqModel(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE REQUESTMODEL.
     */
    void createRequestModel(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE DOCTEMPLATE.
     */
    void createDocTemplate(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CREATE TCPIPSERVICE.
     */
    void createTcpIpService(TransactionEnvironment env, TransactionTags tags, Object[] args);
}
