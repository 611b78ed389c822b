/*
 * Prints the current call stack, captured in a new Throwable, either to standard output or, when
 * the first argument names a file, to that file, which is overwritten. The condition code is set
 * to CCE on success and to CCL when the file cannot be written.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.io.FileOutputStream;
import java.io.PrintWriter;

public class STACKDUMP
	implements ICallTarget
{

	public Object call(boolean[] callStyles, Object[] args)
		throws Throwable
	{
		Throwable t = new Throwable();
		if (args == null || args.length < 1 || args[0] == null)
		{
			t.printStackTrace(System.out);
			CONDITION_CODE.setCCE();
		}
		else
		{	// now get the filename if there is one
			IDatatype fnameDt = (IDatatype) args[0];
			// Surrounding whitespace is trimmed, so a blank-padded name opens the bare file name.
			String fileName = fnameDt.toText().trim();
			int errorNumber = 0;
			try
			{
				FileOutputStream fos = new FileOutputStream(fileName);
				PrintWriter pw = new PrintWriter(fos);
				t.printStackTrace(pw);
				pw.close();
				fos.close();
				CONDITION_CODE.setCCE();
			}
			catch (Throwable te)
			{
				errorNumber = -1;
				CONDITION_CODE.setCCL();
			}
			// The optional second argument receives 0 after a successful write or -1 after any
			// failure.
			if (args.length >= 2 && args[1] != null)
			{	// If status desired then give it
				IDatatype errDt = (IDatatype) args[1];
				errDt.fromInt(errorNumber);
			}
		}
		return null;
	}

}
