package com.welbenex.etp.transaction.bridge;

import java.io.Serializable;

/**
 * What a facility tells about the task it serves: system id, task number, transaction and
 * terminal.
 */
public class TaskInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String systemId;
	private final int taskNumber;
	private final String transactionId;
	private final String terminalId;

	/**
	 * Values are kept as given, nulls included; the transaction environment takes its terminal id
	 * from here before it falls back to its terminal.id setting.
	 */
	public TaskInfo(String systemId, int taskNumber, String transactionId, String terminalId)
	{
		this.systemId = systemId;
		this.taskNumber = taskNumber;
		this.transactionId = transactionId;
		this.terminalId = terminalId;
	}

	public String getSystemId()
	{
		return systemId;
	}

	public int getTaskNumber()
	{
		return taskNumber;
	}

	public String getTransactionId()
	{
		return transactionId;
	}

	public String getTerminalId()
	{
		return terminalId;
	}
}
