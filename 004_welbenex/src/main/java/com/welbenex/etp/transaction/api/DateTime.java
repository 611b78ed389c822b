package com.welbenex.etp.transaction.api;

/**
 * Time commands: ASKTIME ABSTIME reads the time and FORMATTIME formats it.
 */
public interface DateTime extends TransactionService {
    /**
     * EXEC CICS ASKTIME ABSTIME.
     */
    void askTimeAbstime(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS FORMATTIME.
     */
    void formatTime(TransactionEnvironment env, TransactionTags tags, Object[] args);
}
