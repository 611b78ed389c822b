/*
 * Resets the current form through its controller and copies the resulting error code, field error
 * count, repeat and freeze codes and next form name into comarea words 0, 6, 12, 13 and 11.
 * Without an open controller it sets error 323 and returns -1; otherwise it returns 0 even when
 * the error code is nonzero.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.VFormInterface;

public class VINITFORM extends VPLUSIntrinsicCall {

    @Override
    public Object call(boolean[] isRef, Object[] arg) {
        //VINITFORM ( comarea )
        IDatatype ic = (IDatatype)arg[0];
        if (ic == null) return "-1";
        Object[] icArray = getComareaElements(ic);
        VFormController scr = getController(ic);
        if (scr == null || !scr.isOpen()) {
            setShort(icArray, 0, 323);
            return "-1";
        }
        scr.initializeForm();
        int errorCode = scr.getCurrentErrorCode();
        VFormInterface cf = scr.getCurrentForm();
        int fieldCountWithErrors = cf.getErrorCount();
        int currentRepeatCode = cf.getRepeatCode();
        int currentFreezeCode = cf.getFreezeCode();
        String nextFormName = scr.getNextFormName();
        if (nextFormName == null) {
            nextFormName = "                ";
        }
        else {
            int slen = nextFormName.length();
            // Shorter names get sixteen blanks appended and are stored at that length; unlike
            // VGETNEXTFORM, no NUL is added and a 16-character name is stored as is.
            if (slen < 16) {
                nextFormName = nextFormName + "                ";
            }
            if (slen > 16) {
                nextFormName = nextFormName.substring(0, 16);
            }
        }
        setShort(icArray, 0, errorCode);
        setShort(icArray, 6, fieldCountWithErrors);
        setShort(icArray, 12, currentRepeatCode);
        setShort(icArray, 13, currentFreezeCode);
        setString(icArray, 11, nextFormName);
        return "0";
    }

}
