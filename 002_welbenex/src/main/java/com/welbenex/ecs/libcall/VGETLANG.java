/*
 * Reports the form controller's language number in lang_no, setting comarea word 0 to -1 when no
 * open controller exists and to 0 otherwise.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

public class VGETLANG extends VPLUSIntrinsicCall {

    @Override
    public Object call(boolean[] isRef, Object[] arg) {
        //VGETLANG ( comarea, lang_no )
        IDatatype ic = (IDatatype)arg[0];
        if (ic == null) return "-1";
        Object[] icArray = getComareaElements(ic);
        VFormController scr = getController(ic);
        if (scr == null || !scr.isOpen()) {
            setShort(icArray, 0, -1);
            return "-1";
        }
        int nl = scr.getLanguage();
        setShort(icArray, 0, 0);
        IDatatype lang = (IDatatype)arg[1];
        // The int is cast to short, so only its low 16 bits reach lang_no.
        lang.fromShort((short)nl);
        return "0";
    }

}
