package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.StringDatatype;

public class VGETLONG extends VGETFIELD {

    @Override
    public Object call(boolean[] isRef, Object[] arg) {
        //VGETLONG ( comarea, fieldval, longvar )
        IDatatype ic = (IDatatype)arg[0];
        if (ic == null) return "-1";
        Object[] icArray = getComareaElements(ic);
        IDatatype fvDt = new StringDatatype(80);
        IDatatype mlDt = new StringDatatype(4);
        IDatatype utDt = new StringDatatype(4);
        IDatatype isDt = new StringDatatype(6);
        // mlDt is set to 80 to match the size of fvDt.
        mlDt.fromInt(80);
        super.call(new boolean[] { true,true,true,true,true,true }, new Object[] { arg[0],arg[1],fvDt,mlDt,utDt,isDt } );
        short errorCode = getShort(icArray, 0);
        if (errorCode != 0) return "-1";
        // A utDt count of zero or less is turned into error -1, and nothing is parsed.
        if (utDt.toInt() <= 0) {
            setShort(icArray, 0, -1);
            return "-1";
        }
        IDatatype dt = (IDatatype)arg[2];
        dt.fromDouble(fvDt.toDouble());
        return "0";
    }

}
