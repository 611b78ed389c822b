package com.welbenex.etp.transaction.api;

/**
 * Declares conversation calls (allocate, converse, send, receive, extract, issue), then
 * define-style groups for property sets, nodes, pools, targets and connections, all on one
 * TransactionService subtype. Every method takes the same environment, tags and Object array and
 * returns void, so a concrete implementation has to provide every one of them.
 */
public interface Fepi extends TransactionService
{
    public void requestPassTicket(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    /**
     * apNoop and spNoop are distinct methods with the same signature, and nothing in their types
     * tells them apart, so a caller has to pick one by name.
     */
    public void apNoop(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void allocatePassConvid(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void allocatePool(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    /**
     * The formatted and datastream variants of converse, receive and send have identical
     * signatures, so the Object array cannot tell them apart; the choice is made only by which
     * method is invoked.
     */
    public void converseFormatted(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void converseDatastream(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void extractConv(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void extractField(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void extractStsn(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void extractFree(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void issue(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void receiveFormatted(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void receiveDatastream(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void sendFormatted(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void sendDatastream(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    /**
     * start has the same name and parameter types as IntervalControl.start, so a class
     * implementing both interfaces gets one method body serving both.
     */
    public void start(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void spNoop(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    /**
     * Property sets get inquire, install and discard here, while nodes, pools and targets below
     * each add set-style and list-style calls.
     */
    public void inquirePropertySet(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void installPropertySet(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void discardPropertySet(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void inquireNode(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setNode(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setNodeList(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void installNodeList(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    /**
     * addPool and deletePool are separate from installPool and discardPool further down, and
     * changing one pair leaves the other untouched.
     */
    public void addPool(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void deletePool(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    /**
     * discardNodeList is declared among the pool methods; the order of declarations in an
     * interface has no effect on behaviour.
     */
    public void discardNodeList(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void inquirePool(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setPool(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setPoolList(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void installPool(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void discardPool(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void inquireTarget(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setTarget(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setTargetList(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void installTargetList(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void discardTargetList(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void inquireConnection(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

    public void setConnection(TransactionEnvironment transactionEnv, TransactionTags tags, Object[] parameters);

}
