package com.welbenex.etp.transaction.bridge;

/** A command that receives from the terminal. */
public interface BridgeReceiveCommand extends BridgeCommand
{
}
