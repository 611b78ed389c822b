/*
 * Sleeps for the number of seconds in slot 0, with fractions allowed. It sets CCE after the sleep,
 * or CCL when the value is not positive, is absent or unreadable, or the sleep is interrupted.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

public class PAUSE implements ICallTarget {

	@Override
	public Object call(boolean[] bSpecifiedParms, Object[] oParms)
			throws Throwable {
		double time = 0;
		boolean success = false;
		if (oParms != null && oParms.length >= 1) {
			try {
				time = ((IDatatype)oParms[0]).toDouble();
				if (time > 0) {
					// The cast drops sub-millisecond parts: 1.5 sleeps 1500 ms.
					Thread.sleep((long) (time * 1000));
					success = true;
				}
			} catch (Throwable t){
				success = false;
			}
		}
		if (success) CONDITION_CODE.setCCE(); else CONDITION_CODE.setCCL();
		return null;
	}
	
}
