/*
 * Reads a field as a short integer by running the parent call into a 40-character text buffer and
 * converting that text with toShort into the caller's intvar.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.StringDatatype;

public class VGETINT extends VGETDINT {

    @Override
    public Object call(boolean[] isRef, Object[] arg) {
        //VGETINT  ( comarea, fieldval, intvar )
        IDatatype ic = (IDatatype)arg[0];
        if (ic == null) return "-1";
        Object[] icArray = getComareaElements(ic);
        IDatatype fvDt = new StringDatatype(40);
        super.call(new boolean[] { true,true,true }, new Object[] { arg[0],arg[1],fvDt } );
        // The parent reports failure through comarea word 0; on any nonzero code intvar is left
        // unchanged.
        short errorCode = getShort(icArray, 0);
        if (errorCode != 0) return "-1";
        IDatatype dt = (IDatatype)arg[2];
        dt.fromShort(fvDt.toShort());
        return "0";
    }

}
