/*
 * Contract for running a linked program with a transaction environment, commarea, bridge facility
 * and key-value environment, plus a close call.
 */
package com.welbenex.etp.transaction.link;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;

public interface Linkable {
	public void link (TransactionEnvironment transactionEnvironment, CommArea commarea,
		BridgeFacility facility, Environment environment);
	public void close ();
}
