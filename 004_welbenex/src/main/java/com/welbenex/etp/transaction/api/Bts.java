package com.welbenex.etp.transaction.api;

/**
 * BTS activity and process commands. The ACQ variants act on the acquired process or activity,
 * while the plain variants name their target.
 */
public interface Bts extends TransactionService {
    /**
     * EXEC CICS DEFINE ACTIVITY.
     */
    void defineActivity(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS DEFINE PROCESS.
     */
    void defineProcess(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS RUN ACTIVITY.
     */
    void runActivity(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS RUN ACQPROCESS.
     */
    void runACQProcess(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ACQUIRE PROCESS.
     */
    void acquireProcess(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS ACQUIRE ACTIVITYID.
     */
    void acquireActivityId(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS DELETE CONTAINER.
     */
    void deleteContainer(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS GET CONTAINER.
     */
    void getContainer(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS PUT CONTAINER.
     */
    void putContainer(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS RESET ACTIVITY.
     */
    void resetActivity(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CHECK ACTIVITY.
     */
    void checkActivity(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CANCEL ACTIVITY.
     */
    void cancelActivity(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CANCEL ACQPROCESS.
     */
    void cancelACQProcess(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS SUSPEND ACTIVITY.
     */
    void suspendActivity(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS SUSPEND ACQPROCESS.
     */
    void suspendACQProcess(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS RESUME ACTIVITY.
     */
    void resumeActivity(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS RESUME ACQPROCESS.
     */
    void resumeACQProcess(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS DELETE ACTIVITY.
     */
    void deleteActivity(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS LINK ACQPROCESS.
     */
    void linkACQProcess(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS LINK ACTIVITY.
     */
    void linkActivity(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CANCEL ACQACTIVITY.
     */
    void cancelACQActivity(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS RUN ACQACTIVITY.
     */
    void runACQActivity(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS LINK ACQACTIVITY.
     */
    void linkACQActivity(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS SUSPEND ACQACTIVITY.
     */
    void suspendACQActivity(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS RESUME ACQACTIVITY.
     */
    void resumeACQActivity(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CHECK ACQPROCESS.
     */
    void checkACQProcess(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS CHECK ACQACTIVITY.
     */
    void checkACQActivity(TransactionEnvironment env, TransactionTags tags, Object[] args);

    /**
     * EXEC CICS RESET ACQPROCESS.
     */
    void resetACQProcess(TransactionEnvironment env, TransactionTags tags, Object[] args);
}
