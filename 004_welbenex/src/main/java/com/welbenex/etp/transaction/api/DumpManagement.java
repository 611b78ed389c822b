package com.welbenex.etp.transaction.api;

/**
 * Dump data set and dump code control, with inquire and set pairs for each.
 */
public interface DumpManagement extends TransactionService {
    /**
     * EXEC CICS INQUIRE DUMPDS.
     */
    void inquireDumpDs(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS SET DUMPDS.
     */
    void setDumpDs(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS INQUIRE TRANDUMPCODE.
     */
    void inquireTranDumpCode(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS SET TRANDUMPCODE.
     */
    void setTranDumpCode(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS INQUIRE SYSDUMPCODE.
     */
    void inquireSysDumpCode(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS SET SYSDUMPCODE.
     */
    void setSysDumpCode(TransactionEnvironment env, TransactionTags tags, Object[] args);
}
