/*
 * Implements an intrinsic that turns off the form controller tied to the return-code argument when
 * one exists. Status 0 is written to the first comarea element on both paths; only a null return
 * code returns "-1" without touching the comarea.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

/**
 * VTURNOFF intrinsic
 */
public class VTURNOFF extends VPLUSIntrinsicCall {
    @Override
    public Object call(boolean[] boolValues, Object[] objectValues) {
        IDatatype returnCode = (IDatatype) objectValues[0];
        if (returnCode == null)
            return "-1";

        Object[] comDecl = getComareaElements(returnCode);

        VFormController controller = getController(returnCode);
        // It is OK to turn off when there is no controller
        if (controller == null) {
            setShort(comDecl, 0, 0);
            return "0";
        }

        controller.turnOff();
        // Set fields
        setShort(comDecl, 0, 0);
        return "0";
    }
}
