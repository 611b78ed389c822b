/*
 * Prints the text in slot 0 to standard output in the same way as PRINT, after first shortening it
 * to the length in slot 1 and at its first NUL. It then sets CCE, or sets CCL when fewer than
 * three slots are given.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

public class PRINTOP implements ICallTarget {
	
	@Override
	public Object call(boolean[] bSpecifiedParms, Object[] oParms) throws Throwable {
		String message = null;
		//  0 - message
		//  1 - stay/last
		//  2 - eos
		int limit = 0;
		int accepted = 0;
		if (oParms == null || oParms.length < 3){
			CONDITION_CODE.setCCL();
			return null;
		}
		message = ((IDatatype)oParms[0]).toText();
		if (oParms[1] != null){
			accepted = ((IDatatype)oParms[1]).toInt();
		}
		
		// A negative value is a character count and a positive one is doubled: -10 keeps 10
		// characters, 20 keeps 40, and 50 gives 100, which is then capped to 72. A value of 0
		// leaves the text whole.
		if (accepted < 0) limit = -accepted; else limit = accepted * 2; // PRINTOP accepts last/stay
		if (oParms[2] != null) accepted = ((IDatatype)oParms[2]).toInt(); else accepted = 0;
		// Check if string is long enough
		if (limit >= 72) limit = 72; // PRINTOP truncates at 72 chars at most
		if (limit < message.length() && limit > 0) message = message.substring(0, limit);
		// The NUL cut comes after the length cut, so whichever of the two is shorter decides the
		// result.
		int trunc = message.indexOf(0);
		if (trunc >= 0) message = message.substring(0,trunc);

		if (accepted == 0)
			System.out.println(message); 
		else System.out.print(message);
		CONDITION_CODE.setCCE();
		return null;
	}
	
}
