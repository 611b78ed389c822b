/*
 * Turns a packed date into text such as "WED, FEB 14, 2024" and returns it; when
 * bSpecifiedParms[1] is true it also writes that text into slot 1.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class HPFMTCALENDAR implements ICallTarget {

	@Override
	public Object call(boolean[] bSpecifiedParms, Object[] oParms) throws Throwable {
		int date = 0;
		int month = 0;
		int year = 0;
		int day = 0;
		int dayOfMonth = 0;
		
		String tString = null;
		StringBuffer buffer = null;

		if (oParms == null) return tString;
		if (oParms.length < 1) return tString;
		date = ((IDatatype)oParms[0]).toInt();
		// Packed date: high bits are years since 1900, low 9 bits the day of the year
		year = 1900 + (date >> 9);
		day = (date & 0x1FF);
	     // The calendar starts at the current time and is lenient, and only its year and day of
	     // year are replaced, so a day past the end of the year rolls into the next year. For
	     // example, date 63533 is (124 << 9) | 45, which gives year 2024, day 45: Wednesday, 14
	     // February.
	     GregorianCalendar cal = new GregorianCalendar();
	     cal.set(Calendar.YEAR, year);
	     cal.set(Calendar.DAY_OF_YEAR, day);
	     day = cal.get(Calendar.DAY_OF_WEEK);
	     month = cal.get(Calendar.MONTH);
	     dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
	     year = cal.get(Calendar.YEAR);
		
		
		buffer = new StringBuffer(17);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
		switch(day){
		case 0: case 7: buffer.append("SAT, "); break;
		case 1: buffer.append("SUN, "); break;
		case 2: buffer.append("MON, "); break;
		case 3: buffer.append("TUE, "); break;
		case 4: buffer.append("WED, "); break;
		case 5: buffer.append("THU, "); break;
		case 6: buffer.append("FRI, "); break;
		}
		
		switch(month){
			case 0: buffer.append("JAN "); break;
			case 1: buffer.append("FEB "); break;
			case 2: buffer.append("MAR "); break;
			case 3: buffer.append("APR "); break;
			case 4: buffer.append("MAY "); break;
			case 5: buffer.append("JUN "); break;
			case 6: buffer.append("JUL "); break;
			case 7: buffer.append("AUG "); break;
			case 8: buffer.append("SEP "); break;
			case 9: buffer.append("OCT "); break;
			case 10: buffer.append("NOV "); break;
			case 11: buffer.append("DEC "); break;
		}
		
		// Days below 10 get a leading space to keep the width fixed, as in "MON, JAN  1, 2024".
		if (dayOfMonth < 10) buffer.append(' ');
		 buffer.append(dayOfMonth).append(", ").append(year);
		 tString = buffer.toString();
		// The text is returned even when slot 1 cannot be written.
		if (oParms.length < 2) return tString;
		if (bSpecifiedParms == null) return tString;
		if (bSpecifiedParms.length < 2) return tString;
		if (bSpecifiedParms[1]){
			((IDatatype)oParms[1]).fromText(tString);
		}
		return tString;
	}
}
