package com.welbenex.etp.transaction.bridge;

/** The facility of a conversation that BridgeFacility.getConversation opens. */
public interface ConversationBridgeFacility extends BridgeFacility
{
}
