/*
 * Stores a named integer as a process-wide system property and reports a status code. The name is
 * first cut to its leading run of ASCII letters and digits. An empty result gives
 * STATUS_NON_ALPHA, 256 or more characters gives STATUS_NAME_TOO_LONG, and anything else stores
 * the value and keeps STATUS_SUCCESS. The status goes to the optional third argument and is also
 * returned as an Integer.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.util.Properties;

public class PUTJCW
	implements ICallTarget
{
	/**
	 * These are the status codes reported to the caller; call sets only success, name too long and
	 * non-alpha.
	 */
	public static final int STATUS_SUCCESS			= 0;
	public static final int	STATUS_NAME_TOO_LONG	= 1;
	public static final int STATUS_NON_ALPHA		= 2;
	public static final int STATUS_TABLE_OVERFLOW	= 3;
	public static final int STATUS_CANNOT_BE_VALID	= 4;
	public static final int STATUS_READ_ONLY		= 5;
	public static final int STATUS_WARN_RECLASSIFIED	= 6;
	public static final int STATUS_ERROR_RECLASSIFIED	= 7;

	/**
	 * Returns the longest prefix of str made of ASCII letters and digits, stopping at the first
	 * other character: "ABC1 X" gives "ABC1", and " ABC" gives an empty string.
	 */
	public static final String parseJCWName(String str)
	{
		StringBuffer sb = new StringBuffer();
		int len = str.length();
		int status		= 0;
 		for (int i = 0; i < len; i++)
		{
			char c = str.charAt(i);
			if (!((c >= 'a' && c <= 'z') || 
				(c >= 'A' && c <= 'Z') ||
				(c >= '0' && c <= '9')))
				{
					break;
				}
			sb.append(c);
			
		}
		return sb.toString();
	}

	public Object call(boolean[] callStyles, Object[] args)
		throws Throwable
	{
		// With no argument array nothing is stored and null is returned instead of a status.
		if (args == null)
		{
			return null;
		}
		int status = 0;
		int nArgs = args.length;
		String name = null;

		if (nArgs >= 1 && args[0] != null)
		{
			IDatatype nameDt = (IDatatype) args[0];
			name = parseJCWName(nameDt.toText());
		}

		if (name == null || name.length() == 0)
		{
			status = STATUS_NON_ALPHA;
		}
		else if (name.length() >= 256)
		{
			status = STATUS_NAME_TOO_LONG;
		}
		else
		{
			int value = 0;
			// A missing value argument stores 0.
			if (nArgs >= 2 && args[1] != null)
				value = ((IDatatype)(args[1])).toInt();
			// The value is stored as a system property under the "jcw." prefix, so it is visible
			// process-wide; the system JCW named JCW is the "jcw" property that GETJCW and SETJCW use.
			name = name.equalsIgnoreCase("JCW") ? "jcw" : "jcw." + name;
			Properties props = System.getProperties();
			props.put(name, String.valueOf(value));
		}
		// The status output is optional and is written whether or not the value was stored.
		if (nArgs >= 3 && args[2] != null)
		{
			((IDatatype) args[2]).fromInt(status);
		}
		return new Integer(status);
	}
}
