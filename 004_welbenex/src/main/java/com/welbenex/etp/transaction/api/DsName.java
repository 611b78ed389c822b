package com.welbenex.etp.transaction.api;

/**
 * Data set name inquiry and set.
 */
public interface DsName extends TransactionService {
    /**
     * EXEC CICS INQUIRE DSNAME.
     */
    void inquireDsName(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS SET DSNAME.
     */
    void setDsName(TransactionEnvironment env, TransactionTags tags, Object[] args);
}
