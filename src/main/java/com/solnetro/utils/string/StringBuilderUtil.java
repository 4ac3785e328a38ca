/*
 * Writes fixed-width decimal numbers into a StringBuilder one digit character at a time.
 */
package com.solnetro.utils.string;

public class StringBuilderUtil
{
	/**
	 * Appends value in exactly digits decimal digits: zero-padded on the left, higher digits
	 * dropped.
	 */
	public static void appendNumber(StringBuilder sb, int value, int digits)
	{
		int divisor = 1;
		for (int i = 1; i < digits; i++)
		{
			divisor *= 10;
		}
		// For value 1234 with digits 2, divisor 10 appends '3', then divisor 1 appends '4', giving
		// "34".
		while (divisor > 0)
		{
			sb.append((char) ('0' + (value / divisor) % 10));
			divisor /= 10;
		}
	}
}
