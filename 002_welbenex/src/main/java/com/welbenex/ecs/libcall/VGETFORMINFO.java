/*
 * Fills form-information entries for the caller. The info buffer's first four characters are a
 * header holding an entry count and entry length, and the rest is split into one slice per entry.
 * Each slice becomes a FormInfo that the controller fills in. The header is then written back
 * followed by each filled entry, cut to the caller's array length.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.MPEShortDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.vform.FormInfo;

public class VGETFORMINFO extends VPLUSIntrinsicCall {

    @Override
    public Object call(boolean[] isRef, Object[] arg) {
        IDatatype ic = (IDatatype)arg[0];
        if (ic == null) return "-1";
        Object[] icArray = getComareaElements(ic);
        IDatatype info = (IDatatype)arg[1];
        short arrayLength = ((IDatatype)arg[2]).toShort();
        IDatatype numberEntriesDt = new MPEShortDatatype(info, 0);
        IDatatype lengthEntryDt = new MPEShortDatatype(info, 2);
        short numberEntries = numberEntriesDt.toShort();
        short lengthEntry = lengthEntryDt.toShort();
        VFormController scr = getController(ic);
        // A missing or closed controller gives error 603 before the buffer is sliced.
        if (scr == null || !scr.isOpen()) {
            // comarea word 0 holds the error code
            setShort(icArray, 0, 603);
            return "-1";
        }
        String buffer = info.toText();
        int offset = 4;
        int le = lengthEntry * 2;
        String s = buffer.substring(offset);
        // numberEntries sizes this array, so it must not be negative.
        FormInfo[] fi = new FormInfo[numberEntries];
        for (int i=0; i<numberEntries; i++) {
            // Slices are clamped to the buffer end: with le 4 and 10 characters after the header,
            // three entries get [0,4), [4,8) and [8,10), and a fourth would get an empty slice.
            int j = Math.min(le * i, s.length());
            int k = j+le;
            if (k > s.length())
                k = s.length();
            String s2 = s.substring(j,k);
            fi[i] = new FormInfo(s2);
            // The recorded length is the slice's real length, which is shorter than le for a
            // clamped slice.
            fi[i].setEntryLength(k-j);
        }
        scr.getFormInfo(numberEntries, le, fi);
        setShort(icArray, 0, scr.getCurrentErrorCode());
        String newbuf = buffer.substring(0, 4);
        for (int i=0; i< numberEntries; i++) {
            newbuf += fi[i].getInformationBufferEntry();
        }
        // The controller's error code is already in word 0, yet the call still returns 0 when that
        // code is nonzero.
        if (newbuf.length() > arrayLength*2)
            newbuf = newbuf.substring(0, arrayLength*2);
        info.fromText(newbuf);
        return "0";
    }

}
