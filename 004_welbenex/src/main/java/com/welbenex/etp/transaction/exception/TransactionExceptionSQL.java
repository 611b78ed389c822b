package com.welbenex.etp.transaction.exception;

import java.sql.SQLException;

/**
 * A handled abend caused by an SQL statement; adds the statement and the SQLCODE, SQLSTATE and
 * message of the SQLException.
 */
public class TransactionExceptionSQL extends HandledTransactionException
{
	private static final long serialVersionUID = 1L;

	private final String statementErr;

	public TransactionExceptionSQL(SQLException cause, String statementErr, String abendCode, String programErr,
			String userid, String applid, String termid, String tranidErr)
	{
		// cause must not be null, because its message is read here.
		super(cause, cause.getMessage(), abendCode, programErr, userid, applid, termid, tranidErr);
		this.statementErr = statementErr;
	}

	public String getStatementErr()
	{
		return statementErr;
	}

	public String getSqlCode()
	{
		// The cast holds because the constructor only takes an SQLException. A negative code keeps
		// its sign, e.g. "-204".
		return String.valueOf(((SQLException)getCause()).getErrorCode());
	}

	public String getSqlState()
	{
		return ((SQLException)getCause()).getSQLState();
	}

	public String getSqlErr()
	{
		return getCause().getMessage();
	}
}
