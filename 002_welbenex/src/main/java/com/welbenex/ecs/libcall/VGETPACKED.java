/*
 * Reads a field into a packed decimal variable. The field text from the parent call loses its
 * leading blanks and one sign character. Its digits are written two per byte into packvar, with
 * the last nibble holding the sign and the final places nibbles holding the fraction. Nibble
 * positions run from 1 to 2*packlen and are written through setPD into packvar's existing text,
 * which is read first and written back whole.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.StringDatatype;

public class VGETPACKED extends VGETFIELD {

    @Override
    public Object call(boolean[] isRef, Object[] arg) {
        //VGETPACKED ( comarea, fieldval, packvar, digits, places )
        IDatatype ic = (IDatatype)arg[0];
        if (ic == null) return "-1";
        Object[] icArray = getComareaElements(ic);
        int digits = ((IDatatype)arg[3]).toInt();
        int places = ((IDatatype)arg[4]).toInt();
        // Each byte holds two digits and the sign takes one nibble, so digits 5 gives 3 bytes and
        // 6 nibbles.
        int packlen = digits/2+1;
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
        // A field of only blanks within its used length is treated as the single digit 0.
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
        // sign nibbles: plus, minus, unsigned
        int possign = 12;
        int negsign = 13;
        int nosign = 15;
        int zero = (int)'0';
        int digit9 = zero + 9;
        int pointAt;
        // pointAt is counted from the first character after any sign.
        String buf = new String(buffer, sa, ut-sa);
        pointAt = buf.indexOf('.');
        if (pointAt >= 0) {
            char[] newbuffer = ((IDatatype)arg[2]).toText().toCharArray();
            int ptr = 2*packlen;
            if (theplus)
                setPD(newbuffer, packlen, ptr, possign);
            else if (theminus)
                setPD(newbuffer, packlen, ptr, negsign);
            else
                setPD(newbuffer, packlen, ptr, nosign);
            // Fraction digits fill the places nibbles just before the sign; digits past the sign
            // position are dropped, and missing ones are zero-filled by the next loop.
            ptr -= places;
            for (i = pointAt+1; i<ut && ptr<2*packlen; i++) {
                char c = buffer[sa+i];
                if (c >= zero && c <= digit9) {
                    setPD(newbuffer, packlen, ptr, c);
                    ptr++;
                }
            }
            for (; ptr<2*packlen; ) {
                setPD(newbuffer, packlen, ptr, 0);
                ptr++;
            }
            ptr = 2*packlen - places;
            // Integer digits are placed right to left, ending just before the fraction. Example:
            // 12.3 with digits 5 and places 2 gives nibbles 0,1,2,3,0,15, that is bytes 0x01,
            // 0x23, 0x0F.
            for (i=pointAt-1; i>=0; i--) {
                char c = buffer[sa+i];
                if (c >= zero && c <= digit9) {
                    ptr--;
                    setPD(newbuffer, packlen, ptr, c);
                }
            }
            // Remaining leading nibbles down to position 1 are zero-filled.
            while (ptr > 1) {
                ptr--;
                setPD(newbuffer, packlen, ptr, 0);
            }
            ((IDatatype)arg[2]).fromText(new String(newbuffer));
        }
        else {
            char[] newbuffer = ((IDatatype)arg[2]).toText().toCharArray();
            int ptr = 2*packlen;
            if (theplus)
                setPD(newbuffer, packlen, ptr, possign);
            else if (theminus)
                setPD(newbuffer, packlen, ptr, negsign);
            else
                setPD(newbuffer, packlen, ptr, nosign);
            // Without a point all places fraction nibbles are zero and the digits fill leftward
            // from there: 7 with digits 3 and places 0 gives nibbles 0,0,7,15, that is bytes 0x00,
            // 0x7F.
            for (i=0; i<places; i++)
                setPD(newbuffer, packlen, --ptr, 0);
            for (i=ut-1; i>=0; i--) {
                char c = buffer[sa+i];
                if (c >= zero && c <= digit9) {
                    ptr--;
                    setPD(newbuffer, packlen, ptr, c);
                }
            }
            while (ptr > 1)
                setPD(newbuffer, packlen, --ptr, 0);
            ((IDatatype)arg[2]).fromText(new String(newbuffer));
        }
        setShort(icArray, 0, 0);
        return "0";
    }

    /**
     * Writes nibble byte2 (counted from 1) into the byte at (byte2-1)/2; odd indices select the high nibble. Character
     * digits are converted to values 0 through 9.
     */
    private void setPD(char[] bytes, int bytecount, int byte2, int nibble) {
        // Example: position 6 has byte index 2 and is even, so the low nibble of the third byte is
        // replaced and the high nibble kept; the sign values 12, 13 and 15 fall outside the
        // character range and are stored as given.
        final boolean odd = (byte2&1) == 1;
        byte2 = (byte2-1)/2;
        char b1 = bytes[byte2];
        if (nibble >= '0' && nibble <= '9')
            nibble = nibble - '0';
        if (odd)
            bytes[byte2] = (char)(((b1 & 0xf) | (nibble << 4))&0xff);
        else
            bytes[byte2] = (char)(((b1 & 0xf0) | nibble)&0xff);

    }
}
