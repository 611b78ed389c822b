package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;

/** LINK inside the task: runs the program in the caller's transaction environment. */
public interface LinkDispatcherLocal
{
	/**
	 * The caller's COMMAREA is current again after the program returns or abends.
	 */
	void link(String tranid, String program, CommArea commarea, CommChannel channel, TransactionEnvironment env);
}
