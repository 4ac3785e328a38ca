/*
 * Checks TimeFormatter and TimeParser: a full pattern formats and parses back to the same instant,
 * and short pattern letters follow their own rules. The parser fills any fields missing from the
 * pattern with midnight of 1970 in the calendar's zone.
 */
package com.solnetro.utils.time;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class TimeTest
{
	private static long time(int year, int month, int day, int hour, int minute, int second, int millisecond)
	{
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current time first, so fields not set here are zero rather than now.
		calendar.clear();
		calendar.set(year, month, day, hour, minute, second);
		calendar.set(Calendar.MILLISECOND, millisecond);
		return calendar.getTimeInMillis();
	}

	@Test
	void formatsAndParsesBackEveryField()
	{
		long time = time(2026, Calendar.MARCH, 9, 14, 5, 7, 42);
		String text = new TimeFormatter().getFormattedTime(time, "at yyyy-MM-dd HH:mm:ss.SSS");
		assertEquals("at 2026-03-09 14:05:07.042", text);
		assertEquals(time, new TimeParser().getLongTime(text, "at yyyy-MM-dd HH:mm:ss.SSS"));
	}

	@Test
	void formatterRules()
	{
		TimeFormatter formatter = new TimeFormatter();
		long time = time(2026, Calendar.MARCH, 9, 14, 5, 7, 42);
		// "y" and "yyy" both give the full year 2026.
		assertEquals("2026/03/09", formatter.getFormattedTime(time, "y/MM/dd"));
		assertEquals("2026-03-09", formatter.getFormattedTime(time, "yyy-MM-dd"));
		// "yy" gives 26, "MMM" the short month name and "MMMM" the full one.
		assertEquals("26 Mar March", formatter.getFormattedTime(time, "yy MMM MMMM"));
		// A single M or H is printed as it stands, and hh shows 14:00 as 02.
		assertEquals("M H 02", formatter.getFormattedTime(time, "M H hh"));
	}

	@Test
	void parserFillsMissingFieldsFromMidnightOf1970InTheCalendarsZone()
	{
		Calendar dhaka = Calendar.getInstance(TimeZone.getTimeZone("Asia/Dhaka"));
		new TimeParser().setTimeInCalendar(dhaka, "2026-03-09", "yyyy-MM-dd");
		assertEquals(0, dhaka.get(Calendar.HOUR_OF_DAY));
		Calendar newYork = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
		new TimeParser().setTimeInCalendar(newYork, "14:05", "HH:mm");
		assertEquals(1970, newYork.get(Calendar.YEAR));
	}
}
