/*
 * Scans and parses characters inside a string in place, without taking substrings.
 */
package com.solnetro.utils.string;

public class StringUtil
{
	/**
	 * How many times ch stands in text from index on without a break.
	 */
	public static int getConsecutiveCharCount(String text, char ch, int index)
	{
		int count = 0;
		// The bounds check comes first so charAt never runs past the end; "yyyy-MM" with 'y' from
		// index 0 gives 4.
		while ((index + count < text.length()) && (text.charAt(index + count) == ch))
		{
			++count;
		}
		return count;
	}

	/**
	 * The decimal number written in text over length chars from offset.
	 */
	public static int parseInteger(String text, int offset, int length)
	{
		return Integer.parseInt(text, offset, offset + length, 10);
	}
}
