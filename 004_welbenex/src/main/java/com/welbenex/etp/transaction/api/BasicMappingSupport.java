package com.welbenex.etp.transaction.api;

/**
 * BMS terminal commands. Every method takes the environment, the tags and a positional Object
 * array, so each method's signature alone does not show which options a caller may pass.
 */
public interface BasicMappingSupport extends TransactionService {

    /**
     * EXEC CICS RECEIVE MAP.
     */
    void receiveMap(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS RECEIVE INTO.
     */
    void receiveInto(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS RECEIVE SET.
     */
    void receiveSet(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS SEND MAP.
     */
    void sendMap(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS SEND TEXT.
     */
    void sendText(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS SEND PAGE.
     */
    void sendPage(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS PURGE MESSAGE.
     */
    void purgeMessage(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ROUTE.
     */
    void route(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS RECEIVE PARTN.
     */
    void receivePartn(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS SEND PARTNSET.
     */
    void sendPartnSet(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS SEND CONTROL.
     */
    void sendControl(TransactionEnvironment env, TransactionTags tags, Object[] args);
}
