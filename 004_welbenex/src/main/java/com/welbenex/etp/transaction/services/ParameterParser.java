package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;

/**
 * Reads command operands: a COBOL data item (IDatatype), a byte[], a String or a Number.
 */
public class ParameterParser
{
	private ParameterParser()
	{
	}

	public static String toString(Object value)
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof IDatatype)
		{
			return ((IDatatype)value).toText();
		}
		if (value instanceof byte[])
		{
			// Bytes are decoded with the platform charset.
			return new String((byte[])value);
		}
		if (value instanceof char[])
		{
			return new String((char[])value);
		}
		return value.toString();
	}

	public static int toInt(Object value)
	{
		if (value instanceof IDatatype)
		{
			return ((IDatatype)value).toInt();
		}
		if (value instanceof Number)
		{
			return ((Number)value).intValue();
		}
		// Other values must hold a decimal int once trimmed, or NumberFormatException is thrown.
		return Integer.parseInt(toString(value).trim());
	}

	public static byte[] toByteArray(Object value)
	{
		if (value == null || value instanceof byte[])
		{
			// The same array is returned, not a copy.
			return (byte[])value;
		}
		if (value instanceof IDatatype)
		{
			return ((IDatatype)value).toByteArray();
		}
		// Encoded with the platform charset.
		return toString(value).getBytes();
	}

	/** True when the operand is a data item the command can write its answer into. */
	public static boolean isModifiable(Object value)
	{
		return value instanceof IDatatype;
	}

	/**
	 * The text of operand valueTag, cut to the value of operand lengthTag when that is given and
	 * shorter; null when valueTag is absent.
	 */
	public static String getString(TransactionTags tags, Object[] args, String valueTag, String lengthTag)
	{
		int idx = tags.indexOf(valueTag);
		if (idx < 0)
		{
			return null;
		}
		String value = toString(args[idx]);
		int lidx = lengthTag == null ? -1 : tags.indexOf(lengthTag);
		if (value != null && lidx >= 0)
		{
			int length = toInt(args[lidx]);
			// A negative length, or one not shorter than the text, keeps it whole. For example
			// "ABCDEF" with length 3 gives "ABC".
			if (length >= 0 && length < value.length())
			{
				value = value.substring(0, length);
			}
		}
		return value;
	}
}
