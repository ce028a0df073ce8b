/*
 * Checks the rules the lock features rest on, each in isolation. A bare passcode keypad reports
 * every finished entry and then a match or mismatch, and a bare pattern view compares drawn cells
 * as a digit string. AppLockService decides when to lock according to the relock mode, the
 * unlockedRecently flag, screen-off and the overlay permission. Settings values are kept under
 * separate keys. Listener tests record events in the shared calls list, so each test asserts the
 * whole sequence in one string.
 */
package com.dallavan.superapplocker.applock;

import static com.dallavan.superapplocker.applock.LockTestSupport.app;
import static com.dallavan.superapplocker.applock.LockTestSupport.draw;
import static com.dallavan.superapplocker.applock.LockTestSupport.foreground;
import static com.dallavan.superapplocker.applock.LockTestSupport.idle;
import static com.dallavan.superapplocker.applock.LockTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.base.controller.PasscodeController;
import com.dallavan.superapplocker.base.controller.PatternController;
import com.dallavan.superapplocker.controller.keypad.AlphaPasscodeController;
import com.dallavan.superapplocker.controller.pattern.PatternAdController;
import com.dallavan.superapplocker.service.AppLockService;

import java.util.ArrayList;
import java.util.List;

import locker.android.lockpattern.widget.LockPatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The rules the lock jobs rest on: passcode dispatch, pattern comparison, relocking, stored flags. */
@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {
    /**
     * Package name of the fake locked app that startService flags and the service tests bring to
     * the front.
     */
    static final String NOTES = "com.example.notes";
    /**
     * Events from the keypad and pattern listeners in arrival order; JUnit makes a new instance
     * for each test, so the list starts empty.
     */
    final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        // The static flag survives between tests and would otherwise make the service skip NOTES.
        AppLockService.unlockedRecently = false;
    }

    /**
     * Builds a keypad from its layout with no activity, expecting the given passcode (or none when
     * null), with a listener that only records events.
     */
    PasscodeController keypad(String passcode) {
        View root = LayoutInflater.from(app()).inflate(R.layout.core_passcode_layout, null);
        PasscodeController c = new AlphaPasscodeController(root);
        c.setPasscode(passcode);
        c.setListener(new PasscodeController.PasscodeListener() {
            @Override public void onDigitEntered(int key) { }
            @Override public void onPasscodeMatched(String s) { calls.add("match " + s); }
            @Override public void onPasscodeMismatched(String s) { calls.add("mismatch " + s); }
            @Override public void onPasscodeCompleted(String s) { calls.add("entry " + s); }
        });
        return c;
    }

    @Test
    public void passcodeEntryIsHandedOnThenMatchedOrClearedForRetry() {
        // rootView is private to the controller and read by reflection, so the keys can be pressed
        // on the views it bound.
        View root = ReflectionHelpers.getField(keypad("1234"), "rootView");
        type(root, "5555");
        // Typing 1 and 2, deleting one digit and then typing 2, 3, 4 enters "1234", so the delete
        // key removes only the last digit.
        type(root, "12");
        root.findViewById(R.id.del_btn).performClick();
        type(root, "234");
        // Each completed entry is reported before its match or mismatch; after 5555 fails, the
        // keypad is cleared and the next entry starts fresh.
        assertEquals("[entry 5555, mismatch 5555, entry 1234, match 1234]", calls.toString());
    }

    @Test
    public void passcodeWithoutExpectedValueIsOnlyHandedOn() {
        View root = ReflectionHelpers.getField(keypad(null), "rootView");
        type(root, "4321");
        // With no expected passcode only the completion is reported, with no match or mismatch.
        assertEquals("[entry 4321]", calls.toString());
    }

    @Test
    public void patternIsComparedAsCellString() {
        View root = LayoutInflater.from(app()).inflate(R.layout.core_pattern_layout_classic, null);
        PatternController c = new PatternAdController(root);
        c.setListener(new PatternController.PatternCallback() {
            @Override public void onCorrectPattern(LockPatternView v) { calls.add("right"); }
            @Override public void onWrongPattern(LockPatternView v) { calls.add("wrong"); }
        });
        // Drawn before any pattern is set, the path counts as wrong.
        draw(root, 0, 4, 8);
        c.setPattern("048");
        draw(root, 0, 4, 8);
        // The same cells in reverse order (840) do not match "048", so order counts.
        draw(root, 8, 4, 0);
        // A stroke from 0 straight to 8 still matches "048", so the centre cell it crosses is
        // counted as drawn.
        draw(root, 0, 8);
        assertEquals("[wrong, right, wrong, right]", calls.toString());
    }

    @Test
    public void displayPatternSettingShowsThePath() {
        View root = LayoutInflater.from(app()).inflate(R.layout.core_pattern_layout_classic, null);
        new PatternAdController(root);
        // By default the pattern view hides the drawn path.
        assertTrue((Boolean) ReflectionHelpers.getField(LockTestSupport.patternView(root), "inStealthMode"));
        AppLockSettings.setPatternDisplayed(true, app());
        // A new view is inflated because the controller reads the display setting only when it is
        // built.
        root = LayoutInflater.from(app()).inflate(R.layout.core_pattern_layout_classic, null);
        new PatternAdController(root);
        assertFalse((Boolean) ReflectionHelpers.getField(LockTestSupport.patternView(root), "inStealthMode"));
    }

    /**
     * Drains the recorded activity starts and returns the first lock screen, so each call also
     * clears older starts for the next check.
     */
    private Intent nextLock() {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().endsWith("AppLockScreenActivity")) {
                return i;
            }
        }
        return null;
    }

    private void startService() {
        AppLockSettings.setFlag(app(), NOTES, true);
        // create plus one start command runs the service with no action extra.
        Robolectric.buildService(AppLockService.class).create().startCommand(0, 1);
    }

    @Test
    public void serviceLocksOnlyInRelockModeEveryTime() {
        // Under relock mode 1 bringing a locked app to the front starts no lock screen here.
        AppLockSettings.setRelockMode(1, app());
        startService();
        foreground(NOTES);
        idle(250);
        assertNull(nextLock());
        // Switching to mode 3 while the service runs takes effect on a later poll with no restart.
        AppLockSettings.setRelockMode(3, app());
        idle(250);
        assertTrue(nextLock() != null);
    }

    @Test
    public void serviceSkipsUnlockedAppUntilAnotherAppComesToFront() {
        startService();
        foreground(NOTES);
        idle(250);
        assertTrue(nextLock() != null);
        // Marks the app as just unlocked, as the lock screen does on success.
        AppLockService.unlockedRecently = true;
        idle(1000);
        assertNull(nextLock());
        // The locker's own package coming to the front does not clear the unlocked state.
        foreground(app().getPackageName());
        idle(250);
        assertNull(nextLock());
        // Another app coming to the front clears it, so Notes is locked again when it returns.
        foreground("com.example.other");
        idle(250);
        foreground(NOTES);
        idle(250);
        assertTrue(nextLock() != null);
    }

    @Test
    public void screenOffRelocksUnlockedAppAndUnlockedAppsStayOpen() {
        // An app stored with its flag off is left open.
        AppLockSettings.setFlag(app(), "com.example.open", false);
        startService();
        foreground("com.example.open");
        idle(250);
        assertNull(nextLock());
        foreground(NOTES);
        idle(250);
        assertTrue(nextLock() != null);
        AppLockService.unlockedRecently = true;
        // In front for over 10 s: no foreground event is left in the service's look-back window.
        shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE)).simulateTimeChange(-11000);
        idle(250);
        // Screen-off clears the unlocked state, so the same app is locked again once the screen is
        // back on.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(10);
        assertFalse(AppLockService.unlockedRecently);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        foreground(NOTES);
        idle(250);
        assertTrue(nextLock() != null);
    }

    @Test
    public void serviceNeedsOverlayPermission() {
        // Without overlay permission the service starts no lock screen, even for a locked app in
        // front.
        ShadowSettings.setCanDrawOverlays(false);
        startService();
        foreground(NOTES);
        idle(250);
        assertNull(nextLock());
    }

    @Test
    public void settingsKeepTheirOwnKeys() {
        // Turning on recent-locking sets relock mode 3; lock mode reads 10, the passcode mode.
        AppLockSettings.setRecentLocked(true, app());
        assertEquals(3, AppLockSettings.getRelockMode(app()));
        assertEquals(10, AppLockSettings.getLockMode(app()));
        AppLockSettings.setMaskType(16, app());
        AppLockSettings.saveTheme(5, app());
        // Mask type and background each read back their own value, so neither write overwrote the
        // other.
        assertEquals(16, AppLockSettings.getMaskType(app()));
        assertEquals(5, AppLockSettings.getBackgroundIndex(app()));
        // The lock is not ready until the locked-apps list has been saved; after that it reads
        // both ready and configured.
        assertFalse(AppLockSettings.isAppLockReady(app()));
        AppLockSettings.setLockedAppsSaved(true, app());
        assertTrue(AppLockSettings.isAppLockReady(app()) && AppLockSettings.isLockConfigured(app()));
    }
}
