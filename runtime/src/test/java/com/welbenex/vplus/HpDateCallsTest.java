/*
 * Drives the date intrinsics through VPlusCallsTest's CALL helper. Every argument is passed by
 * reference, so results, lengths and statuses are read back from the same objects.
 */
package com.welbenex.vplus;

import static com.welbenex.vplus.VPlusCallsTest.call;
import static com.welbenex.vplus.VPlusCallsTest.num;
import static com.welbenex.vplus.VPlusCallsTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.StringDatatype;

import org.junit.jupiter.api.Test;

/** HPDATEFORMAT, HPDATEOFFSET and HPDATEVALIDATE through HPDATECONVERT's date types. */
class HpDateCallsTest {

	@Test
	void formatValidAndInvalidDate() throws Throwable {
		IDatatype out = new StringDatatype(30), length = num(0), status = num(9);
		call("HPDATEFORMAT", num(3), text("20261224", 8), text("Day, DD Mon YYYY DDD", 30), out, length, status);
		assertEquals("Thu, 24 Dec 2026 358", out.toText().substring(0, length.toInt()));
		assertEquals(0, status.toInt());
		call("HPDATEFORMAT", num(3), text("20260230", 8), text("DD/MM/YY", 30), out, length, status);
		// 30 February does not exist, so the output is UNKNOWN with status 1.
		assertEquals("UNKNOWN", out.toText().substring(0, length.toInt()));
		assertEquals(1, status.toInt());
		call("HPDATEFORMAT", num(3), text("20261224", 8), text("DD X", 30), out, length, status);
		// The unknown X adds nothing while the space before it is kept, giving length 3.
		assertEquals("24 ", out.toText().substring(0, length.toInt()));
		call("HPDATEFORMAT", num(3), text("20261224", 8), text("YYY", 30), out, length, status);
		assertEquals(101, status.toInt());
	}

	@Test
	void offsetValidAndInvalidDate() throws Throwable {
		IDatatype out = num(0), status = num(9);
		// The number packs a year above nine bits and a day of the year below them. Day 358 plus
		// 10 passes the end of the year, giving day 3 of year 127.
		call("HPDATEOFFSET", num(1), num(126 << 9 | 358), num(10), out, status);
		assertEquals(127 << 9 | 3, out.toInt());
		assertEquals(0, status.toInt());
		IDatatype date = new StringDatatype(6);
		call("HPDATEOFFSET", num(8), text("010327", 6), num(-1), date, status, num(50));
		// One day before the first of month 03 is the 28th of month 02, so year 27 is treated as
		// not a leap year.
		assertEquals("280227", date.toText());
		// Day 400 is past the end of any year, so the status is 1.
		call("HPDATEOFFSET", num(1), num(126 << 9 | 400), num(1), out, status);
		assertEquals(1, status.toInt());
	}

	@Test
	void validateValidAndInvalidDate() throws Throwable {
		assertEquals(0, call("HPDATEVALIDATE", num(2), text("261224", 6)));
		// Month 13 gives 1.
		assertEquals(1, call("HPDATEVALIDATE", num(2), text("261324", 6)));
		// An unknown date type gives 2.
		assertEquals(2, call("HPDATEVALIDATE", num(42), text("261224", 6)));
	}
}
