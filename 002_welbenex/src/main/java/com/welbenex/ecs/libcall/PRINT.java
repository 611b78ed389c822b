/*
 * Writes the text in slot 0 to standard output and then sets CCE. The line is ended when slot 2 is
 * null or 0 and left open for any other value. With fewer than three slots it sets CCL and prints
 * nothing.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

public class PRINT implements ICallTarget {
	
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
		if (accepted < 0) limit = -accepted; else limit = accepted * 2;
		// accepted is reused here to hold the end-of-line choice from slot 2.
		if (oParms[2] != null) accepted = ((IDatatype)oParms[2]).toInt(); else accepted = 0;
		if (accepted == 0)
			System.out.println(message); 
		else System.out.print(message);
		CONDITION_CODE.setCCE();
		return null;
	}
	
}
