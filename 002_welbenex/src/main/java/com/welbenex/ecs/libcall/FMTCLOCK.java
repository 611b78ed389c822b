/*
 * Turns a packed clock integer from the first argument into fixed-width 12-hour text and returns
 * it. It also writes that text into the second argument when the caller's set flags mark it as an
 * output. Only the top two bytes are read; the low 16 bits are ignored.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

/**
 * Formats a packed clock value as a 12-hour "HH:MM AM/PM" string.
 */
public class FMTCLOCK implements ICallTarget {

    public FMTCLOCK() {
    }

    /**
     * When args is null or empty, no argument is touched and null is returned; otherwise the
     * formatted text is returned whether or not it is copied out.
     */
    public java.lang.Object call( boolean[] set, java.lang.Object args[]) throws java.lang.Throwable {
        // CLOCK holds the hour in bits 24-31 and the minute in bits 16-23
        String ret = null;
        if ((args != null) && (args.length >= 1)) { // must have first arg
            int clock = ((IDatatype)args[0]).toInt();
            // Masking with 0xff after the shift keeps each field in 0-255 even when the sign bit
            // is set; for example 0x0E050000 gives hr 14 and min 5, printed as " 2:05 PM".
            int hr = (clock >> 24) & 0xff;
            int min = (clock >> 16) & 0xff;
            
            // Eight characters fit the longest result, such as "12:30 PM".
            StringBuffer buff = new StringBuffer( 8);
            String strMin = "00";
            // The mask keeps min at zero or above, so only 0 takes this branch; 1-9 gain a leading
            // zero and 10 and up print as their decimal value.
            if (min <= 0) strMin = "00";
            else if (min < 10) strMin = "0" + min;
            else strMin = String.valueOf(min);
            // Hours 1-9 and 13-21 get a leading space instead of a zero so every result has the
            // same width; 0 and 24 both print as 12 AM and 12 as 12 PM. An hour above 24 matches
            // no case, so nothing is appended and the text is empty.
            switch (hr) {
                case 0:
                case 24:
                    buff.append("12:").append(strMin).append(" AM");
                    break;
                case 1:
                    buff.append(" 1:").append(strMin).append(" AM");
                    break;
                case 2:
                    buff.append(" 2:").append(strMin).append(" AM");
                    break;
                case 3:
                    buff.append(" 3:").append(strMin).append(" AM");
                    break;
                case 4:
                    buff.append(" 4:").append(strMin).append(" AM");
                    break;
                case 5:
                    buff.append(" 5:").append(strMin).append(" AM");
                    break;
                case 6:
                    buff.append(" 6:").append(strMin).append(" AM");
                    break;
                case 7:
                    buff.append(" 7:").append(strMin).append(" AM");
                    break;
                case 8:
                    buff.append(" 8:").append(strMin).append(" AM");
                    break;
                case 9:
                    buff.append(" 9:").append(strMin).append(" AM");
                    break;
                case 10:
                    buff.append("10:").append(strMin).append(" AM");
                    break;
                case 11:
                    buff.append("11:").append(strMin).append(" AM");
                    break;
                case 12:
                    buff.append("12:").append(strMin).append(" PM");
                    break;
                case 13:
                    buff.append(" 1:").append(strMin).append(" PM");
                    break;
                case 14:
                    buff.append(" 2:").append(strMin).append(" PM");
                    break;
                case 15:
                    buff.append(" 3:").append(strMin).append(" PM");
                    break;
                case 16:
                    buff.append(" 4:").append(strMin).append(" PM");
                    break;
                case 17:
                    buff.append(" 5:").append(strMin).append(" PM");
                    break;
                case 18:
                    buff.append(" 6:").append(strMin).append(" PM");
                    break;
                case 19:
                    buff.append(" 7:").append(strMin).append(" PM");
                    break;
                case 20:
                    buff.append(" 8:").append(strMin).append(" PM");
                    break;
                case 21:
                    buff.append(" 9:").append(strMin).append(" PM");
                    break;
                case 22:
                    buff.append("10:").append(strMin).append(" PM");
                    break;
                case 23:
                    buff.append("11:").append(strMin).append(" PM");
                    break;
                }
            // The text is copied into the second argument only when args has at least two entries
            // and set[1] is true.
            ret = buff.toString();
            // set output arg if present
            if ((args.length >= 2) && (set != null) && (set.length >= 2) && (set[1] == true)) {
                ((IDatatype)args[1]).fromText(ret);
                }
            }
        return ret;
        }

    } // eof
