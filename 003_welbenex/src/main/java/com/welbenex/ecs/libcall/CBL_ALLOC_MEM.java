package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.parameterList;

/**
 * The <code>CBL_ALLOC_MEM</code> class implements the CBL_ALLOC_MEM
 * Microfocus routine.
 */
public class CBL_ALLOC_MEM
    implements ICallableProgramGiving
{
    /**
     * callGiving
     *
     * @param param
     * @return the Object to use
     */
    public Object callGiving(parameterList param)
    {
        // Three parameters are required; fewer gives status 1 and allocates nothing.
        if (param == null || param.size() < 3)
        {
            return new Integer(1);
        }

        // Parameter 1 holds the byte count and parameter 0 receives the pointer.
        int bytesToAllocate = param.getInt(1);
        // A count of zero or less returns 0 without changing the pointer.
        if (bytesToAllocate >= 1)
        {
            // The new memory is zero-filled by Java array allocation.
            byte[] allocatedMemory = new byte[bytesToAllocate];
            param.getVariable(0).setPointerToBytes(allocatedMemory);
        }

        return new Integer(0);
    }

    /**
     * callGiving
     *
     * @return the Object to use
     */
    public Object callGiving()
    {
        return callGiving(null);
    }

    /**
     * call
     */
    public void call()
    {
        call(null);
    }

    /**
     * call
     *
     * @param param
     */
    public void call(parameterList param)
    {
        callGiving(param);
    }

    /**
     * cancel
     */
    public void cancel()
    {
        //NYI
    }

    /**
     * redirectCall
     *
     * @return the String to use
     */
    public String redirectCall()
    {
        //NYI
        return null;
    }

}
