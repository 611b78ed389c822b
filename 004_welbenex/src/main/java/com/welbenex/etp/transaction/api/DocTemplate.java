package com.welbenex.etp.transaction.api;

/**
 * Document template inquiry and discard.
 */
public interface DocTemplate extends TransactionService {

    /**
     * EXEC CICS INQUIRE DOCTEMPLATE.
     */
    void inquireDocTemplate(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS DISCARD DOCTEMPLATE.
     */
    void discardDocTemplate(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);
}
