package com.welbenex.etp.transaction.env;

import com.welbenex.ecs.exec.parameterList;

/** A user exit as ENABLE PROGRAM finds it: call(parameterList) answers its state in the first item. */
public class ExitProgram
{
	public void call(parameterList parameters)
	{
		// The 1 stored here is the value ServicesTest expects back from INQUIRE EXITPROGRAM
		// CONNECTST.
		parameters.getVariable(0).fromInt(1);
	}
}
