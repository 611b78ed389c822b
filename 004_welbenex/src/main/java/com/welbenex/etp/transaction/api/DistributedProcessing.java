package com.welbenex.etp.transaction.api;

/**
 * Distributed and terminal conversation commands. receive and send share their signatures with the
 * methods of the same name in BatchDataInterchange.
 */
public interface DistributedProcessing extends TransactionService {

    /**
     * EXEC CICS ALLOCATE.
     */
    void allocate(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS BUILD ATTACH.
     */
    void buildAttach(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CONNECT PROCESS.
     */
    void connectProcess(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CONVERSE.
     */
    void converse(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS EXTRACT ATTACH.
     */
    void extractAttach(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS EXTRACT ATTRIBUTES.
     */
    void extractAttributes(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS EXTRACT LOGONMSG.
     */
    void extractLogonMsg(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS EXTRACT PROCESS.
     */
    void extractProcess(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS EXTRACT TCT.
     */
    void extractTCT(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS FREE.
     */
    void free(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE ABEND.
     */
    void issueAbend(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE CONFIRMATION.
     */
    void issueConfirmation(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE COPY.
     */
    void issueCopy(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE DISCONNECT.
     */
    void issueDisconnect(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE ENDFILE.
     */
    void issueEndFile(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE ENDOUTPUT.
     */
    void issueEndOutput(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE EODS.
     */
    void issueEods(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE ERASEAUP.
     */
    void issueEraseAup(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE ERROR.
     */
    void issueError(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE LOAD.
     */
    void issueLoad(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE PASS.
     */
    void issuePass(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE PREPARE.
     */
    void issuePrepare(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE PRINT.
     */
    void issuePrint(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE RESET.
     */
    void issueReset(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ISSUE SIGNAL.
     */
    void issueSignal(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS POINT.
     */
    void point(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS RECEIVE.
     */
    void receive(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS SEND.
     */
    void send(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS WAIT SIGNAL.
     */
    void waitSignal(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS WAIT TERMINAL.
     */
    void waitTerminal(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS WAIT CONVID.
     */
    void waitConvid(TransactionEnvironment env, TransactionTags tags, Object[] args);
}
