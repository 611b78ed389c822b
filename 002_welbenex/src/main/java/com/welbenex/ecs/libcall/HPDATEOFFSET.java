/*
 * Shifts a packed date by a whole number of days. Slot 0 is the date, slot 1 its style, slot 2 the
 * day offset, slot 3 the target date that HPDATECONVERT.setCalendar writes, slot 4 an optional
 * status (0 or the CalendarException status) and slot 5 an optional calendar style.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.util.Calendar;
import java.util.Date;

public class HPDATEOFFSET implements ICallTarget {

    /**
     * These are millisecond units, so DAY is 86,400,000.
     */
    private static final long SECOND = (1000);
    private static final long MINUTE = (60 * SECOND);
    private static final long HOUR   = (60 * MINUTE);
    private static final long DAY    = (24 * HOUR);

	@Override
	public Object call(boolean[] bSpecifiedParms, Object[] oParms) throws Throwable {
		if (oParms == null) return null;
		int fromDate = ((IDatatype)oParms[0]).toInt();
		IDatatype fromDateStyle = (IDatatype)oParms[1];
		IDatatype toDate = (IDatatype)oParms[3]; // Let HPDATECONVERT side-effect this
		int dayOffset = ((IDatatype)oParms[2]).toInt();
		int calendarStyle = 0;
		if (oParms.length > 5 && oParms[5] != null) calendarStyle = ((IDatatype) oParms[5]).toInt(); 
		
		// Only CalendarException is caught here; other failures reach the caller.
		try{
            Calendar cal = HPDATECONVERT.getCalendar(fromDate, fromDateStyle, calendarStyle);
            long time = cal.getTime().getTime();
            // DAY is a long, so dayOffset is promoted and the product cannot overflow int: an
            // offset of -3 subtracts 259,200,000 ms.
            time = time + (dayOffset * DAY);
            cal.setTime(new Date(time));
            HPDATECONVERT.setCalendar(cal, fromDate, toDate);
            if (oParms.length > 4 && oParms[4] != null) ((IDatatype)oParms[4]).fromInt(0);
        } catch(HPDATECONVERT.CalendarException ce){
        	if (oParms.length > 4 && oParms[4] != null) ((IDatatype)oParms[4]).fromInt(ce.getStatus());
        }
		return null;
	}
}
