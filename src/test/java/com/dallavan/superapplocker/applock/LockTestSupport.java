package com.dallavan.superapplocker.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.superapplocker.view.customviewlock.KeyPadView;

import java.time.Duration;

import locker.android.lockpattern.widget.LockPatternView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** Shared steps of the lock tests: typing on a keypad, drawing a pattern, feeding usage events. */
final class LockTestSupport {
    private LockTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets ms pass on the main looper in small steps, so that chained delayed tasks run too. */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
        }
    }

    /** Presses the keys of the code on the keypad under root, then lets the delayed check run. */
    static void type(View root, String code) {
        for (char c : code.toCharArray()) {
            View key = find(root, c - '0');
            if (key == null) {
                throw new AssertionError("no key " + c);
            }
            key.performClick();
        }
        idle(400);
    }

    private static View find(View v, int digit) {
        if (v instanceof KeyPadView && Integer.valueOf(digit).equals(v.getTag())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), digit);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static LockPatternView patternView(View v) {
        if (v instanceof LockPatternView) {
            return (LockPatternView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                LockPatternView found = patternView(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Drags a finger over the given cells (row * 3 + column) of the pattern grid under root. */
    static void draw(View root, int... cells) {
        LockPatternView view = patternView(root);
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 300, 300);
        }
        float w = view.getWidth() / 3f;
        float h = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action,
                    (cell % 3 + 0.5f) * w, (cell / 3 + 0.5f) * h, 0));
        }
        idle(10);
    }

    /** Fingers enrolled and fingerprint unlock on, while no sensor is reported. */
    static void fingersWithoutSensor() {
        ShadowFingerprintManager fm = Shadow.extract(app().getSystemService(FingerprintManager.class));
        fm.setHasEnrolledFingerprints(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        AppLockSettings.setFingerprintEnabled(app(), true);
    }

    /**
     * Reports pkg as the app just brought to the front. The service reads the wall clock and its
     * query leaves out the current millisecond, hence the event is dated one millisecond back.
     */
    static void foreground(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(pkg).setTimeStamp(System.currentTimeMillis() - 1)
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }
}
