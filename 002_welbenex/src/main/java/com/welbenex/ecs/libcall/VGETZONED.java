/*
 * Reads a field into a zoned decimal variable of one character per digit. Leading blanks and one
 * sign character are stripped. The digits are right-aligned around the decimal point into zonevar,
 * with the last places characters holding the fraction, and a signed value has its last digit
 * replaced by a sign letter. Unused positions get '0', and digits that do not fit on the left are
 * dropped.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.StringDatatype;

public class VGETZONED extends VGETFIELD {

    @Override
    public Object call(boolean[] isRef, Object[] arg) {
        //VGETZONED ( comarea, fieldval, zonevar, digits, places )
        IDatatype ic = (IDatatype)arg[0];
        if (ic == null) return "-1";
        Object[] icArray = getComareaElements(ic);
        // Index n of each string is the letter that stands for digit n with a minus or plus sign.
        String negTwelve = "}JKLMNOPQR";
        String posTwelve = "{ABCDEFGHI";
        int digits = ((IDatatype)arg[3]).toInt();
        int places = ((IDatatype)arg[4]).toInt();
        int packlen = digits;
        IDatatype fvDt = new StringDatatype(80);
        IDatatype mlDt = new StringDatatype(4);
        IDatatype utDt = new StringDatatype(4);
        IDatatype isDt = new StringDatatype(6);
        mlDt.fromInt(80);
        super.call(new boolean[] { true,true,true,true,true,true }, new Object[] { arg[0],arg[1],fvDt,mlDt,utDt,isDt } );
        short errorCode = getShort(icArray, 0);
        if (errorCode != 0) return "-1";
        int ul = utDt.toInt();
        if (ul <= 0) {
            setShort(icArray, 0, -1);
            return "-1";
        }
        char[] buffer = fvDt.toText().toCharArray();
        int i;
        int sa = 0;
        int ut = ul;
        for (i=0; i<ut && buffer[i]==' '; i++) ;
        sa = i;
        if (sa >= ut) {
            buffer = new char[] { '0' };
            sa = 0;
            ut = 1;
        }
        boolean theminus = false;
        boolean theplus = false;
        if (buffer[sa] == '-') {
            sa++;
            theminus = true;
        }
        else if (buffer[sa] == '+') {
            sa++;
            theplus = true;
        }
        // zonevar's current text is read and overwritten in positions 0 to digits-1, so it must be
        // at least digits long.
        char[] newbuffer = ((IDatatype)arg[2]).toText().toCharArray();
        int ptr2 = packlen;
        int pointAt;
        String buf = new String(buffer, sa, ut-sa);
        pointAt = buf.indexOf('.');
        if (pointAt >= 0) {
            // Example: 12.3 with digits 5 and places 2 gives 01230; written as -12.3, the last 0
            // becomes } from negTwelve, giving 0123}.
            i = pointAt + 1;
            ptr2 = packlen-places;
            for (; ptr2<packlen; ptr2++) {
                char c;
                if (i>=0 && i<ut-sa)
                    c = buffer[sa+i++];
                else
                    c = '0';
                newbuffer[ptr2] = c;
            }
            i = pointAt-1;
            for (ptr2 = packlen-places-1; ptr2>=0; ptr2--) {
                char c;
                if (i>=0 && i<ut-sa)
                    c = buffer[sa+i--];
                else
                    c = '0';
                newbuffer[ptr2] = c;
            }
        }
        else {
            // Without a point the fraction positions are all '0' and the digits fill leftward from
            // the last integer position.
            for (ptr2 = packlen-places; ptr2<packlen; ptr2++)
                newbuffer[ptr2] = '0';
            i = ut-sa-1;
            for (ptr2 = packlen-places-1; ptr2>=0; ptr2--) {
                char c;
                if (i>=0 && i<ut-sa)
                    c = buffer[sa+i--];
                else
                    c = '0';
                newbuffer[ptr2] = c;
            }
        }
        // Unsigned input keeps a plain last digit; a sign only changes it when it is 0 to 9.
        if (theminus || theplus) {
            char lastChar = newbuffer[packlen-1];
            if (lastChar >= '0' && lastChar <= '9') {
                if (theminus)
                    lastChar = negTwelve.charAt(lastChar-'0');
                else
                    lastChar = posTwelve.charAt(lastChar-'0');
            }
            newbuffer[packlen-1] = lastChar;
        }
        ((IDatatype)arg[2]).fromText(new String(newbuffer));
        setShort(icArray, 0, 0);
        return "0";
    }

}
