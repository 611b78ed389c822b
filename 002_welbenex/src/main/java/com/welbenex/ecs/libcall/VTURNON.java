/*
 * Implements an intrinsic that records a terminal name through setTermName and, when a controller
 * exists, turns it on with that name; status 0 is written either way.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

/**
 * VTURNON intrinsic
 */
public class VTURNON extends VPLUSIntrinsicCall {
    @Override
    public Object call(boolean[] boolValues, Object[] objectValues) {
        IDatatype returnCode = (IDatatype) objectValues[0];
        if (returnCode == null)
            return "-1";

        Object[] comDecl = getComareaElements(returnCode);

        String termName = ((IDatatype) objectValues[1]).toText();

        // The name is stored before the controller lookup, so it is kept even when no controller
        // is present.
        setTermName(termName);

        VFormController controller = getController(returnCode);
        // It is OK to turn on when there is no controller
        if (controller == null) {
            setShort(comDecl, 0, 0);
            return "0";
        }

        controller.turnOn(termName);
        // Set fields
        setShort(comDecl, 0, 0);
        return "0";
    }
}
