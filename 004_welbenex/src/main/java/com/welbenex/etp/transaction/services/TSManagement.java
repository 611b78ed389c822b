/*
 * Handles temporary storage queue inquiry commands, using the tag list as an index into the
 * parallel operand array. INQUIRE TSQUEUE resolves the queue name, with an optional SYSID, to a
 * configured or AUTOGEN_ name. It checks first that the name exists and then that the environment
 * can supply the queue, and it rejects any attribute option with a not-implemented exception.
 * INQUIRE TSQNAME only validates its tags, and the remaining SET, INQUIRE and DISCARD commands
 * always throw.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.TransactionQueue;

/**
 * Emulation of CICS temporary storage queue management services.
 */
public class TSManagement extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TSManagement {

	@Override
	public void inquireTsQueue(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		int idx;
		if ((idx = tags.indexOf("TSQUEUE")) >= 0) {
			String qName = ParameterParser.toString(operands[idx]).trim();
			String sysId = null;
			// the SYSID operand names the system; a null answer means it is not known.
			if (tags.indexOf("SYSID") >= 0) {
				if ((sysId = env.getSysId(ParameterParser.toString(operands[tags.indexOf("SYSID")]).trim())) == null) {
					throw new TransactionException(53);
				}
			}
			// The same "queue." prefixed lookup is used by the read, write and delete services, so
			// an inquiry finds whichever queue those commands would use.
			String qn = env.getBaseSysidName("queue.", sysId, qName); 
			if (qn == null) {
				// no configured queue; fall back to the auto-generated name
				qn = "AUTOGEN_" + qName; 
			}
			// The existence check comes before obtaining the queue so the two failures can be told
			// apart: an unknown name gives code 44 with detail 1, and a queue the environment
			// cannot supply gives detail 2.
			if (!env.exists(qn)) {
				throw new TransactionException(qName, 44, 1);
			}
			TransactionQueue tq = env.obtainTransactionQueue(qn);
			if (tq == null) {
				throw new TransactionException(qName, 44, 2);
			}
			// SYSID is in this list too, so an inquiry that names a system passes the system
			// lookup above and then throws here with SYSID as the reported tag.
			if ((idx = tags.indexOf("FLENGTH")) >= 0 || (idx = tags.indexOf("LASTUSEDINT")) >= 0 || (idx = tags.indexOf("LOCATION")) >= 0 || (idx = tags.indexOf("MAXITEMLEN")) >= 0 || 
					(idx = tags.indexOf("MINITEMLEN")) >= 0 || (idx = tags.indexOf("NUMITEMS")) >= 0 || (idx = tags.indexOf("POOLNAME")) >= 0 || (idx = tags.indexOf("RECOVSTATUS")) >= 0 || 
					(idx = tags.indexOf("SYSID")) >= 0 || (idx = tags.indexOf("TRANSID")) >= 0) {
				throw new TransactionException("INQUIRE TSQUEUE '" + tags.getTag(idx) + "' not impl", 21, 1);
			}
		}
		else {
			throw new TransactionException("INQUIRE TSQUEUE data-value not specified", 44, 1);
		}
	}

	@Override
	public void setTsQueue(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException("SET TSQUEUE not impl", 21, 1);
	}

	@Override
	public void inquireTsQName(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		int idx;
		// Only checks that TSQNAME is present and that no attribute option is requested; no queue
		// is resolved or checked for existence.
		if ((idx = tags.indexOf("TSQNAME")) < 0) {
			throw new TransactionException("INQUIRE TSQNAME data-value not specified", 44, 1);
		}
		if ((idx = tags.indexOf("FLENGTH")) >= 0 || (idx = tags.indexOf("LASTUSEDINT")) >= 0 || (idx = tags.indexOf("LOCATION")) >= 0 || (idx = tags.indexOf("MAXITEMLEN")) >= 0 || 
				(idx = tags.indexOf("MINITEMLEN")) >= 0 || (idx = tags.indexOf("NUMITEMS")) >= 0 || (idx = tags.indexOf("POOLNAME")) >= 0 || (idx = tags.indexOf("RECOVSTATUS")) >= 0 || 
				(idx = tags.indexOf("SYSID")) >= 0 || (idx = tags.indexOf("TRANSID")) >= 0) {
			throw new TransactionException("INQUIRE TSQNAME '" + tags.getTag(idx) + "' not impl", 21, 1);
		}
	}

	/**
	 * Always throws; inquireTsPool, inquireTsModel and discardTsModel below do the same.
	 */
	@Override
	public void setTSQName(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException("SET TSQNAME not impl", 21, 1);
	}

	@Override
	public void inquireTsPool(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException("INQUIRE TSPOOL not impl", 21, 1);
	}

	@Override
	public void inquireTsModel(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException("INQUIRE TSMODEL not impl", 21, 1);
	}

	@Override
	public void discardTsModel(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException("DISCARD TSMODEL not impl", 21, 1);
	}

}
