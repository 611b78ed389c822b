package com.welbenex.etp.transaction.bridge;

/** A command that sends to the terminal. */
public interface BridgeSendCommand extends BridgeCommand
{
}
