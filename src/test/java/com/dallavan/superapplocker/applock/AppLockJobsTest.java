/*
 * Drives the app-lock features end to end under Robolectric: first-run passcode setup, the
 * first-run app picker, the lock manager, both lock services, the lock screen in its passcode and
 * pattern styles, fingerprint unlock with lockout, back handling, the new-install prompt and start
 * on boot. Typing, pattern drawing, faked foreground apps and letting time pass come from
 * LockTestSupport's static helpers. Local helpers find list rows by their label, long-press them,
 * and open a lock screen for a fake Notes package. AppLockService keeps static state that outlives
 * a test, so setUp clears unlockedRecently and lockScreen sets lastLockedPackage before the screen
 * is built.
 */
package com.dallavan.superapplocker.applock;

import static com.dallavan.superapplocker.applock.LockTestSupport.app;
import static com.dallavan.superapplocker.applock.LockTestSupport.draw;
import static com.dallavan.superapplocker.applock.LockTestSupport.fingersWithoutSensor;
import static com.dallavan.superapplocker.applock.LockTestSupport.foreground;
import static com.dallavan.superapplocker.applock.LockTestSupport.idle;
import static com.dallavan.superapplocker.applock.LockTestSupport.type;
import static com.dallavan.superapplocker.populartools.ToolsTestSupport.grantUsageAccess;
import static com.dallavan.superapplocker.populartools.ToolsTestSupport.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.MainActivity;
import com.dallavan.superapplocker.applock.activity.AppLockActivity;
import com.dallavan.superapplocker.applock.activity.AppLockScreenActivity;
import com.dallavan.superapplocker.applock.activity.FistLockApp;
import com.dallavan.superapplocker.applock.activity.LockAppNewInstall;
import com.dallavan.superapplocker.applock.preview.PickLockFragment;
import com.dallavan.superapplocker.service.AppLockService;
import com.dallavan.superapplocker.service.AppLockServicePreLoLiPop;
import com.dallavan.superapplocker.service.BootReceiver;
import com.dallavan.superapplocker.service.CountTimeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The app-lock jobs, each from its own start. */
@RunWith(RobolectricTestRunner.class)
public class AppLockJobsTest {
    /**
     * Package name for the fake app the tests install, lock and bring to the front.
     */
    static final String NOTES = "com.example.notes";

    @Before
    public void setUp() {
        // Runs each AsyncTask inline on the calling thread, so background app scans finish before
        // the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Overlay permission is granted by default; serviceNeedsOverlayPermission in LockRulesTest
        // shows that without it the service starts no lock screen.
        ShadowSettings.setCanDrawOverlays(true);
        // Keeps the choreographer from running frames on its own, so frame work only happens as
        // the tests let time pass with idle.
        ShadowChoreographer.setPaused(true);
        // The static flag keeps its value between tests, and a leftover true would make the
        // service skip a locked app.
        AppLockService.unlockedRecently = false;
    }

