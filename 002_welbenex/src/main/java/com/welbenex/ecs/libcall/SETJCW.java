/*
 * Sets the process-wide "jcw" system property to the decimal text of the first argument's integer
 * value. With no argument, or a null one, nothing changes, and the call always returns null.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.util.Properties;

public class SETJCW
	implements ICallTarget
{
	public Object call(boolean[] callStyles, Object[] args)
		throws Throwable
	{
		if (args != null && args.length >= 1)
		{	// Get the value of the JCW
			if (args[0] != null)
			{
				IDatatype dt = (IDatatype) args[0];
				String s = String.valueOf(dt.toInt());
				Properties props = System.getProperties();
				props.put("jcw", s);
			}
			
		}
		return null;
	}

}
