/*
 * Time constants; WEEK is 604,800,000 ms (7 × 24 × 60 × 60 × 1000).
 */
package com.elvalio.common.util;

public class TimeUtil {
    /** A week in milliseconds. */
    public static final long WEEK = 7L * 24 * 60 * 60 * 1000;
}
