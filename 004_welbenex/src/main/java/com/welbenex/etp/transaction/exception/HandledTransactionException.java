package com.welbenex.etp.transaction.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * An abend the transaction monitor has caught and keeps for the terminal's error panel (session
 * attribute _handle_exception): what failed, where and for whom.
 */
public class HandledTransactionException extends TransactionException
{
	private static final long serialVersionUID = 1L;

	private final String abendCode;
	/**
	 * Set when the exception is created, which is the moment the abend was caught.
	 */
	private final Date dateTimeErr = new Date();
	private final String programErr;
	private final String userid;
	private final String applid;
	private final String termid;
	private final String tranidErr;

	/**
	 * RESP and RESP2 come from the cause when it is a TransactionException.
	 */
	public HandledTransactionException(Throwable cause, String errmsg, String abendCode, String programErr,
			String userid, String applid, String termid, String tranidErr)
	{
		// Otherwise both codes are 0. A null errmsg makes the message the cause's toString(), or
		// "RESP 0 RESP2 0" when there is no cause either.
		super(cause, errmsg, cause instanceof TransactionException ? ((TransactionException)cause).getResponseCode() : 0,
				cause instanceof TransactionException ? ((TransactionException)cause).getResponseCode2() : 0);
		this.abendCode = abendCode;
		this.programErr = programErr;
		this.userid = userid;
		this.applid = applid;
		this.termid = termid;
		this.tranidErr = tranidErr;
	}

	public String getErrmsg()
	{
		// Same as getMessage(), including the fallback used for a null errmsg.
		return getMessage();
	}

	public String getAbendCode()
	{
		return abendCode;
	}

	public Date getDateTimeErr()
	{
		return dateTimeErr;
	}

	public String getProgramErr()
	{
		return programErr;
	}

	public String getUserid()
	{
		return userid;
	}

	public String getApplid()
	{
		return applid;
	}

	public String getTermid()
	{
		return termid;
	}

	public String getTranidErr()
	{
		return tranidErr;
	}

	/** The stack trace of the cause (or of this exception when there is none). */
	public String getExceptionText()
	{
		StringWriter sw = new StringWriter();
		(getCause() != null ? getCause() : this).printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
