/*
 * Checks a packed date by building its Calendar through HPDATECONVERT.getCalendar and then
 * discarding it. It returns Integer 0 when the date is valid, the CalendarException status when
 * the date is rejected, and -1 for any other failure, such as a missing slot or a bad cast.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

public class HPDATEVALIDATE implements ICallTarget {

	@Override
	public Object call(boolean[] bSpecifiedParms, Object[] oParms) throws Throwable {
		int packedDate = 0;
		int calendarStyle = 0;

		if (oParms == null) return null;
		try{
			packedDate = ((IDatatype)oParms[0]).toInt();
			IDatatype dateInfo = (IDatatype)oParms[1];
			if ((oParms.length > 2 && oParms[2] != null)) calendarStyle = ((IDatatype) oParms[2]).toInt();
			HPDATECONVERT.getCalendar(packedDate, dateInfo, calendarStyle);
			return new Integer(0);
		} catch(HPDATECONVERT.CalendarException ce){
			return new Integer(ce.getStatus());			
		} catch(Throwable t){
			return new Integer(-1);
		}
	}
}
