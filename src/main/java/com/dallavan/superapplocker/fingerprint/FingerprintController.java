/*
 * Runs one fingerprint authentication at a time and turns the framework's callbacks into
 * FingerprintCallback calls. startListening checks support and then enrolment through
 * FingerprintChecker, then starts authenticate with a fresh CancellationSignal. That field marks a
 * session in progress, and it is cleared by stopListening, by success, by a thrown
 * SecurityException or by any error other than cancel.
 */
package com.dallavan.superapplocker.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Listens for a finger through FingerprintManager and reports to the callback. startListening and
 * stopListening may be called any number of times.
 */
public class FingerprintController extends FingerprintManager.AuthenticationCallback {
    private static final int TYPE_FAILED = 456;
    private static final int TYPE_ERROR = 566;
    private static final int TYPE_HELP = 843;

    private final Context context;
    private final FingerprintCallback callback;
    private CancellationSignal cancellationSignal;

    private FingerprintController(Context context, FingerprintCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    public static FingerprintController create(Context context, FingerprintCallback callback) {
        return new FingerprintController(context, callback);
    }

    public void startListening() {
        if (!FingerprintChecker.isFingerprintSupported(context)) {
            callback.onFingerprintUnsupported();
            return;
        }
        if (!FingerprintChecker.isFingerprintEnrolled(context)) {
            callback.onFingerprintNotRegistered();
            return;
        }
        // A second start during a session does nothing, so at most one authenticate call is ever
        // outstanding.
        if (cancellationSignal != null) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        try {
            manager.authenticate(null, cancellationSignal, 0, this, null);
        } catch (SecurityException e) {
            // Clearing the signal after a SecurityException leaves the controller idle, so a later
            // startListening can try again.
            cancellationSignal = null;
            callback.onFingerprintUnsupported();
        }
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            // The field is cleared before cancel, so the controller already reads idle, and the
            // CANCELED error that the cancel brings is dropped in onAuthenticationError.
            CancellationSignal signal = cancellationSignal;
            cancellationSignal = null;
            signal.cancel();
            callback.onFingerprintIdle();
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        cancellationSignal = null;
        callback.onFingerprintAuthenticated(result.getCryptoObject());
    }

    @Override
    public void onAuthenticationFailed() {
        // A rejected finger keeps the session running, so the signal stays set and code 0 carries
        // no meaning.
        callback.onFingerprintError(0, TYPE_FAILED, null);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // The cancel that follows stopListening is not an error to show.
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            return;
        }
        // Any other error ends the session. For example, lockout code 7 arrives with TYPE_ERROR
        // and clears the signal, so startListening can begin again.
        cancellationSignal = null;
        callback.onFingerprintError(errorCode, TYPE_ERROR, errString == null ? null : errString.toString());
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        // Help messages leave the session running.
        callback.onFingerprintError(helpCode, TYPE_HELP, helpString == null ? null : helpString.toString());
    }
}
