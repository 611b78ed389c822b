/*
 * Implements an intrinsic that sets the language number on the open form controller and reports
 * the outcome through the third argument. The result is 0, or -1 with MPE_CODE_9014 when the
 * controller is not international and already has a language other than -1. A current language of
 * -1 instead switches the controller to international mode first.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormDataProcessor;

/**
 * VSETLANG intrinsic
 */
public class VSETLANG extends VPLUSIntrinsicCall {
    @Override
    public Object call(boolean[] boolValues, Object[] objectValues) {
        IDatatype returnCode = (IDatatype) objectValues[0];
        if (returnCode == null)
            return "-1";

        Object[] comDecl = getComareaElements(returnCode);
        short language = ((IDatatype) objectValues[1]).toShort();

        VFormController controller = getController(returnCode);
        if (controller == null || !controller.isOpen()) {
            setShort(comDecl, 0, -1);
            return "-1";
        }

        controller.setCurrentErrorCode(FormDataProcessor.MPE_CODE_0);
        int result = 0;
        if (!controller.isInternational()) {
            if (controller.getLanguage() == -1) {
                controller.setInternational(true);
            } else {
                controller.setCurrentErrorCode(FormDataProcessor.MPE_CODE_9014);
                result = -1;
            }
        }
        // The language is stored even when result is -1, and the comarea status below is 0 in both
        // cases.
        controller.setLanguage(language);

        ((IDatatype) objectValues[2]).fromShort((short) result);

        // Set fields
        setShort(comDecl, 0, 0);
        return "0";
    }
}
