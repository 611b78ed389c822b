package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

/**
 * The <code>CBL_FREE_MEM</code> class implements the CBL_FREE_MEM
 * Microfocus routine.
 */
public class CBL_FREE_MEM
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
        // Missing parameters are treated as success, returning 0.
        if (param == null || param.size() < 1)
        {
            return new Integer(0);
        }
        Variable pvar = param.getVariable(0);
        // The pointer is redirected to an empty array; the old bytes are left to garbage
        // collection.
        pvar.setPointerToBytes(new byte[0]);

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
