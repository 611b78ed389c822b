package com.welbenex.etp.transaction.link;

import com.welbenex.etp.transaction.exception.TransactionException;

public class ProgramHTTP extends Program {
	/**
	 * @return boolean  true if successful, otherwise false
	 */
	protected boolean initializeTransactionEnvironment () {
		// Sets IPL and reports success. Nothing else is prepared for this protocol.
		IPL = true;
		return true;
	}

	/**
	 * Always fails, the HTTP protocol is not supported.
	 *
	 * @param commarea       the commarea linkage object
	 * @param channel        the channel linkage object
	 * @param syncOnReturn   the sync-on-return flag
	 *
	 * @return byte[]        never returns normally
	 */
	protected byte[] doLink (CommArea commarea, CommChannel channel, boolean syncOnReturn) {
		// Every link through this class ends here with code 16.
		throw new TransactionException("HTTP Protocol Not Supported", 16);
	}
}
