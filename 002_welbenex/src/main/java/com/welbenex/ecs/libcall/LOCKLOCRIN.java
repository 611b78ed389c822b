/*
 * Takes a lock from GETLOCRIN for a one-based resource number in slot 0 and reports the result
 * through CONDITION_CODE. It sets CCE when the lock is taken and CCG when a non-waiting attempt
 * fails. It sets CCL and returns a message string when the lock cannot be found.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

public class LOCKLOCRIN implements ICallTarget {

	@Override
	public Object call(boolean[] bSpecifiedParms, Object[] oParms)
			throws Throwable {
		int resource = 0;
		boolean waitNeeded = false;
		GETLOCRIN.LockObject lock = null;
		if (oParms == null) return null;
		if (oParms.length >= 1 && oParms[0] != null) resource = ((IDatatype)oParms[0]).toInt();
		// Slot 1 is both input and output. On input, bit 0 set means wait for the lock. It is then
		// overwritten with 1 if this thread already held the lock before the attempt, and with 0
		// otherwise.
		waitNeeded = ((((IDatatype)oParms[1]).toInt() & 0x01) == 1);
		
		try {
			// Resource 1 maps to lock index 0; an absent slot 0 leaves resource at 0 and asks for
			// index -1.
			lock = GETLOCRIN.getLock(resource-1);
		} catch (Throwable e){
			CONDITION_CODE.setCCL();
			return "Lock error: "+e;
		}
		if (lock == null){
			CONDITION_CODE.setCCL();
			return "Lock handle missing";
		}

		boolean locked = lock.isLocked();
		boolean threadOwned = lock.getThread() == Thread.currentThread();
		if (locked && threadOwned) ((IDatatype)oParms[1]).fromInt(1); else ((IDatatype)oParms[1]).fromInt(0);
		if (waitNeeded){
			lock.lockUnconditional();
			CONDITION_CODE.setCCE();
		} else {
			if (lock.lockConditional()) CONDITION_CODE.setCCE(); else CONDITION_CODE.setCCG();
		}
		return null;
	}
}
