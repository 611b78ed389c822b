package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Library call to get the current date.
 * 
 * <p>HPCALENDAR takes the current date in the Java VM default time zone,
 * packs it as the day of the year in bits 0-8 and the years since 1900
 * from bit 9 up, stores it in the first argument if present and returns it.</p>
 */
public class HPCALENDAR implements ICallTarget {

    public java.lang.Object call( boolean[] set, java.lang.Object args[]) throws java.lang.Throwable {
        // date is bits 0-8 D, 9 and up Y, raw date is counted from 1900
        int dt = 0;
        
        GregorianCalendar c = new GregorianCalendar(); // creates a new gregorian calendar with the current date as default value
        int calyear = (c.get( Calendar.YEAR)); // gets the year from the calendar
        // Example: 2024 gives yr 124. Packed years above 127 still fit, because the year is not
        // masked to 7 bits here, unlike the mask used in FMTDATE.
        int yr = (calyear - 1900); // relative year is counted from 1900
        int calday = c.get( Calendar.DAY_OF_YEAR); // gets the day of the year from the calendar
        int calday0 = calday; // bits 8-0
        // calday is 1-366, which fits in 9 bits, so it never overlaps the year field.
        dt = (yr << 9) | (calday0);

        // set output arg if present
        if ((args != null) && (set != null) && (args.length >= 1) && (set.length >= 1) && (args[0] != null)) {
            ((IDatatype)args[0]).fromInt(dt);
        }
        return Integer.valueOf(dt);
    }

}
