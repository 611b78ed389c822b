/*
 * Handles transient data queue commands that arrive as a tag list with a parallel operand array,
 * where the position of a tag name in tags is also the index of its value in operands. INQUIRE
 * TDQUEUE only checks that the named queue can be obtained from the environment, and rejects every
 * attribute option it recognizes with a not-implemented exception. SET and DISCARD always throw.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.TransactionQueue;

/**
 * Emulation of CICS transient data queue management services.
 */
public class TDQueueManagement extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TDQueueManagement {

	@Override
	public void inquireTdQueue(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		int idx;
		// TDQUEUE must be present; without it the inquiry fails with code 44 before any attribute
		// option is looked at.
		if ((idx = tags.indexOf("TDQUEUE")) >= 0) {
			String qName = ParameterParser.toString(operands[idx]).trim();
			String sysId = null;
			// The name is resolved under the "queue." prefix with a null system id, and a null
			// queue from the environment is reported with code 44 and the queue name as message.
			TransactionQueue tq = env.obtainTransactionQueue(env.getBaseSysidName("queue.", sysId, qName));
			if (tq == null) {
				throw new TransactionException(qName, 44, 1);
			}
		}
		else {
			throw new TransactionException("INQUIRE TDQUEUE data-value not specified", 44, 1);
		}
		// The short-circuit || stops at the first option in this list that is present, so idx and
		// the reported tag follow list order, not operand order: with both NUMITEMS and DDNAME
		// given, DDNAME is named because it is tested earlier.
		if ((idx = tags.indexOf("ATIFACILITY")) >= 0 || (idx = tags.indexOf("ATITERMID")) >= 0 || (idx = tags.indexOf("ATITRANID")) >= 0 || (idx = tags.indexOf("ATIUSERID")) >= 0 || 
				(idx = tags.indexOf("BLOCKFORMAT")) >= 0 || (idx = tags.indexOf("BLOCKSIZE")) >= 0 || (idx = tags.indexOf("DATABUFFERS")) >= 0 ||
				(idx = tags.indexOf("DDNAME")) >= 0 || (idx = tags.indexOf("DISPOSITION")) >= 0 || (idx = tags.indexOf("DSNAME")) >= 0 ||
				(idx = tags.indexOf("EMPTYSTATUS")) >= 0 || (idx = tags.indexOf("ENABLESTATUS")) >= 0 || (idx = tags.indexOf("ERROROPTION")) >= 0 || (idx = tags.indexOf("INDIRECTNAME")) >= 0 || 
				(idx = tags.indexOf("INDOUBT")) >= 0 || (idx = tags.indexOf("INDOUBTWAIT")) >= 0 || (idx = tags.indexOf("OTYPE")) >= 0 || (idx = tags.indexOf("MEMBER")) >= 0 ||
				(idx = tags.indexOf("NUMITEMS")) >= 0 || (idx = tags.indexOf("OPENSTATUS")) >= 0 || (idx = tags.indexOf("PRINTCONTROL")) >= 0 || (idx = tags.indexOf("RECORDFORMAT")) >= 0 ||
				(idx = tags.indexOf("RECORDLENGTH")) >= 0 || (idx = tags.indexOf("RECOVSTATUS")) >= 0 || (idx = tags.indexOf("REMOTENAME")) >= 0 || (idx = tags.indexOf("REMOTESYSTEM")) >= 0 ||
				(idx = tags.indexOf("REWIND")) >= 0 || (idx = tags.indexOf("SYSOUTCLASS")) >= 0 || (idx = tags.indexOf("TRIGGERLEVEL")) >= 0 || (idx = tags.indexOf("TYPE")) >= 0) {
			throw new TransactionException("INQUIRE TDQUEUE '" + tags.getTag(idx) + "' not impl", 21, 1);
		}
	}

	/**
	 * Always throws, whatever tags or operands are passed; discardTdQueue below behaves the same
	 * way.
	 */
	@Override
	public void setTdQueue(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException("SET TDQNAME not impl", 21, 1);
	}

	@Override
	public void discardTdQueue(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException("DISCARD TDQNAME not impl", 21, 1);
	}

}
