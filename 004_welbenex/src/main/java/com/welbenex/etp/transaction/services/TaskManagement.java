/*
 * Handles task management commands, of which only CHANGE TASK does any work; every other command
 * throws code 132. CHANGE TASK reads the PRIORITY operand and checks it against the 0 to 255
 * range. The protected changeTask then maps that value onto a Java thread priority for the calling
 * thread. The thread changed is the one executing the command, so the effect lasts as long as that
 * thread keeps running the task.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Emulation of CICS task management services.
 */
public class TaskManagement extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TaskManagement {

	@Override
	public void inquireTaskList(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException(132);
	}

	@Override
	public void inquireTask(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException(132);
	}

	@Override
	public void setTask(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException(132);
	}

	@Override
	public void changeTask(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		int idx;
		if ((idx = tags.indexOf("PRIORITY")) >= 0) {
			// A value of -1 returns early, leaving the thread priority unchanged, before the range
			// check could reject it.
			int newPriority = ParameterParser.toInt(operands[idx]);
			if (newPriority == -1) {
				return;
			}
			// Any other value outside 0 to 255 fails with code 16 and detail 1.
			if (newPriority < 0 || newPriority > 255) {
				throw new TransactionException(16, 1);
			}
			changeTask(env, newPriority);
		}
	}

	@Override
	public void inquireStorage(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException(132);
	}

	@Override
	public void inquireTClass(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException(132);
	}

	@Override
	public void setTClass(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException(132);
	}

	@Override
	public void discardTranClass(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException(132);
	}

	@Override
	public void inquireTranClass(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException(132);
	}

	@Override
	public void setTranClass(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException(132);	
	}

	@Override
	public void waitExternal(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException(132);
	}

	@Override
	public void waitTransaction(TransactionEnvironment env, TransactionTags tags, Object[] operands) {
		throw new TransactionException(132);	
	}

	protected void changeTask(TransactionEnvironment env, int priority) {
		// Integer division gives 26-wide bands: 0 maps to 1, 100 to 100/26+1 = 4, and 234 to 255
		// all map to 10.
		int jPriority = (priority / 26) + 1; // map CICS priority [0,255] onto Java thread priority [1,10]
		// The clamping only matters for callers that bypass the range check; for example -30 gives
		// -1+1 = 0, which becomes 1, and 300 gives 11+1 = 12, which becomes 10.
		if (jPriority < 1) {
			jPriority = 1;
		}
		else if (jPriority > 10) {
			jPriority = 10;
		}
		try {
			// setPriority can throw, for example a SecurityException, and any such exception is
			// turned into code 16 with detail 100. The yield gives the scheduler a chance to act
			// on the new priority at once.
			Thread.currentThread().setPriority(jPriority);
			Thread.yield();
		}
		catch (Exception ex) {
			throw new TransactionException("Changing priority is not supported in this environment.", 16, 100);
		}
	}

}
