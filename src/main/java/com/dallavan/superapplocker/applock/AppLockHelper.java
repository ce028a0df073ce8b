package com.dallavan.superapplocker.applock;

import android.os.Build;

/**
 * Whether the framework fingerprint service (API 23+) is used.
 */
public class AppLockHelper {

    public static boolean isModernFingerprintSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
