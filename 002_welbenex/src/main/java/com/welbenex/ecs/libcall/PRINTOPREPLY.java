package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class PRINTOPREPLY
	implements ICallTarget
{
	private static BufferedReader reader;
	private static java.io.InputStream readerIn;

	public Object call(boolean[] callStyles, Object[] args)
		throws Throwable
	{
		if (args == null || args.length < 5)
		{
			CONDITION_CODE.setCCL();
			return null;
		}
		IDatatype outmsg = (IDatatype) args[0];
		IDatatype outlen = (IDatatype) args[1];
		IDatatype ret = null;

		if (args[2] != null)
			ret = (IDatatype) args[2];

		IDatatype inlen = (IDatatype) args[4];

		String str = outmsg.toText();
		int len = outlen.toInt(); // Length of outgoing message (given)

		// Negative length is a byte count used as is; positive is a word count, doubled to bytes.
		// Example: 10 gives 20, -10 gives 10.
		if (len < 0)
			len = -len;
		else
			len *= 2;

		// Anything above 72 characters is cut to 72.
		if (len >= 72) // Length of message we actually support is 72
			len = 72;
		if (len < str.length() && len >= 0)
			str = str.substring(0, len);
// Chop the string at first '\0' if present
		int pos = str.indexOf('\0');
		if (pos >= 0)
			str = str.substring(0, pos);
		// Always zero, so the message always ends with a newline; the value read from the third
		// argument is never used.
		int noln = 0; // ReturnIs not supported for now
		if (ret != null)
			ret.toInt();
		if (noln == 0)
			System.out.println(str);
		else
			System.out.print(str);
// Get the reply
		int replylen = inlen.toInt();
		// Same sign rule as the outgoing length: negative means bytes, positive means words
		// doubled.
		if (replylen < 0)
			replylen = -replylen;
		else
			replylen *= 2;
		try
		{
			String reply;
			// One reader for all calls: a new one each call would lose what the last read ahead.
			synchronized (PRINTOPREPLY.class)
			{
				if (reader == null || readerIn != System.in)
					reader = new BufferedReader(new InputStreamReader(readerIn = System.in));
				reply = reader.readLine();
			}
			// End of input sets condition code CCL and leaves the reply argument unchanged.
			if (reply == null)
				CONDITION_CODE.setCCL();
			else
			{
				// Limit the reply length to the ECS-compatible specified
				if (reply.length() > replylen)
					reply = reply.substring(0, replylen);
				// Return the reply
				if (args[3] != null)
					((IDatatype) args[3]).fromText(reply);
				CONDITION_CODE.setCCE();
			}
		} catch (Throwable e)
		{
		}
		return null;
	}
}
