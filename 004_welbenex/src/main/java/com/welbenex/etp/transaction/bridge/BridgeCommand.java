package com.welbenex.etp.transaction.bridge;

/**
 * A terminal command passed to a facility. Types: 1 SEND CONTROL, 2/3 SEND MAP, 4 SEND PAGE, 16
 * RECEIVE, 17/18 RECEIVE MAP, 19 RECEIVE PARTN, 32 CONVERSE, 48 ROUTE.
 */
public interface BridgeCommand
{
	/**
	 * One of the numbers listed above; DefaultTerminalBridgeFacility.createBridgeCommand maps each
	 * number to its class.
	 */
	int getType();
}
