/*
 * Reads a field as a float. It runs VGETLONG's call into a 40-character buffer, which receives the
 * field's value as a double, and then converts that buffer with toFloat into realvar.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.StringDatatype;

public class VGETREAL extends VGETLONG {

    @Override
    public Object call(boolean[] isRef, Object[] arg) {
        //VGETREAL ( comarea, fieldval, realvar )
        IDatatype ic = (IDatatype)arg[0];
        if (ic == null) return "-1";
        Object[] icArray = getComareaElements(ic);
        IDatatype fvDt = new StringDatatype(40);
        super.call(new boolean[] { true,true,true }, new Object[] { arg[0],arg[1],fvDt } );
        // A nonzero code in comarea word 0 leaves realvar unchanged.
        short errorCode = getShort(icArray, 0);
        if (errorCode != 0) return "-1";
        IDatatype dt = (IDatatype)arg[2];
        dt.fromFloat(fvDt.toFloat());
        return "0";
    }

}
