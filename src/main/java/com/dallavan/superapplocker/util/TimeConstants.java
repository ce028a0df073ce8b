/*
 * Holds durations in milliseconds, built from one hour as 3,600,000 ms; the long values use an L
 * suffix so their products are computed as long.
 */
package com.dallavan.superapplocker.util;

public class TimeConstants {
    public static final boolean enabled = true;
    public static final long twelveHoursMillis = 3_600_000L * 12;
    public static final long fortyEightHoursMillis = 3_600_000L * 48;
    public static final long sixtyHoursMillis = 3_600_000L * 60;
    public static final int twoHoursMillis = 3_600_000 * 2;
    public static final int sixHoursMillis = 3_600_000 * 6;
}
