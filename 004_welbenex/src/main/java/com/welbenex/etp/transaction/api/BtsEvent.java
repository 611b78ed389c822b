package com.welbenex.etp.transaction.api;

/**
 * BTS events and timers; timers sit here beside the input and composite events.
 */
public interface BtsEvent extends TransactionService {
    /**
     * EXEC CICS DEFINE INPUTEVENT.
     */
    void defineInputEvent(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS DEFINE COMPOSITEEVENT.
     */
    void defineCompositeEvent(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS DELETE EVENT.
     */
    void deleteEvent(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ADD SUBEVENT.
     */
    void addSubevent(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS REMOVE SUBEVENT.
     */
    void removeSubevent(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS TEST EVENT.
     */
    void testEvent(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS RETRIEVE REATTACH EVENT.
     */
    void retrieveReattachEvent(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS RETRIEVE SUBEVENT.
     */
    void retrieveSubevent(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS DEFINE TIMER.
     */
    void defineTimer(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS DELETE TIMER.
     */
    void deleteTimer(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CHECK TIMER.
     */
    void checkTimer(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS FORCE TIMER.
     */
    void forceTimer(TransactionEnvironment env, TransactionTags tags, Object[] args);
}
