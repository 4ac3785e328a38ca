/*
 * Maps Calendar month numbers to English month names, kept as char arrays.
 */
package com.solnetro.utils.time;

/**
 * The twelve months, in Calendar.MONTH's 0-based order.
 */
public enum Month
{
	JANUARY("January"), FEBRUARY("February"), MARCH("March"), APRIL("April"), MAY("May"), JUNE("June"), JULY("July"), AUGUST("August"), SEPTEMBER("September"), OCTOBER("October"), NOVEMBER("November"), DECEMBER("December");

	private final char[] charArray;

	Month(String name)
	{
		this.charArray = name.toCharArray();
	}

	public static Month of(int calendarMonth)
	{
		// Index 2 gives MARCH; values outside 0 to 11 throw ArrayIndexOutOfBoundsException.
		return values()[calendarMonth];
	}

	public char[] getCharArray()
	{
		// The same array comes back on every call, so writing into it changes the name for every
		// caller.
		return this.charArray;
	}
}
