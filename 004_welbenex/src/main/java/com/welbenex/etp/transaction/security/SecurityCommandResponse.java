package com.welbenex.etp.transaction.security;

/**
 * The answer of a security module: for SIGNON and VERIFY PASSWORD the password dates, for QUERY
 * SECURITY the rights.
 */
public class SecurityCommandResponse
{
	private long procDate;
	private int procDays;
	private long procEndDate;
	private int procLind;
	private long passBegDate;
	private int passBegTime;
	private int authVal;
	private boolean read;
	private boolean update;
	private boolean control;
	private boolean alter;
	private int lastCics;
	private int lastBatch;

	/**
	 * SIGNON and VERIFY PASSWORD form: the rights fields keep false and 0.
	 */
	public SecurityCommandResponse(long procDate, int procDays, long procEndDate, int procLind, long passBegDate,
			int passBegTime, int authVal)
	{
		this.procDate = procDate;
		this.procDays = procDays;
		this.procEndDate = procEndDate;
		this.procLind = procLind;
		this.passBegDate = passBegDate;
		this.passBegTime = passBegTime;
		this.authVal = authVal;
	}

	/**
	 * QUERY SECURITY form: the date fields keep 0, so getProcDays returns 0 here.
	 */
	public SecurityCommandResponse(boolean read, boolean update, boolean control, boolean alter, int lastCics,
			int lastBatch)
	{
		this.read = read;
		this.update = update;
		this.control = control;
		this.alter = alter;
		this.lastCics = lastCics;
		this.lastBatch = lastBatch;
	}

	/** PROCDAYS of SIGNON and VERIFY PASSWORD: the days a password lasts. */
	public int getProcDays()
	{
		return procDays;
	}

	/** QUERY SECURITY READ. */
	public boolean isRead()
	{
		return read;
	}

	/** QUERY SECURITY UPDATE. */
	public boolean isUpdate()
	{
		return update;
	}
}
