/*
 * Implements an intrinsic that records an error message against a form field through the
 * controller tied to the return-code argument. It then writes the controller's error code and the
 * current form's error count back into comarea elements 0 and 6. A missing or closed controller
 * instead yields status 500 and "-1".
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

/**
 * VSETERROR intrinsic
 */
public class VSETERROR extends VPLUSIntrinsicCall {
    @Override
    public Object call(boolean[] boolValues, Object[] objectValues) {
        IDatatype returnCode = (IDatatype) objectValues[0];
        if (returnCode == null)
            return "-1";

        Object[] comDecl = getComareaElements(returnCode);
        short fieldId = ((IDatatype) objectValues[1]).toShort();
        String message = ((IDatatype) objectValues[2]).toText();
        short length = ((IDatatype) objectValues[3]).toShort();

        VFormController controller = getController(returnCode);
        if (controller == null || !controller.isOpen()) {
            setShort(comDecl, 0, 500);
            return "-1";
        }

        // Only the first length characters are kept before fromNL converts them, so length must
        // not exceed the text's length or substring throws.
        if (message != null)
            message = fromNL(controller, message.substring(0, length));
        controller.setError(fieldId, message);

        int errorCount = controller.getCurrentForm().getErrorCount();
        // Set fields
        setShort(comDecl, 0, controller.getCurrentErrorCode());
        setShort(comDecl, 6, errorCount);
        return "0";
    }
}
