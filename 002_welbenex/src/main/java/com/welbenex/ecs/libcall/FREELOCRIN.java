package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;

/**
 * This libcall is a thin wrapper over the
 * GETLOCRIN.freeLocks. It uses the condition code
 * as GETLOCRIN does, and ignores any arguments
 * passed to it.
 */
public class FREELOCRIN implements ICallTarget {

    public java.lang.Object call(
        boolean[] set, java.lang.Object args[])
        throws java.lang.Throwable {
        // Returns the freeLocks status and maps it to the condition code: none allocated gives
        // CCG, all free gives CCE, and any still held gives CCL.
        int gotLocInd = GETLOCRIN.freeLocks();
        switch(gotLocInd) {
        case GETLOCRIN.STATUS_FREE_NONE:
            CONDITION_CODE.setCCG();
            break;
        case GETLOCRIN.STATUS_FREE_GRANTED:
            CONDITION_CODE.setCCE();
            break;
        case GETLOCRIN.STATUS_FREE_LOCKED:
            CONDITION_CODE.setCCL();
            break;
        }
        // The status is returned as 0, 1 or 2, as defined by GETLOCRIN.
        return new Integer(gotLocInd);
    }

}
