package com.dallavan.superapplocker.util;

import android.annotation.SuppressLint;

import com.dallavan.superapplocker.model.Rating;

/**
 * Uses 1024-based units. Example: 1,572,864 bytes gives "1.5 MB".
 */
public class SizeFormatter {
    @SuppressLint("DefaultLocale")
    public static String formatSize(long size) {
        String suffix;
        float divider;
        // 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int, so the comparison does
        // not overflow.
        if (size >= 1024 * 1024 * 1024) {
            // GB Size: 1.4GB
            suffix = "GB";
            divider = 1024 * 1024 * 1024;
        } else if (size >= 1024 * 1024) {
            // MB Size: 34.5MB
            suffix = "MB";
            divider = 1024 * 1024;
        } else if (size >= 1024) {
            // KB Size: 94KB
            suffix = "KB";
            divider = 1024;
        } else {
            // Byte Size: 94B
            return String.format("%d B", size);
        }

        // One decimal place is shown. Byte sizes are returned above without decimals.
        return String.format("%.1f %s", size / divider, suffix);
    }

    /**
     * Same thresholds as formatSize, but returns the unscaled value and unit separately. Example:
     * 2048 gives value 2.0 with unit "KB".
     */
    public static Rating toSizeValue(long size) {
        Rating rating = new Rating();
        if (size >= 1024 * 1024 * 1024) {
            // GB Size: 1.4GB
            rating.unit = "GB";
            rating.value = size  / (float)(1024 * 1024 * 1024);
        } else if (size >= 1024 * 1024) {
            // MB Size: 34.5MB
            rating.unit = "MB";
            rating.value = size  / (float)(1024 * 1024);
        } else if (size >= 1024) {
            // KB Size: 94KB
            rating.unit = "KB";
            rating.value = size  / (float)(1024);
        } else {
            // Byte Size: 94B
            rating.unit = "B";
            rating.value = size;
        }

        return rating;
    }
}
