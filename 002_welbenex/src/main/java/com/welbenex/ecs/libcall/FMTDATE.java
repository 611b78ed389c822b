package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Formats a packed date and a packed clock value as
 * "DAY, MON DD, YYYY, HH:MM AM/PM".
 */
public class FMTDATE implements ICallTarget {

    public FMTDATE() {
    }

    /**
     * Returns "date, clock". A part whose argument is missing shows as "null", since plain string
     * concatenation is used.
     */
    public java.lang.Object call( boolean[] set, java.lang.Object args[]) throws java.lang.Throwable {
        // DATE is defined as bits 0-8 D, 9-15 Y, raw date is counted from 1900
        // CLOCK holds the hour in bits 24-31 and the minute in bits 16-23
        String date = null;
        if ((args != null) && (args.length >= 1)) { // must have first arg
            int dt = ((IDatatype)args[0]).toInt();
            // The year takes 7 bits, so 0-127 maps to 1900-2027. Any higher bits of dt are
            // dropped.
            int yr = ((dt >> 9) & 0x7f);
            // The day of the year takes 9 bits (0-511). Example: dt = (100 << 9) | 32 = 51232 is
            // day 32 of 2000, which is FEB 1.
            int dy = (dt & 0x1ff);
            // The calendar starts from the current date and time, so only the fields set below
            // come from dt.
            GregorianCalendar c= new GregorianCalendar(); // creates a new gregorian calendar with the current date as default value
            c.set( Calendar.YEAR, (yr + 1900)); // the packed year is counted from 1900
            // GregorianCalendar is lenient by default. Day 0 rolls back to Dec 31 of the previous
            // year, and a day past the year's end rolls forward into the next year.
            c.set( Calendar.DAY_OF_YEAR, dy); // setting the day of the year also sets the matching month and day of month
            int day = c.get( Calendar.DAY_OF_WEEK); // gets the day of the week from the calendar
            int month = c.get( Calendar.MONTH); // gets the month from the calendar
            int dayofmonth = c.get( Calendar.DAY_OF_MONTH); // gets the day of the month from the calendar
            int year = c.get( Calendar.YEAR); // gets the year from the calendar
            
            StringBuffer buff = new StringBuffer( 17);
            // DAY_OF_WEEK is always 1-7 here. Case 0 never matches.
            switch (day) { // Sun -1-, Mon -2-,...Sat -7-
                case 0:
                case 7:
                    buff.append("SAT, ");
                    break;
                case 1:
                    buff.append("SUN, ");
                    break;
                case 2:
                    buff.append("MON, ");
                    break;
                case 3:
                    buff.append("TUE, ");
                    break;
                case 4:
                    buff.append("WED, ");
                    break;
                case 5:
                    buff.append("THU, ");
                    break;
                case 6:
                    buff.append("FRI, ");
                    break;
            }            
            switch (month) { // Jan -0-, Feb -1-,...Dec -11-
                case 0:
                    buff.append("JAN ");
                    break;
                case 1:
                    buff.append("FEB ");
                    break;
                case 2:
                    buff.append("MAR ");
                    break;
                case 3:
                    buff.append("APR ");
                    break;
                case 4:
                    buff.append("MAY ");
                    break;
                case 5:
                    buff.append("JUN ");
                    break;
                case 6:
                    buff.append("JUL ");
                    break;
                case 7:
                    buff.append("AUG ");
                    break;
                case 8:
                    buff.append("SEP ");
                    break;
                case 9:
                    buff.append("OCT ");
                    break;
                case 10:
                    buff.append("NOV ");
                    break;
                case 11:
                    buff.append("DEC ");
                    break;
            }            
            // Days 1-9 get a space instead of a zero, so the field is always two characters wide.
            if (dayofmonth < 10) {
                buff.append( ' '); // pad with a space on the left
            }
            // Year is printed with no padding, so it is four digits for every packed year.
            buff.append( dayofmonth).append( ", ").append( year);
            date = buff.toString();
        }
        // clock holds the hour in bits 24-31 and the minute in bits 16-23
        String clock = null;
        // Same clock layout and format as FMTCLOCK. It is kept as a copy, so changes must be made
        // in both places.
        if ((args != null) && (args.length >= 2)) { // must have second arg
            int cl = ((IDatatype)args[1]).toInt();
            int hr = (cl >> 24) & 0xff;
            int min = (cl >> 16) & 0xff;
            
            StringBuffer buff = new StringBuffer( 8);
            String strMin = "00";
            if (min <= 0) strMin = "00";
            else if (min < 10) strMin = "0" + min;
            else strMin = String.valueOf(min);
            // An hour above 24 leaves the clock part empty, not null.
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
            clock = buff.toString();
        }
        
        String ret = date + ", " + clock;
        // set output arg if present
        if ((args.length >= 3) && (set != null) && (set.length >= 3) && (set[2] == true)) {
            ((IDatatype)args[2]).fromText(ret);
        }
        return ret;
    }

}
