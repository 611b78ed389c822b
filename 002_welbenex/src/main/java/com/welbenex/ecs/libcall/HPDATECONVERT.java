package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Converts a date from one date type to another. Parameters: 0 input date code, 1 input date, 2
 * output date code, 3 output date, 4 status, 5 cutoff year. It also decodes and encodes the dates
 * of HPDATEFORMAT, HPDATEOFFSET and HPDATEVALIDATE.
 * <p>
 * Date codes: 1 CALENDAR, binary as HPCALENDAR makes it (years since 1900 from bit 9, day of the
 * year in bits 0-8); character dates 2 YYMMDD, 3 YYYYMMDD, 4 YYDDD, 5 YYYYDDD, 6 MMDDYY,
 * 7 MMDDYYYY, 8 DDMMYY, 9 DDMMYYYY. A two-digit year below the cutoff year is in the 2000s, else
 * in the 1900s (cutoff 0: always the 1900s).
 * <p>
 * Statuses: 0 done, 1 not a valid date, 2 unknown date code, 3 year out of range of the date type.
 */
public class HPDATECONVERT implements ICallTarget {

	public static final int INVALID_DATE = 1;
	public static final int INVALID_CODE = 2;
	public static final int OUT_OF_RANGE = 3;

	private static final String[] FORMATS = { null, null, "YYMMDD", "YYYYMMDD", "YYDDD", "YYYYDDD",
			"MMDDYY", "MMDDYYYY", "DDMMYY", "DDMMYYYY" };

	/** A date that cannot be decoded or encoded, with its status. */
	public static class CalendarException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final int status;

		public CalendarException(int status) {
			super("date status " + status);
			this.status = status;
		}

		public int getStatus() {
			return status;
		}
	}

	@Override
	public Object call(boolean[] byReference, Object[] oParms) throws Throwable {
		int status = 0;
		try {
			// A missing or null cutoff is 0, so every two-digit year is in the 1900s.
			int cutoff = oParms.length > 5 && oParms[5] != null ? ((IDatatype) oParms[5]).toInt() : 0;
			// Decoding comes before encoding; a CalendarException from either leaves the output
			// date unwritten.
			Calendar cal = getCalendar(((IDatatype) oParms[0]).toInt(), (IDatatype) oParms[1], cutoff);
			setCalendar(cal, ((IDatatype) oParms[2]).toInt(), (IDatatype) oParms[3]);
		}
		catch (CalendarException e) {
			status = e.getStatus();
		}
		// The status is written only when the caller passed one.
		if (oParms.length > 4 && oParms[4] != null) ((IDatatype) oParms[4]).fromInt(status);
		return null;
	}

	/** Decodes a date of a date type, as midnight UTC (so that whole days can be added in milliseconds). */
	public static Calendar getCalendar(int dateCode, IDatatype date, int cutoff) {
		if (dateCode < 1 || dateCode >= FORMATS.length) throw new CalendarException(INVALID_CODE);
		if (date == null) throw new CalendarException(INVALID_DATE);
		int year, month = 0, day;
		String format = FORMATS[dateCode];
		if (format == null) {
			int packed = date.toInt();
			// Example: (124 << 9) | 60 = 63548 decodes to year 2024, day 60.
			year = 1900 + (packed >> 9);
			day = packed & 0x1ff;
		}
		else {
			String text = date.toText();
			if (text == null || text.length() < format.length()) throw new CalendarException(INVALID_DATE);
			// Characters after the length of the format are ignored.
			text = text.substring(0, format.length());
			// Only digits pass, so the parseInt calls in field() cannot fail.
			if (!text.matches("[0-9]+")) throw new CalendarException(INVALID_DATE);
			if (format.contains("YYYY")) year = field(text, format, "YYYY");
			else {
				year = field(text, format, "YY");
				// With cutoff 50, "49" is 2049 and "50" is 1950.
				year += year < cutoff ? 2000 : 1900;
			}
			if (format.contains("DDD")) day = field(text, format, "DDD");
			else {
				day = field(text, format, "DD");
				month = field(text, format, "MM");
				// Month 0 must be rejected here, because month == 0 selects the day-of-year branch
				// below.
				if (month == 0) throw new CalendarException(INVALID_DATE);
			}
		}
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.clear();
		// Non-lenient, so February 30 or day 366 of a common year fails below instead of rolling
		// over.
		cal.setLenient(false);
		cal.set(Calendar.YEAR, year);
		if (month == 0) cal.set(Calendar.DAY_OF_YEAR, day);
		else {
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
		}
		try {
			// Forces the fields to be checked now.
			cal.getTimeInMillis();
		}
		catch (IllegalArgumentException e) {
			throw new CalendarException(INVALID_DATE);
		}
		return cal;
	}

	private static int field(String text, String format, String token) {
		// The field is taken at the token's place in the format: "DD" of "MMDDYY" is characters
		// 2-3.
		int at = format.indexOf(token);
		return Integer.parseInt(text.substring(at, at + token.length()));
	}

	/** Encodes a date in a date type. */
	public static void setCalendar(Calendar cal, int dateCode, IDatatype out) {
		if (dateCode < 1 || dateCode >= FORMATS.length) throw new CalendarException(INVALID_CODE);
		int year = cal.get(Calendar.YEAR);
		String format = FORMATS[dateCode];
		if (format == null) {
			// The bound keeps (year - 1900) << 9 within a positive int: 0x3fffff << 9 is
			// 0x7ffffe00.
			if (year < 1900 || year > 1900 + 0x3fffff) throw new CalendarException(OUT_OF_RANGE);
			out.fromInt((year - 1900) << 9 | cal.get(Calendar.DAY_OF_YEAR));
			return;
		}
		if (year > 9999) throw new CalendarException(OUT_OF_RANGE);
		// YYYY must be replaced before YY and DDD before DD, or the shorter tokens would eat the
		// longer ones; 2024-02-29 as MMDDYYYY gives "02292024".
		String text = format.replace("YYYY", String.format("%04d", year)).replace("YY", String.format("%02d", year % 100))
				.replace("DDD", String.format("%03d", cal.get(Calendar.DAY_OF_YEAR)))
				.replace("MM", String.format("%02d", cal.get(Calendar.MONTH) + 1))
				.replace("DD", String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)));
		out.fromText(text);
	}
}