    /**
     * Scans only the rows the list has currently attached, so the list must have been laid out
     * before this is called.
     */
    static View rowWithText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.app_name);
            // contentEquals compares against the CharSequence, so a styled label still matches
            // plain text.
            if (name != null && text.contentEquals(name.getText())) {
                return row;
            }
        }
        // Throwing AssertionError fails the calling test with the missing label, rather than
        // returning null for a later NullPointerException.
        throw new AssertionError("no row " + text);
    }

    /** Lets the list settle, holds a finger on the row past the long-press timeout, then lifts it. */
    static void longPress(ViewGroup list, String text) {
        idle(500);
        View row = rowWithText(list, text);
        long t = SystemClock.uptimeMillis();
        // Presses 10 pixels above the bottom edge, so the touch lands inside the row but below
        // anything at its top.
        float y = row.getHeight() - 10;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        // Waiting a full second between down and up is longer than the platform long-press
        // timeout, so the long-click fires before the finger lifts.
        idle(1000);
        // The up event keeps the down time t and sets the event time to t + 1000, matching the
        // second that has passed.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, y, 0));
        idle(50);
    }

    static AppLockScreenActivity lockScreen() {
        installApp(NOTES, "Notes", false);
        // Gives Notes a real 48 by 48 bitmap icon, since the lock screen draws the locked app's
        // icon.
        shadowOf(app().getPackageManager()).setApplicationIcon(NOTES, new BitmapDrawable(app().getResources(),
                Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        // The lock screen reads this static field to learn which app it is guarding, so it must be
        // set before the activity is built.
        AppLockService.lastLockedPackage = NOTES;
        return Robolectric.buildActivity(AppLockScreenActivity.class).setup().get();
    }

    static View lockView(AppLockScreenActivity a) {
        // lockView is private, so it is read by reflection; tests type or draw into it as a user
        // would.
        return ReflectionHelpers.getField(a, "lockView");
    }

    @Test
    public void firstRunSavesPasscodeEnteredTwiceThenOpensMain() {
        // setup() takes the activity through create, start, resume and visible, so its views
        // exist.
        FistLockApp a = Robolectric.buildActivity(FistLockApp.class).setup().get();
        View root = a.findViewById(R.id.container_view);
        TextView title = root.findViewById(R.id.title);
        assertEquals(a.getString(R.string.new_pass), title.getText().toString());
        // The first entry switches the prompt from the new-passcode title to the re-enter title.
        type(root, "1234");
        assertEquals(a.getString(R.string.re_en_pass), title.getText().toString());
        // A confirmation that differs (5678 after 1234) sends the flow back to the new-passcode
        // prompt and stores nothing.
        type(root, "5678");
        assertEquals(a.getString(R.string.new_pass), title.getText().toString());
        assertNull(AppLockSettings.getPasscode(a));
        type(root, "1234");
        type(root, "1234");
        // A matching pair is saved both as the passcode and as the password.
        assertEquals("1234", AppLockSettings.getPasscode(a));
        assertEquals("1234", AppLockSettings.getPassword(a));
        // On success the activity starts MainActivity and finishes itself.
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void firstRunPickerLocksTickedAppsAndStartsService() {
        installApp(NOTES, "Notes", false);
        grantUsageAccess();
        // With a passcode already saved, MainActivity opens on the app picker rather than the
        // first-run setup.
        AppLockSettings.savePasscode("1234", app());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.container_view);
        assertTrue(f instanceof PickLockFragment);
        RecyclerView list = f.getView().findViewById(R.id.listApp);
        // A tap on a row ticks that app for locking and stores the flag straight away.
        rowWithText(list, "Notes").performClick();
        assertTrue(AppLockSettings.getFlag(a, NOTES));
        // A long press must not toggle the tick again; the flag stays true.
        longPress(list, "Notes");
        assertTrue(AppLockSettings.getFlag(a, NOTES));
        // The lock button marks the lock as ready and starts the lock service.
        f.getView().findViewById(R.id.lock_content).performClick();
        idle(100);
        assertTrue(AppLockSettings.isAppLockReady(a));
        Intent service;
        boolean started = false;
        // Started services are drained one by one because AppLockService need not be the only one
        // or the first one started.
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            started |= AppLockService.class.getName().equals(service.getComponent().getClassName());
        }
        assertTrue(started);
    }

    @Test
    public void appLockManagerAsksForPasscodeThenStoresSwitches() {
        installApp(NOTES, "Notes", false);
        grantUsageAccess();
        AppLockSettings.savePasscode("1234", app());
        // Fingerprint support is made absent so the passcode gate appears without a sensor prompt.
        fingersWithoutSensor();
        AppLockActivity a = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        idle(500);
        // The passcode gate is a fragment in app_lock_content; entering the right passcode removes
        // it and shows the list underneath.
        Fragment gate = a.getSupportFragmentManager().findFragmentById(R.id.app_lock_content);
        assertNotNull(gate);
        type(gate.getView(), "1234");
        idle(100);
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.app_lock_content));
        RecyclerView list = a.findViewById(R.id.listApp);
        // Taps toggle the flag: the first locks Notes and the second unlocks it.
        rowWithText(list, "Notes").performClick();
        assertTrue(AppLockSettings.getFlag(a, NOTES));
        rowWithText(list, "Notes").performClick();
        assertFalse(AppLockSettings.getFlag(a, NOTES));
        // Long press, Details: the app's label is captioned Name; the lock stays as it was.
        longPress(list, "Notes");
        assertFalse(AppLockSettings.getFlag(a, NOTES));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TextView name = ShadowDialog.getLatestDialog().findViewById(R.id.tvNameApp);
        ViewGroup box = (ViewGroup) name.getParent();
        // The caption is the view just before the name inside their shared parent, joined after
        // the name to read "Notes Name".
        assertEquals("Notes Name", name.getText() + " " + ((TextView) box.getChildAt(box.indexOfChild(name) - 1)).getText());

        // Removing an unlisted app rescans in the background; search and the filters wait for it.
        List<Runnable> scans = new ArrayList<>();
        // From here AsyncTasks are queued instead of run, so the rescan can be held while the menu
        // state is checked.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        idle(100);
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // While the rescan is pending, both filter and search are disabled.
        assertFalse(menu.findItem(R.id.action_filter).isEnabled() || menu.findItem(R.id.action_search).isEnabled());
        // Running the queued scan by hand finishes it and enables both menu items again.
        scans.get(0).run();
        idle(10);
        assertTrue(menu.findItem(R.id.action_filter).isEnabled() && menu.findItem(R.id.action_search).isEnabled());
    }

    @Test
    public void serviceShowsLockScreenOverLockedForegroundApp() {
        AppLockSettings.setFlag(app(), NOTES, true);
        // The start action "action_start_notifi" is the one these tests use to start the service.
        Robolectric.buildService(AppLockService.class,
                new Intent(app(), AppLockService.class).setAction("action_start_notifi")).create().startCommand(0, 1);
        foreground(NOTES);
        // The service polls the foreground app; 250 ms gives it time to see Notes and start the
        // lock screen.
        idle(250);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(AppLockScreenActivity.class.getName(), next.getComponent().getClassName());
        // The service records which app it locked, and the lock screen later reads this.
        assertEquals(NOTES, AppLockService.lastLockedPackage);
    }

    @Test
    public void bothLockServicesDropTheNotificationOnStopAndPollNoMoreOnceDestroyed() {
        installApp(NOTES, "Notes", false);
        shadowOf(app().getPackageManager()).setApplicationIcon(NOTES, new BitmapDrawable(app().getResources(),
                Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        AppLockSettings.savePasscode("1234", app());
        AppLockSettings.setFlag(app(), NOTES, true);
        // Runs the same checks on both service classes; each pass ends by moving the usage clock
        // so the next pass starts clean.
        for (Class<? extends Service> type : Arrays.asList(AppLockService.class, AppLockServicePreLoLiPop.class)) {
            ServiceController<? extends Service> sc = Robolectric.buildService(type,
                    new Intent(app(), type).setAction("action_start_notifi")).create().startCommand(0, 1);
            // Sends the stop action to the same running service as a second start command.
            sc.withIntent(new Intent(app(), type).setAction("action_stop_notifi")).startCommand(0, 2);
            // The stop action must take the service out of the foreground.
            assertTrue(type.getSimpleName(), shadowOf(sc.get()).isForegroundStopped());
            sc.destroy();
            foreground(NOTES);
            idle(600);
            // After destroy, a locked app coming to the front starts no lock screen, even after
            // 600 ms.
            assertNull(type.getSimpleName(), shadowOf(app()).getNextStartedActivity());
            ShadowWindowManagerImpl wm = Shadow.extract(sc.get().getSystemService(Context.WINDOW_SERVICE));
            // No overlay view may be left attached to the window manager once the service is gone.
            assertTrue(type.getSimpleName(), wm.getViews().isEmpty());
            // The next service must not see this foreground event: it leaves the 10 s look-back.
            shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE)).simulateTimeChange(-11000);
        }
    }

    @Test
    public void lockScreenUnlocksOnRightPasscodeInEveryStyleAndWarnsOnWrong() {
        AppLockSettings.savePasscode("1234", app());
        fingersWithoutSensor();
        // Passcode styles 1 to 6 are each checked with the same wrong-then-right sequence.
        for (int style = 1; style <= 6; style++) {
            AppLockSettings.setPasscodeStyle(style, app());
            // Reset on each pass because the previous style's unlock set it to true.
            AppLockService.unlockedRecently = false;
            AppLockScreenActivity a = lockScreen();
            type(lockView(a), "9999");
            assertFalse("style " + style, a.isFinishing());
            // A wrong passcode keeps the screen open and shows the incorrect-passcode toast in the
            // text_message view.
            assertTrue(ShadowToast.showedCustomToast(a.getString(R.string.incorrect_pass), R.id.text_message));
            type(lockView(a), "1234");
            assertTrue("style " + style, a.isFinishing());
            // A right passcode finishes the screen and sets the flag the service reads to skip the
            // app it just unlocked.
            assertTrue(AppLockService.unlockedRecently);
        }
    }

    @Test
    public void pictureKeypadHidesDigitsFiveSecondsAfterAPress() {
        AppLockSettings.savePasscode("1234", app());
        // Style 4 is the picture keypad these tests use.
        AppLockSettings.setPasscodeStyle(4, app());
        View root = lockView(lockScreen());
        type(root, "7");
        View key = root.findViewById(R.id.keypad0);
        // Pressing any key (7 here) shows the digits on the other keys too, checked on key 0.
        assertTrue((Boolean) ReflectionHelpers.getField(key, "showNumber"));
        idle(5000);
        // After 5 s with no press the digits are hidden again.
        assertFalse((Boolean) ReflectionHelpers.getField(key, "showNumber"));
    }

    @Test
    public void lockScreenUnlocksOnRightPatternInBothStyles() {
        // Lock mode 20 makes the lock screen ask for a pattern instead of a passcode.
        AppLockSettings.setLockMode(20, app());
        AppLockSettings.setPattern("0124", app());
        for (int style = 1; style <= 2; style++) {
            AppLockSettings.setPatternStyle(style, app());
            AppLockScreenActivity a = lockScreen();
            // Cells 0, 1, 2 are a prefix of the stored "0124" and must not unlock.
            draw(lockView(a), 0, 1, 2);
            assertFalse(a.isFinishing());
            draw(lockView(a), 0, 1, 2, 4);
            assertTrue("style " + style, a.isFinishing());
        }
    }

    @Test
    public void lockScreenUnlocksByFingerprintWhenEnrolledAndOnAfterLockoutCountdown() {
        FingerprintManager fm = (FingerprintManager) app().getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager sfm = Shadow.extract(fm);
        // Hardware present, fingerprints enrolled and the setting on make the lock screen start in
        // fingerprint mode.
        sfm.setIsHardwareDetected(true);
        sfm.setHasEnrolledFingerprints(true);
        AppLockSettings.setFingerprintEnabled(app(), true);
        AppLockSettings.savePasscode("1234", app());
        AppLockScreenActivity a = lockScreen();
        // In fingerprint mode the passcode view starts invisible.
        assertEquals(View.INVISIBLE, lockView(a).getVisibility());
        // Error code 7 is the platform's fingerprint lockout code; the screen answers by starting
        // CountTimeService.
        a.onFingerprintError(7, 566, "lockout");
        Intent count = shadowOf(a).getNextStartedService();
        assertEquals(CountTimeService.class.getName(), count.getComponent().getClassName());
        // Robolectric only records started services, so the countdown service is built and started
        // by hand.
        Robolectric.buildService(CountTimeService.class, count).create().startCommand(0, 1);
        TextView status = ReflectionHelpers.getField(a, "statusText");
        // 15 s in, the lockout message is still shown.
        idle(15000);
        assertEquals(a.getString(R.string.too_many_attemts), status.getText().toString());
        // After 32 s in all the countdown has ended and the screen asks for a finger again.
        idle(17000);
        assertEquals(a.getString(R.string.use_finger), status.getText().toString());
        // A successful fingerprint match finishes the lock screen.
        sfm.authenticationSucceeds();
        idle(10);
        assertTrue(a.isFinishing());
    }

    @Test
    public void lockScreenBackGoesHome() {
        AppLockSettings.savePasscode("1234", app());
        AppLockScreenActivity a = lockScreen();
        // Back must not reveal the locked app: it starts the home screen and finishes.
        a.onBackPressed();
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(a.isFinishing());
    }

    @Test
    public void newAppInstalledIsOfferedForLockingWhenSettingOn() {
        // The prompt is only offered while the lock-new-app setting is on.
        AppLockSettings.setLockNewAppEnabled(true, app());
        installApp(NOTES, "Notes", false);
        // The service is only created, not started, so the package-added receiver has to be
        // registered when the service is created.
        Robolectric.buildService(AppLockService.class).create();
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + NOTES)));
        idle(10);
        Intent prompt = shadowOf(app()).getNextStartedActivity();
        assertEquals(LockAppNewInstall.class.getName(), prompt.getComponent().getClassName());
        LockAppNewInstall dialog = Robolectric.buildActivity(LockAppNewInstall.class, prompt).setup().get();
        // Confirming the prompt locks the new app.
        dialog.findViewById(R.id.ok_btn).performClick();
        assertTrue(AppLockSettings.getFlag(app(), NOTES));
    }

    @Test
    public void bootStartsLockService() {
        // onReceive is called directly; it must start AppLockService.
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(AppLockService.class.getName(), service.getComponent().getClassName());
    }
}
