/*
 * Advances to the next form. It checks the repeat and freeze modes held in comarea words 12 and
 * 13, asks the open controller for the next form using the name in element 11, and adopts a
 * different controller when one is returned. It then reports the error code and, unless that code
 * is 100, the current form's multi-use flag and name. When the caller's repeat mode was 0 it also
 * refreshes the line count, repeat and freeze codes, buffer length and next form name.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.VFormInterface;

public class VGETNEXTFORM extends VPLUSIntrinsicCall {

    @Override
    public Object call(boolean[] isRef, Object[] arg) {
        //VGETNEXTFORM ( comarea )
        IDatatype ic = (IDatatype)arg[0];
        if (ic == null) return "-1";
        Object[] icArray = getComareaElements(ic);
        // validate repeat mode and freeze mode
        short repeatMode;
        short freezeMode;
        repeatMode = getShort(icArray, 12);
        freezeMode = getShort(icArray, 13);
        // Only modes 0, 1 and 2 are accepted; a bad repeat mode gives error 102 and a bad freeze
        // mode 103, checked in that order before any controller lookup.
        if (repeatMode != 1 && repeatMode != 2 && repeatMode != 0) {
            setShort(icArray, 0, 102);
            return "-1";
        }
        if (freezeMode != 1 && freezeMode != 2 && freezeMode != 0) {
            setShort(icArray, 0, 103);
            return "-1";
        }
        short fieldCheckOptions = getShort(icArray, 4);
        // Any nonzero value in word 4 turns on p4Mode for getNextForm.
        boolean p4Mode = (fieldCheckOptions != 0);
        String nextFormNameFromComareaBuffer = getString(icArray, 11);
        VFormController scr = getController(ic);
        if (scr == null || !scr.isOpen()) {
            setShort(icArray, 0, 100);
            return "-1";
        }
        VFormController otherScr = scr.getNextForm(nextFormNameFromComareaBuffer, repeatMode, freezeMode, p4Mode);
        // The comarea is rebound to the returned controller so later calls on this comarea use it;
        // a null result keeps the old one.
        if (otherScr != null && otherScr != scr) {
            scr = otherScr;
            setController(ic, otherScr);
        }
        int errorCode = scr.getCurrentErrorCode();
        setShort(icArray, 0, errorCode);
        // Word 6 is cleared on every path past the controller check.
        setShort(icArray, 6, 0);
        // Error 100 skips all form details and only sets word 22 to 172.
        if (errorCode == 100) {
            setShort(icArray, 22, 172); // field check error on form name
        }
        else {
            VFormInterface cfmi = scr.getCurrentForm();
            // set multiuse bit
            if (cfmi.isMultiUsage())
                setShort(icArray, 8, 1);
            else
                setShort(icArray, 8, 0);
            // set current form name
            String cfmn = cfmi.getFormName();
            // The name is fitted to 16 characters, then its first 15 plus a NUL are stored: MAIN
            // becomes MAIN, eleven blanks and a NUL.
            if (cfmn == null)
                cfmn = "                ";
            else {
                int l = cfmn.length();
                if (l < 16)
                    cfmn = cfmn + "                ";
                if (l > 16)
                    cfmn = cfmn.substring(0,16);
            }
            String cfn = cfmn.substring(0,15) + "\0";
            setString(icArray, 10,cfn);

            // repeatMode is the value read from word 12 before the call, and this block overwrites
            // words 12, 13 and 11, which were read as input.
            if (repeatMode == 0) {
                // set repeat and freeze and number lines and length of form

                int numberOfLines = cfmi.getNumberOfLines();
                int repeatCode = cfmi.getRepeatCode();
                int freezeCode = cfmi.getFreezeCode();
                int bl = cfmi.getBufferLength();

                // set next form name
                String nextFormName = scr.getNextFormName();
                if (nextFormName == null)
                    nextFormName = "                ";
                else {
                    int l = nextFormName.length();
                    if (l < 16)
                        nextFormName = nextFormName + "                ";
                    if (l > 16)
                        nextFormName = nextFormName.substring(0, 16);
                }

                setShort(icArray, 14, numberOfLines);
                setShort(icArray, 12, repeatCode);
                setShort(icArray, 13, freezeCode);
                setShort(icArray, 15, bl);
                setString(icArray, 11, nextFormName.substring(0, 15) + "\0");
            }

        }
        return "0";
    }

}
