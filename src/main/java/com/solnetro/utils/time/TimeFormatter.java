/*
 * Formats a time as text by scanning a pattern from left to right. Each run of y, M, d, h, H, m, s
 * or S goes to a helper that appends the field and returns the index just past the run; any other
 * character is copied as is. Runs whose length a helper does not support are copied literally, so
 * "m" prints "m" while "mm" prints the minutes. The output buffer, and the calendar used by the
 * long overload, are fields reused on every call, so calls from two threads on one instance would
 * share them.
 */
package com.solnetro.utils.time;

import com.solnetro.utils.string.StringBuilderUtil;
import com.solnetro.utils.string.StringUtil;

import java.util.Calendar;

public class TimeFormatter
{
	/**
	 * Emptied at the start of each format call; each result is taken out with toString.
	 */
	private final StringBuilder stringBuilder = new StringBuilder();
	private final Calendar calendar = Calendar.getInstance();

	public String getFormattedTime(long time, String format)
	{
		// Uses the default time zone that Calendar.getInstance gave the shared calendar.
		this.calendar.setTimeInMillis(time);
		return getFormattedTime(this.calendar, format);
	}

	public String getFormattedTime(Calendar time, String format)
	{
		this.stringBuilder.setLength(0);
		int index = 0;
		while (index < format.length())
		{
			char ch = format.charAt(index);
			switch (ch)
			{
				case 'm':
					index = appendMinute(this.stringBuilder, time, format, index);
					break;
				case 'h':
				case 'H':
					index = appendHour(this.stringBuilder, time, format, index, ch);
					break;
				case 's':
					index = appendSeconds(this.stringBuilder, time, format, index);
					break;
				case 'S':
					index = appendMilliseconds(this.stringBuilder, time, format, index);
					break;
				case 'd':
					index = appendDay(this.stringBuilder, time, format, index);
					break;
				case 'M':
					index = appendMonth(this.stringBuilder, time, format, index);
					break;
				case 'y':
					index = appendYear(this.stringBuilder, time, format, index);
					break;
				default:
					this.stringBuilder.append(ch);
					++index;
			}
		}

		return this.stringBuilder.toString();
	}

	private static int appendYear(StringBuilder stringBuilder, Calendar time, String format, int index)
	{
		int count = StringUtil.getConsecutiveCharCount(format, 'y', index);
		int value = time.get(Calendar.YEAR);
		// Runs of 1 or 3 'y' print 4 digits; runs of 2, and of 4 or more, print as many as written.
		// The index moves past the run as written.
		int digits = ((count != 2) && (count < 4)) ? 4 : count;
		StringBuilderUtil.appendNumber(stringBuilder, value, digits);
		return index + count;
	}

	/**
	 * Month runs of 2 print a number, 3 print the first three characters of the Month name array
	 * and 4 print the whole array.
	 */
	private static int appendMonth(StringBuilder stringBuilder, Calendar time, String format, int index)
	{
		int count = StringUtil.getConsecutiveCharCount(format, 'M', index);
		// Runs of 1 or of 5 or more are copied literally; e.g. "MMMMM" prints five M characters.
		if ((count < 2) || (count > 4))
		{
			while (count > 0)
			{
				stringBuilder.append(format.charAt(index++));
				--count;
			}
			return index;
		}
		int value = time.get(Calendar.MONTH);
		switch (count)
		{
			case 2:
				// Calendar.MONTH counts from 0, so one is added; e.g. March gives 2 and prints as
				// 3.
				StringBuilderUtil.appendNumber(stringBuilder, value + 1, count);
				break;
			case 3:
				stringBuilder.append(Month.of(value).getCharArray(), 0, 3);
				break;
			case 4:
				stringBuilder.append(Month.of(value).getCharArray());
		}

		return index + count;
	}

	private static int appendDay(StringBuilder stringBuilder, Calendar time, String format, int index)
	{
		int count = StringUtil.getConsecutiveCharCount(format, 'd', index);
		// Only runs of 1 or 2 print the day; longer runs are copied literally.
		if ((count < 1) || (count > 2))
		{
			while (count > 0)
			{
				stringBuilder.append(format.charAt(index++));
				--count;
			}
			return index;
		}
		int value = time.get(Calendar.DAY_OF_MONTH);
		StringBuilderUtil.appendNumber(stringBuilder, value, count);
		return index + count;
	}

	/**
	 * Only a run of exactly two letters prints the hour; other lengths are copied literally.
	 */
	private static int appendHour(StringBuilder stringBuilder, Calendar time, String format, int index, char hourChar)
	{
		int count = StringUtil.getConsecutiveCharCount(format, hourChar, index);
		if (count != 2)
		{
			while (count > 0)
			{
				stringBuilder.append(format.charAt(index++));
				--count;
			}
			return index;
		}
		int value = time.get(Calendar.HOUR_OF_DAY);
		// Under 'h', hour 13 prints 1 and 12 stays 12, but hour 0 stays 0; 'H' prints 0 to 23.
		if ((hourChar == 'h') && (value != 12))
			value %= 12;
		StringBuilderUtil.appendNumber(stringBuilder, value, count);
		return index + count;
	}

	private static int appendMinute(StringBuilder stringBuilder, Calendar time, String format, int index)
	{
		int count = StringUtil.getConsecutiveCharCount(format, 'm', index);
		// Only "mm" prints the minute, and only "ss" the second just below.
		if (count != 2)
		{
			while (count > 0)
			{
				stringBuilder.append(format.charAt(index++));
				--count;
			}
			return index;
		}
		int value = time.get(Calendar.MINUTE);
		StringBuilderUtil.appendNumber(stringBuilder, value, count);
		return index + count;
	}

	private static int appendSeconds(StringBuilder stringBuilder, Calendar time, String format, int index)
	{
		int count = StringUtil.getConsecutiveCharCount(format, 's', index);
		if (count != 2)
		{
			while (count > 0)
			{
				stringBuilder.append(format.charAt(index++));
				--count;
			}
			return index;
		}
		int value = time.get(Calendar.SECOND);
		StringBuilderUtil.appendNumber(stringBuilder, value, count);
		return index + count;
	}

	private static int appendMilliseconds(StringBuilder stringBuilder, Calendar time, String format, int index)
	{
		int count = StringUtil.getConsecutiveCharCount(format, 'S', index);
		// Three or more S print the milliseconds; shorter runs are copied literally.
		if (count < 3)
		{
			while (count > 0)
			{
				stringBuilder.append(format.charAt(index++));
				--count;
			}
			return index;
		}
		int value = time.get(Calendar.MILLISECOND);
		StringBuilderUtil.appendNumber(stringBuilder, value, count);
		return index + count;
	}
}
