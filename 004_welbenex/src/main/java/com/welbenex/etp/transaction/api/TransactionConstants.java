package com.welbenex.etp.transaction.api;

/**
 * Constants shared by services and the environment: the trace categories of
 * TransactionEnvironment.setTrace and trace.
 */
public interface TransactionConstants
{
	/**
	 * The four trace categories, numbered 0 to 3.
	 */
	int TRACE_SINGLE = 0;
	int TRACE_USER = 1;
	int TRACE_EI = 2;
	int TRACE_SYSTEM = 3;
}
