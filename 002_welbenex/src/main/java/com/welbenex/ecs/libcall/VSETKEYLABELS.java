/*
 * Implements an intrinsic that sets several function key labels from one text buffer of
 * 16-character slots, one slot per key in order from key 1. A non-positive count, missing or too
 * short label text, or a missing or closed controller each yields -1 in the first comarea element.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

/**
 * VSETKEYLABELS intrinsic
 */
public class VSETKEYLABELS extends VPLUSIntrinsicCall {
    @Override
    public Object call(boolean[] boolValues, Object[] objectValues) {
        IDatatype returnCode = (IDatatype) objectValues[0];
        if (returnCode == null)
            return "-1";

        Object[] comDecl = getComareaElements(returnCode);
        boolean resetLabels = ((IDatatype) objectValues[1]).toShort() == 0;
        short count = ((IDatatype) objectValues[2]).toShort();
        IDatatype label = (IDatatype) objectValues[3];

        if (label == null || count <= 0) {
            setShort(comDecl, 0, -1);
            return "-1";
        }

        char[] labelBuffer = label.toText().toCharArray();
        if (labelBuffer == null) {
            setShort(comDecl, 0, -1);
            return "-1";
        }

        int size = labelBuffer.length;
        // At least one full 16-character slot is required before any key is set.
        if (size < 16) {
            setShort(comDecl, 0, -1);
            return "-1";
        }

        VFormController controller = getController(returnCode);
        if (controller == null || !controller.isOpen()) {
            setShort(comDecl, 0, -1);
            return "-1";
        }

        int offset = 0;
        // Stops after count keys or when the next slot would not fit; count 8 with 40 characters
        // sets keys 1 and 2, then breaks as 32 plus 16 exceeds 40.
        for (int i = 1; i <= count; i++) {
            String labelText = new String(labelBuffer, offset, 16);
            offset += 16;
            controller.setFunctionKey(resetLabels ? -i : i, fromNL(controller, labelText));
            if (offset + 16 > size) {
                // We have run out of labels
                break;
            }
        }

        setShort(comDecl, 0, 0);
        return "0";
    }
}
