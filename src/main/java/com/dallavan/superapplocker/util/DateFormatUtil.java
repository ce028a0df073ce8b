/*
 * Formats epoch milliseconds as text with a caller-given pattern, using the device's default
 * locale and time zone.
 */
package com.dallavan.superapplocker.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatUtil {

    public static String formatDate(long millis, String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return simpleDateFormat.format(millis);
    }
}
