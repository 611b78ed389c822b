package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

/**
 * Makes the queues of one protocol. The environment picks the factory by the protocol prefix of a
 * queue name ("INTERNAL:name" uses TransactionQueueFactoryINTERNAL) and passes it the rest.
 */
public abstract class TransactionQueueFactory
{
	/**
	 * Called with the part of the name after the protocol prefix.
	 */
	public abstract TransactionQueue obtainTransactionQueue(String queue, TransactionEnvironment environment);

	public abstract boolean exists(String queue, TransactionEnvironment environment);
}
