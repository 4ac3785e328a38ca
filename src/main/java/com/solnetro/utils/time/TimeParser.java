/*
 * Parses a time string into a Calendar, or into epoch milliseconds, by walking its pattern. Each
 * run of y, M, d, H, m, s or S reads as many input characters as the run is long, at the same
 * offsets, as a number and sets that field. Every other pattern character, including a lowercase
 * h, is skipped without checking the input, so the input must line up with the pattern character
 * for character. For example, "HH:mm" with "09:45" reads the hour from offsets 0 to 1 and the
 * minute from offsets 3 to 4. getLongTime reuses one calendar field, so one instance is not meant
 * for parallel calls.
 */
package com.solnetro.utils.time;

import com.solnetro.utils.string.StringUtil;

import java.util.Calendar;

public class TimeParser
{
	private final Calendar calendar = Calendar.getInstance();

	public long getLongTime(String time, String format)
	{
		// The millisecond value is computed in the shared calendar's default time zone.
		setTimeInCalendar(this.calendar, time, format);
		return this.calendar.getTimeInMillis();
	}

	public void setTimeInCalendar(Calendar calendar, String time, String format)
	{
		int index = 0;
		// Clears every field, so fields missing from the format take 1970-01-01 00:00:00.000 in the
		// calendar's zone, not the previous call's values.
		calendar.clear();
		while (index < format.length())
		{
			char ch = format.charAt(index);
			switch (ch)
			{
				case 'm':
					index = setMinuteInHour(calendar, time, format, index);
					break;
				case 'H':
					index = setHourInDay(calendar, time, format, index);
					break;
				case 's':
					index = setSecondsInMinute(calendar, time, format, index);
					break;
				case 'S':
					index = setMilliseconds(calendar, time, format, index);
					break;
				case 'd':
					index = setDayOfMonth(calendar, time, format, index);
					break;
				case 'M':
					index = setMonth(calendar, time, format, index);
					break;
				case 'y':
					index = setYear(calendar, time, format, index);
					break;
				default:
					++index;
			}
		}
	}

	/**
	 * The run length sets the width read, and the number is stored unchanged; e.g. "yy" over "24"
	 * sets year 24, not a year in a recent century.
	 */
	private int setYear(Calendar calendar, String time, String format, int index)
	{
		int startIndex = index;
		while ((index < format.length()) && (format.charAt(index) == 'y'))
		{
			index++;
		}
		int year = StringUtil.parseInteger(time, startIndex, index - startIndex);
		calendar.set(Calendar.YEAR, year);
		return index;
	}

	private int setMonth(Calendar calendar, String time, String format, int index)
	{
		int startIndex = index;
		while ((index < format.length()) && (format.charAt(index) == 'M'))
		{
			index++;
		}
		// Subtracts one because Calendar.MONTH counts from 0; e.g. "03" stores 2.
		int month = StringUtil.parseInteger(time, startIndex, index - startIndex) - 1;
		calendar.set(Calendar.MONTH, month);
		return index;
	}

	private int setDayOfMonth(Calendar calendar, String time, String format, int index)
	{
		int startIndex = index;
		while ((index < format.length()) && (format.charAt(index) == 'd'))
		{
			index++;
		}
		int dayOfMonth = StringUtil.parseInteger(time, startIndex, index - startIndex);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		return index;
	}

	private int setHourInDay(Calendar calendar, String time, String format, int index)
	{
		int startIndex = index;
		while ((index < format.length()) && (format.charAt(index) == 'H'))
		{
			index++;
		}
		// Read as a 24-hour value.
		int hourOfDay = StringUtil.parseInteger(time, startIndex, index - startIndex);
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		return index;
	}

	private int setMinuteInHour(Calendar calendar, String time, String format, int index)
	{
		int startIndex = index;
		while ((index < format.length()) && (format.charAt(index) == 'm'))
		{
			index++;
		}
		int minute = StringUtil.parseInteger(time, startIndex, index - startIndex);
		// A lenient Calendar rolls out-of-range values over when the time is computed; e.g. minute
		// 75 becomes 15 minutes into the next hour.
		calendar.set(Calendar.MINUTE, minute);
		return index;
	}

	private int setSecondsInMinute(Calendar calendar, String time, String format, int index)
	{
		int startIndex = index;
		while ((index < format.length()) && (format.charAt(index) == 's'))
		{
			index++;
		}
		int seconds = StringUtil.parseInteger(time, startIndex, index - startIndex);
		calendar.set(Calendar.SECOND, seconds);
		return index;
	}

	private int setMilliseconds(Calendar calendar, String time, String format, int index)
	{
		int startIndex = index;
		while ((index < format.length()) && (format.charAt(index) == 'S'))
		{
			index++;
		}
		// The digits are read as a plain number, so "S" over "5" gives 5 ms.
		int milliseconds = StringUtil.parseInteger(time, startIndex, index - startIndex);
		calendar.set(Calendar.MILLISECOND, milliseconds);
		return index;
	}
}
