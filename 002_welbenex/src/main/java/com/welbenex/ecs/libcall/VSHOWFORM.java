/*
 * Implements an intrinsic that reads a form number and option flags from comarea elements 7 and
 * 19, turns them into display switches and asks the controller to show the form. The controller's
 * error code is then echoed to element 0, or 130 when no open controller exists.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

/**
 * VSHOWFORM intrinsic
 */
public class VSHOWFORM extends VPLUSIntrinsicCall {
    @Override
    public Object call(boolean[] boolValues, Object[] objectValues) {
        IDatatype returnCode = (IDatatype) objectValues[0];
        if (returnCode == null)
            return "-1";

        Object[] comDecl = getComareaElements(returnCode);

        int formId = getShort(comDecl, 7);
        short formOptions = getShort(comDecl, 19);

        VFormController controller = getController(returnCode);
        if (controller == null || !controller.isOpen()) {
            setShort(comDecl, 0, 130);
            return "-1";
        }

        boolean mode1 = false;
        boolean mode2 = false;
        boolean mode3 = false;
        boolean mode4 = false;

        // Unless the value is 83, 64 is subtracted and the low four bits become the mode flags,
        // highest bit first; 75 gives 11, binary 1011, so mode1, mode3 and mode4 are set.
        if (formId != 83) {
            formId -= 64;
            mode1 = (formId & 8) != 0;
            mode2 = (formId & 4) != 0;
            mode3 = (formId & 2) != 0;
            mode4 = (formId & 1) != 0;
        }

        // Extract other formOptions
        boolean bufferedIO = (formOptions & 1024) != 0;
        boolean showServerMessages = (formOptions & 1) != 0;

        controller.showForm(mode1, mode2, mode3, mode4, bufferedIO, showServerMessages);
        // Set fields
        setShort(comDecl, 0, controller.getCurrentErrorCode());
        return "0";
    }
}
