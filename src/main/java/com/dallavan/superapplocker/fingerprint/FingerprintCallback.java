package com.dallavan.superapplocker.fingerprint;

import android.hardware.fingerprint.FingerprintManager;

/**
 * Results of FingerprintController. onFingerprintError's type tells a failed touch (456), an
 * error such as the lockout code 7 (566) and a help message (843) apart.
 */
public interface FingerprintCallback {
    void onFingerprintUnsupported();

    void onFingerprintNotRegistered();

    void onFingerprintIdle();

    void onFingerprintAuthenticated(FingerprintManager.CryptoObject cryptoObject);

    void onFingerprintError(int code, int type, String message);
}
