/*
 * Serves a file-information request. It reads an entry count and an entry length from the header
 * of the caller's info buffer and asks the form controller for one entry. It then writes the
 * header back, followed by that entry repeated count times, and cuts the result to the caller's
 * array length.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.MPEShortDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

public class VGETFILEINFO extends VPLUSIntrinsicCall {

    @Override
    public Object call(boolean[] isRef, Object[] arg) {
        IDatatype ic = (IDatatype)arg[0];
        if (ic == null) return "-1";
        Object[] icArray = getComareaElements(ic);
        IDatatype info = (IDatatype)arg[1];
        short arrayLength = ((IDatatype)arg[2]).toShort();
        VFormController scr = getController(ic);
        if (scr == null) {
            // comarea word 0 holds the error code
            setShort(icArray, 0, 603);
            return "-1";
        }
        String buffer = info.toText();
        IDatatype numberEntriesDt = new MPEShortDatatype(info, 0);
        IDatatype lengthEntryDt = new MPEShortDatatype(info, 2);
        short numberEntries = numberEntriesDt.toShort();
        short lengthEntry = lengthEntryDt.toShort();
        // lengthEntry is doubled, so the controller gets the entry length in characters rather
        // than in two-character units.
        String firstEntry = scr.getFileInfo(numberEntries, lengthEntry*2, null);
        String entries = firstEntry;
        // With a count of 0 or less this loop does not run, so one entry is still appended.
        for (int i=1; i<numberEntries; i++)
            entries = entries + firstEntry;
        // The info text must be at least four characters long, since its first four are kept as
        // the header.
        String newbuffer = buffer.substring(0, 4) + entries;
        setShort(icArray, 0, scr.getCurrentErrorCode());
        // arrayLength counts two-character units, so with arrayLength 10 anything past 20
        // characters is dropped.
        if (newbuffer.length() > arrayLength*2)
            newbuffer = newbuffer.substring(0, arrayLength*2);
        info.fromText(newbuffer);
        return "0";
    }

}
