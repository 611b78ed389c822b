/*
 * Implements an intrinsic that does no controller work: it writes status 0 to the first comarea
 * element and returns "0", or "-1" when the return code is null.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;

/**
 * VUNLOADFORM intrinsic
 */
public class VUNLOADFORM extends VPLUSIntrinsicCall {
    @Override
    public Object call(boolean[] boolValues, Object[] objectValues) {
        IDatatype returnCode = (IDatatype) objectValues[0];
        if (returnCode == null)
            return "-1";

        Object[] comDecl = getComareaElements(returnCode);
        setShort(comDecl, 0, 0);
        return "0";
    }
}
