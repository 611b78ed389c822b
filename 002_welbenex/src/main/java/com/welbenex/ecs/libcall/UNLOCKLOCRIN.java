/*
 * Releases the lock found by the handle in the first argument and returns a message describing the
 * outcome. A missing handle, or one GETLOCRIN.getLock cannot resolve, sets CCL. Releasing a held
 * lock sets CCE, and one that was not locked sets CCG.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

public class UNLOCKLOCRIN
	implements ICallTarget
{
    public Object call(boolean[] callStyles, Object[] args)
        throws Throwable
    {
    	if (args == null || args.length < 1 || args[0] == null)
    	{
	    	CONDITION_CODE.setCCL();
	    	return "Could not obtain lock handle";
    	}
    	int ix = ((IDatatype) args[0]).toInt();
    	GETLOCRIN.LockObject lo;
    	try {
    		// The handle is one-based, so 1 looks up entry 0; a RuntimeException from the lookup
    		// is handled like an unknown handle.
    		lo = GETLOCRIN.getLock(ix-1);
    	} catch (RuntimeException e) {
    		lo = null;
    	}
    	if (lo == null)
    	{
    		CONDITION_CODE.setCCL();
    		return "Could not obtain lock handle";
    	}
    	boolean wasLocked = lo.unlock();
    	if (wasLocked)
    	{
    		CONDITION_CODE.setCCE();
    		return "Successful unlock";
    	}
    	else
    	{
    		CONDITION_CODE.setCCG();
    		return "Unsuccessful unlock, not previously locked";
    	}
    }
}
