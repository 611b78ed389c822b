package com.welbenex.etp.transaction.api;

/**
 * Inquiry and discard of autoinstall models; there is no set command here.
 */
public interface AutoInstallModel extends TransactionService {

    /**
     * EXEC CICS INQUIRE AUTINSTMODEL
     */
    void inquireAutInstModel(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS DISCARD AUTINSTMODEL
     */
    void discardAutInstModel(TransactionEnvironment env, TransactionTags transactionTags, Object[] args);
}
