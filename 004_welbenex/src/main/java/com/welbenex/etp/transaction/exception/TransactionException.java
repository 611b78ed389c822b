package com.welbenex.etp.transaction.exception;

/**
 * A CICS condition raised by a transaction service: RESP (the EIBRESP value, e.g. 44 QIDERR,
 * 26 ITEMERR) and RESP2. Unchecked, so services throw it without declaring it.
 */
public class TransactionException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final int resp;
	private final int resp2;

	public TransactionException(int resp)
	{
		// With no cause and no message, the message is built from the codes.
		this(null, null, resp, 0);
	}

	public TransactionException(int resp, int resp2)
	{
		this(null, null, resp, resp2);
	}

	public TransactionException(String message, int resp)
	{
		this(null, message, resp, 0);
	}

	public TransactionException(String message, int resp, int resp2)
	{
		this(null, message, resp, resp2);
	}

	/**
	 * Takes RESP and RESP2 of the cause when the cause is itself a TransactionException, else 0.
	 */
	public TransactionException(Throwable cause)
	{
		// A null cause gives 0 and 0, and the message "RESP 0 RESP2 0".
		this(cause, null, cause instanceof TransactionException ? ((TransactionException)cause).resp : 0,
				cause instanceof TransactionException ? ((TransactionException)cause).resp2 : 0);
	}

	public TransactionException(Throwable cause, int resp)
	{
		this(cause, null, resp, 0);
	}

	public TransactionException(Throwable cause, int resp, int resp2)
	{
		this(cause, null, resp, resp2);
	}

	public TransactionException(Throwable cause, String message, int resp)
	{
		this(cause, message, resp, 0);
	}

	public TransactionException(Throwable cause, String message, int resp, int resp2)
	{
		// The message is taken in this order: the given one, else cause.toString(), else the
		// codes. For example, new TransactionException(44) reads "RESP 44 RESP2 0".
		super(message != null ? message : cause != null ? cause.toString() : "RESP " + resp + " RESP2 " + resp2, cause);
		this.resp = resp;
		this.resp2 = resp2;
	}

	/** EIBRESP. */
	public int getResponseCode()
	{
		return resp;
	}

	/** EIBRESP2. */
	public int getResponseCode2()
	{
		return resp2;
	}
}
