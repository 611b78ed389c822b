/*
 * Declares process, activity, container, event and timer operations as one transaction service.
 * Each method takes the same three parameters: the environment, the tags and a positional argument
 * array. Each one returns void, so any answer reaches the caller only through those parameters or
 * other side effects. The browse methods come in start, get-next and end sets for activities,
 * containers, events, processes and timers.
 */
package com.welbenex.etp.transaction.api;

public interface Activity extends TransactionService {
    /**
     * Process-type operations (inquire, set and discard) use the same parameter shape as every
     * other method in this interface.
     */
    void inquireProcessType(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void setProcessType(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void discardProcessType(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * These single-item inquiries cover the activity id, containment, event and process; none of
     * them returns a value.
     */
    void inquireActId(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void inquireContain(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void inquireEvent(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void inquireProcess(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * Activity browse set: by their names, one start call and one end call surround repeated
     * get-next calls.
     */
    void startBrowseActivity(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void getNextActivity(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void endBrowseActivity(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * Container browse set, with the same start, get-next and end pattern as the activity set
     * above.
     */
    void startBrowseContainer(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void getNextContainer(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void endBrowseContainer(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void startBrowseEvent(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void getNextEvent(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void endBrowseEvent(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void startBrowseProcess(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void getNextProcess(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void endBrowseProcess(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    /**
     * The timer inquiry sits apart from the timer browse set that follows it.
     */
    void inquireTimer(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void startBrowseTimer(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void getNextTimer(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);

    void endBrowseTimer(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);
}
