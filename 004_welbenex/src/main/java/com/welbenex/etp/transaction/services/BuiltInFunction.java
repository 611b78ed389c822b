package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Built in function transaction service.
 * 
 *
 */
public class BuiltInFunction extends DefaultTransactionService implements com.welbenex.etp.transaction.api.BuiltInFunction
{
	/**
	 * Default constructor
	 */
	public BuiltInFunction()
	{
	}

	/**
	 * @see com.welbenex.etp.transaction.api.BuiltInFunction#deedit(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
	 */
	@Override
	public void deedit(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] parameters)
	{
		try
		{
			String from = ParameterParser.getString(tags, parameters, "FIELD", "LENGTH");
			if (from == null)
				return;
			int fromLen = from.length();
			// Empty input raises an exception with code 22, which the catch below passes on to
			// the caller.
			if (fromLen <= 1)
			{
				if (fromLen == 1)
				{	// a single character is left unchanged
				}
				else
					throw new TransactionException("LENGTH < 1", 22);
				return;
			}
			String to = null;
			if (from != null && fromLen > 1)
			{
				StringBuffer sbNonnum = new StringBuffer(fromLen);
				StringBuffer sbNum  = new StringBuffer(fromLen);
				int nonnumcount = 0;
				// Digits keep their order and move to the right, and each non-digit becomes a
				// leading '0', so "1,234.5" turns into "0012345" and the length stays the same.
				for (int x = 0; x < fromLen; x++)
				{
					char thischar = from.charAt(x);
					if (thischar >= '0' && thischar <= '9')
					{
						sbNum.append(thischar);
					}
					else
					{
						// each non-digit becomes a leading zero
						sbNonnum.append('0');
						nonnumcount++;
					}
				}
				sbNonnum.append(sbNum.toString());
				to = sbNonnum.toString();
			}
			if (to != null)
			{
				// The FIELD parameter must be an IDatatype that
				// accepts the result through fromText().
				int texttoindex = tags.indexOf("FIELD");
				// If no FIELD tag is found, the result is dropped and the field is not written.
				if (texttoindex >= 0)
				{
					IDatatype outdt = (IDatatype)parameters[texttoindex];
					outdt.fromText(to);
				}
			}
		}
		catch (Exception ex)
		{
			// errors are passed on to the caller
			throw ex;
		}
	}
}
