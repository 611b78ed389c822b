/*
 * Checks the calendar library calls and holds helpers that the other libcall tests share. item
 * builds a fixed-length text item filled from a string, and call forwards to any ICallTarget.
 * HPCALENDAR's packed result is compared with the current calendar, and the formatting calls are
 * given fixed packed values.
 */
package com.welbenex.ecs.libcall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.viewj.api.StringDatatype;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.jupiter.api.Test;

class DateTimeCallsTest {
	static StringDatatype item(int len, String text) {
		StringDatatype d = new StringDatatype(len);
		d.fromText(text);
		return d;
	}

	static Object call(ICallTarget target, boolean[] byRef, Object... args) throws Throwable {
		return target.call(byRef, args);
	}

	@Test
	void calendarPacksTodayAndFormatsIt() throws Throwable {
		StringDatatype out = new StringDatatype(10);
		int packed = (Integer) call(new HPCALENDAR(), new boolean[] {true}, out);
		GregorianCalendar now = new GregorianCalendar();
		// The low nine bits (mask 0x1ff, up to 511) hold the day of the year, and the bits above
		// them hold the years since 1900.
		assertEquals(now.get(Calendar.DAY_OF_YEAR), packed & 0x1ff);
		assertEquals(now.get(Calendar.YEAR) - 1900, packed >> 9);
		assertEquals(packed, out.toInt());
	}

	@Test
	void formatsPackedDateAndClock() throws Throwable {
		// The packing is years-since-1900 shifted left by 9, ORed with day-of-year 5: 124 << 9 =
		// 63488, so the value is 63493.
		String date = String.valueOf((124 << 9) | 5); // 5 Jan 2024
		// The hour sits in the top byte and the minute in the next one: 13 << 24 | 7 << 16 =
		// 218562560, which is expected to show as 1:07 PM.
		String clock = String.valueOf((13 << 24) | (7 << 16));
		StringDatatype text = new StringDatatype(30);
		assertEquals("FRI, JAN  5, 2024", call(new HPFMTCALENDAR(), new boolean[] {true, true}, item(10, date), text));
		assertEquals("FRI, JAN  5, 2024", text.toText().trim());
		assertEquals("FRI, JAN  5, 2024,  1:07 PM",
				call(new FMTDATE(), new boolean[] {true, true, false}, item(10, date), item(12, clock), new StringDatatype(30)));
		assertEquals(" 1:07 PM", call(new FMTCLOCK(), new boolean[] {true}, item(12, clock)));
		// A clock value of 0 is expected to show as 12:00 AM on the 12-hour clock.
		assertEquals("12:00 AM", call(new FMTCLOCK(), new boolean[] {true}, item(12, "0")));
	}
}
