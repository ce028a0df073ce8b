/*
 * Answers whether the device has a fingerprint sensor and whether any finger is enrolled, for
 * FingerprintController, by fetching the framework manager each time and treating a missing
 * manager as no.
 */
package com.dallavan.superapplocker.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Asks the framework fingerprint service about the sensor; below API 23 there is none.
 */
public class FingerprintChecker {

    private static FingerprintManager getManager(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public static boolean isFingerprintSupported(Context context) {
        FingerprintManager manager = getManager(context);
        // The hardware is asked only when a manager exists, so below API 23 both checks return
        // false without any call.
        return manager != null && manager.isHardwareDetected();
    }

    public static boolean isFingerprintEnrolled(Context context) {
        FingerprintManager manager = getManager(context);
        return manager != null && manager.hasEnrolledFingerprints();
    }
}
