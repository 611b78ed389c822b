/*
 * Implements an intrinsic that sets the label of one function key on the open form controller and
 * reports 0 or -1 in the first comarea element.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

/**
 * VSETKEYLABEL intrinsic
 */
public class VSETKEYLABEL extends VPLUSIntrinsicCall {
    @Override
    public Object call(boolean[] boolValues, Object[] objectValues) {
        IDatatype returnCode = (IDatatype) objectValues[0];
        if (returnCode == null)
            return "-1";

        Object[] comDecl = getComareaElements(returnCode);
        // A first argument of zero selects reset mode, which setFunctionKey receives as a negated
        // key number, so key 3 is passed as -3.
        boolean resetLabel = ((IDatatype) objectValues[1]).toShort() == 0;
        short keyCode = ((IDatatype) objectValues[2]).toShort();
        String labelText = ((IDatatype) objectValues[3]).toText();

        VFormController controller = getController(returnCode);
        if (controller == null || !controller.isOpen()) {
            setShort(comDecl, 0, -1);
            return "-1";
        }

        controller.setFunctionKey(resetLabel ? -keyCode : keyCode, fromNL(controller, labelText));
        setShort(comDecl, 0, 0);
        return "0";
    }
}
