/*
 * Reads a six-character date field: after the parent field call, a used length under 6 gives error
 * -1, and otherwise the last six characters of the used part of the text are written to ymdvar.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.StringDatatype;

public class VGETYYMMDD extends VGETFIELD {

    @Override
    public Object call(boolean[] isRef, Object[] arg) {
        //VGETYYMMDD ( comarea, fieldval, ymdvar )
        IDatatype ic = (IDatatype)arg[0];
        if (ic == null) return "-1";
        Object[] icArray = getComareaElements(ic);
        IDatatype fvDt = new StringDatatype(80);
        IDatatype mlDt = new StringDatatype(4);
        IDatatype utDt = new StringDatatype(4);
        IDatatype isDt = new StringDatatype(6);
        mlDt.fromInt(80);
        super.call(new boolean[] { true,true,true,true,true,true }, new Object[] { arg[0],arg[1],fvDt,mlDt,utDt,isDt } );
        short errorCode = getShort(icArray, 0);
        if (errorCode != 0) return "-1";
        int ul = utDt.toInt();
        if (ul < 6) {
            setShort(icArray, 0, -1);
            return "-1";
        }
        if (!(ul < 6)) {
            int offset = 0;
            int length = ul;
            // A longer field keeps only its last six characters: with a used length of 8,
            // characters 2 through 7 are taken.
            if (length > 6) {
                offset = length-6;
                length = 6;
            }
            String ymd = fvDt.toText().substring(offset, offset+length);
            IDatatype dt = (IDatatype)arg[2];
            dt.fromText(ymd);
        }
        // Word 0 is not set on success here, so it still holds the 0 checked above.
        return "0";
    }

}
