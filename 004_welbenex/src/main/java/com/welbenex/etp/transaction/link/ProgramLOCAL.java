package com.welbenex.etp.transaction.link;

import com.welbenex.etp.transaction.env.ejb.LinkDispatcherLocal;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class ProgramLOCAL extends Program {
	private static Logger logger = Logger.getLogger("com.welbenex");
	private LinkDispatcherLocal	linkDispatcher;

	public ProgramLOCAL () {
	}

	/**
	 * @return boolean  true if successful, otherwise false
	 */
	protected boolean initializeTransactionEnvironment () {
		IPL = true;
		return true;
	}

	protected void initializeProgram () {
		// a protocol of "LOCAL:oclc/dispatcher" gives "oclc/dispatcher"
		String namingURI = null;
		int ii = uri.indexOf(':');
		if (ii >= 0) {
			namingURI = uri.substring(ii + 1);
		}
		// An initial context supplied up front is used first. Only without one is the transaction
		// environment asked for its naming context.
		Context context = initialContext;
		if (context == null) {
			context = transactionEnvironment.getNamingContext(null);
		}
		if (context == null) {
			throw new TransactionException("Program '" + programName + "', no naming context available.",
				27, 1);
		}
		try {
			// A failed lookup is rethrown as a TransactionException with codes 27 and 1, the same
			// codes used when no context is available.
			linkDispatcher = (LinkDispatcherLocal)PortableRemoteObject.narrow(context.lookup(namingURI),
				LinkDispatcherLocal.class);
		}
		catch (NamingException ex) {
			throw new TransactionException(ex, "Program '" + programName + "'",
				27, 1);
		}
	}

	/**
	 *
	 * @param commarea       the commarea linkage object
	 * @param channel        the channel linkage object
	 * @param syncOnReturn   the sync-on-return flag, selects the default transaction id
	 *
	 * @return byte[]        always null
	 */
	public byte[] doLink (CommArea commarea, CommChannel channel, boolean syncOnReturn) {
		logger.finer("syncOnReturn=" + syncOnReturn);
		// The transaction id is chosen in this order: the configured transactionId, then the
		// current task's id, then a default picked by syncOnReturn. Any exception while reading
		// the task information is ignored and falls through to the default.
		String tranid = this.transactionId;
		if (tranid == null) {
			try {
				tranid = facility.getCurrentTaskInformation().getTransactionId();
			}
			catch (Exception exx) {
			}
		}
		if (tranid == null) {
			tranid = syncOnReturn ? "CVMI" : "CPMI";
		}
		// The dispatcher does the work. The return value is always null, so results reach the
		// caller through commarea or channel.
		linkDispatcher.link(tranid, programName, commarea, channel, transactionEnvironment);
		return null;
	}
}
