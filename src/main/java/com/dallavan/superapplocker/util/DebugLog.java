/*
 * Writes debug and error messages to logcat only while the application's DEBUG flag is true; the
 * one-argument form logs under a fixed tag.
 */
package com.dallavan.superapplocker.util;

import android.util.Log;

import com.dallavan.superapplocker.MyApplication;

/**
 * Debug logging through android.util.Log, on while {@link MyApplication#DEBUG} is set.
 */
public class DebugLog {
    private static final String TAG = "SuperAppLocker";

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        if (MyApplication.DEBUG) {
            // String.valueOf logs a null message as the text "null".
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void e(String tag, String message) {
        if (MyApplication.DEBUG) {
            Log.e(tag, String.valueOf(message));
        }
    }
}
