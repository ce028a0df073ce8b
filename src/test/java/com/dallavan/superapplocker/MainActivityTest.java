/*
 * Robolectric tests for MainActivity that build it on a paused choreographer and check what it
 * starts, stores or shows. Most tests go through start, which saves the app-lock setup, grants
 * both permissions through ready and marks the three start dialogs as seen before building the
 * activity, so only the behaviour under test fires. Started screens and services are read back
 * from the shadow queues through next and nextService, and each consumes what it returns. settle
 * advances the clock so posted work and frames run.
 */
package com.dallavan.superapplocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.applock.activity.AppLockActivity;
import com.dallavan.superapplocker.dialog.AppSelectDialog;
import com.dallavan.superapplocker.dialog.CleanNotifyDialog;
import com.dallavan.superapplocker.dialog.OverlayPermissionDialog;
import com.dallavan.superapplocker.dialog.UsageStatsDialog;
import com.dallavan.superapplocker.home.SecurityRisksActivity;
import com.dallavan.superapplocker.home.SettingActivity;
import com.dallavan.superapplocker.home.ThemeActivity;
import com.dallavan.superapplocker.notifierorganizer.NotifierOrganizerActivity;
import com.dallavan.superapplocker.photovault.PhotoVaultActivity;
import com.dallavan.superapplocker.populartools.CleanMasterActivity;
import com.dallavan.superapplocker.populartools.PopularToolsActivity;
import com.dallavan.superapplocker.populartools.ToolsTestSupport;
import com.dallavan.superapplocker.security.SecurityActivity;
import com.dallavan.superapplocker.service.AppLockService;
import com.dallavan.superapplocker.service.LockScreenService;
import com.dallavan.superapplocker.util.PrefsManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import applock.cleaner.application.lock.R;

/** The main screen: risk header, buttons, drawer, lock-screen switch, start dialogs and back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // The home screen's pulses repeat forever; frames then come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        // Robolectric gives each test a new application, but static fields outlive it, so the
        // cached PrefsManager is dropped before each test.
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the two grants that decide which start dialog shows: overlay drawing, through the
     * settings shadow, and the usage-stats app op, set to allowed or ignored for this app's uid
     * and package.
     */
    static void ready(Context context, boolean overlay, boolean usage) {
        Settings.canDrawOverlays(context);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(overlay);
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, context.getApplicationInfo().uid, context.getPackageName(),
                usage ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** App lock set up and every start dialog already seen. */
    private MainActivity start(Intent intent) {
        AppLockSettings.setLockedAppsSaved(true, app);
        ready(app, true, true);
        // The three true flags mark the clean-notify, add-shortcut and scan start dialogs as
        // already seen, so none of them covers the screen.
        PrefsManager.getInstance().putBoolean("com.dallavan.KEY_SHOW_DIALOG_CLEAN_NOTIFY", true);
        PrefsManager.getInstance().putBoolean("com.dallavan.KEY_SHOW_DIALOG_ADD_SHORTCUT", true);
        PrefsManager.getInstance().putBoolean("com.dallavan.KEY_SHOW_DIALOG_SCAN_PRIVACY_RISKS", true);
        // setup runs create, start, post-create, resume and visible, so the views exist and
        // onResume has already counted the risks.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Frames come only as the clock moves (see setUp), and a pending frame holds the queue back. */
    static void settle() {
        // Moving the paused clock by 100 ms lets the frames, posted fragment commits and handlers
        // that are due run; work scheduled further out stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The screen the activity started next, or null when it started none. */
    private static Class<?> next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Intents with no component, such as a chooser, are skipped. Each call consumes the
        // intents it reads, so a later call sees only later starts.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(a).getNextStartedActivity();
        }
        // Loads the class by name from the test's loader, so assertEquals can compare it with a
        // screen's class literal.
        return intent == null ? null : ReflectionHelpers.loadClass(MainActivityTest.class.getClassLoader(),
                intent.getComponent().getClassName());
    }

    private String nextService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Services other than LockScreenService are drained and dropped; null means none was
        // started.
        while (intent != null && !intent.getComponent().getClassName().equals(LockScreenService.class.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void riskHeaderCountsFiveChecksAndTurnsRedFromThree() {
        // With nothing optimized and no notifier or scan state stored, all five checks count as
        // risks.
        MainActivity activity = start(null);
        assertEquals("5 " + app.getString(R.string.security_risks), text(activity, R.id.txt_number_security_risks));
        assertEquals("0/5", text(activity, R.id.txt_number_protect));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.virus_1).getVisibility());

        PrefsManager prefs = PrefsManager.getInstance();
        // Saving timestamps for three optimizations moves three checks to protected, and at 3/5
        // the virus_1 view is hidden.
        prefs.saveTimestamp("optimize_junk_files");
        prefs.saveTimestamp("optimize_phone_boost");
        prefs.saveTimestamp("optimize_battery_saver");
        // The header is recomputed on resume, so onResume is called directly after each change.
        activity.onResume();
        assertEquals("3/5", text(activity, R.id.txt_number_protect));
        assertEquals(View.GONE, activity.findViewById(R.id.virus_1).getVisibility());

        // The test supplies the last two checks by listing the notifier organizer's listener as
        // enabled with its stored state on, and by storing a security time of now. With all five,
        // the count text gives way to the optimize_device string.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.dallavan.superapplocker.notifierorganizer.service.NLService");
        prefs.putBoolean("com.dallavan.superapplocker_KEY_STATES_NOTIFIER_ORGANIZER", true);
        prefs.putLong("com.dallavan.KEY_TIME_SECURITY", System.currentTimeMillis());
        activity.onResume();
        assertEquals(app.getString(R.string.optimize_device), text(activity, R.id.txt_number_security_risks));
        assertEquals("5/5", text(activity, R.id.txt_number_protect));
    }

    @Test
    public void buttonsOpenTheirScreens() {
        MainActivity activity = start(null);
        // Parallel arrays: a click on buttons[i] must start screens[i], and next consumes that
        // start before the following click.
        int[] buttons = {R.id.btn_app_lock, R.id.btn_security, R.id.btn_notifier_organizer,
                R.id.btn_popular_tools, R.id.ic_shield_safe, R.id.nav_settings};
        Class<?>[] screens = {AppLockActivity.class, SecurityActivity.class, NotifierOrganizerActivity.class,
                PopularToolsActivity.class, SecurityRisksActivity.class, SettingActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], next(activity));
        }
    }

    @Test
    public void appLockWithoutOverlayAsksForItAndOpensOnReturn() {
        MainActivity activity = start(null);
        // Revoked after start, so only the button's own overlay check sees the missing grant.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(false);
        activity.findViewById(R.id.btn_app_lock).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The settings page answers RESULT_CANCELED whether or not the user granted.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Nothing opens while the grant is still missing, yet the same canceled result opens
        // AppLockActivity once it is granted, so the activity reads the grant itself and not the
        // result code.
        assertEquals(null, next(activity));
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(AppLockActivity.class, next(activity));
    }

    @Test
    public void storageButtonsWaitForTheGrantThenOpen() {
        MainActivity activity = start(null);
        // Without the storage grant the vault button starts no screen and waits for the permission
        // answer.
        activity.findViewById(R.id.btn_photo_vault).performClick();
        assertEquals(null, next(activity));
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // With one of the two entries denied the vault stays closed; with both granted it opens.
        activity.onRequestPermissionsResult(17, storage, denied);
        assertEquals(null, next(activity));
        activity.onRequestPermissionsResult(17, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(PhotoVaultActivity.class, next(activity));

        // With storage already granted the cleaner opens at once and stores its permission flag.
        shadowOf(app).grantPermissions(storage);
        activity.findViewById(R.id.btn_clean_master).performClick();
        assertEquals(CleanMasterActivity.class, next(activity));
        assertTrue(PrefsManager.getInstance().getBoolean("com.dallavan.KEY_REQ_PRMISSION_CLEAN_MASTER", false));
        // Usage stats is now ignored, so the same button opens no screen and shows a dialog
        // instead.
        ready(app, true, false);
        activity.findViewById(R.id.btn_clean_master).performClick();
        assertEquals(null, next(activity));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lockScreenSwitchStartsAndStopsTheService() {
        MainActivity activity = start(null);
        // Each click flips the stored enable_lock_screen flag; turning it on starts
        // LockScreenService and turning it off stops it.
        activity.findViewById(R.id.lock_screen_btn).performClick();
        assertTrue(PrefsManager.getInstance().getBoolean("enable_lock_screen", false));
        assertEquals(LockScreenService.class.getName(), nextService());
        activity.findViewById(R.id.lock_screen_btn).performClick();
        assertFalse(PrefsManager.getInstance().getBoolean("enable_lock_screen", false));
        assertEquals(LockScreenService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void securityActionOpensTheScan() {
        // An intent with action ACTION_SECURITY makes the activity open the scan right at
        // creation.
        MainActivity activity = start(new Intent("ACTION_SECURITY"));
        assertEquals(SecurityActivity.class, next(activity));
    }

    @Test
    public void drawerSharesRatesMailsAndShowsTheVersion() {
        MainActivity activity = start(null);
        // Share goes through a chooser and rate opens a URI ending in the package name. Feedback
        // opens a mailto URI, and about shows a dialog whose message ends with the version name
        // after a colon.
        activity.findViewById(R.id.nav_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.nav_rate).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith(app.getPackageName()));
        activity.findViewById(R.id.nav_feedback).performClick();
        assertEquals("mailto", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        activity.findViewById(R.id.nav_about).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().endsWith(": 1.1.2"));
    }

    @Test
    public void chosenThemeRecreatesTheScreenInIt() {
        // start is called only for its stored setup; its activity goes unused, and a second one is
        // built without an intent.
        start(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.nav_themes).performClick();
        // The themes item opens ThemeActivity for a result; the test stores index 3 itself before
        // answering RESULT_OK, as the theme screen would.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ThemeActivity.class.getName(), request.intent.getComponent().getClassName());
        PrefsManager.getInstance().setThemeIndex(3);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // An OK result clears the activity's intent action.
        assertEquals("", activity.getIntent().getAction());
        // A fresh build stands for the recreated screen and resolves colorPrimary to violet, the
        // color that theme index 3 gives.
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup().get();
        TypedValue primary = new TypedValue();
        recreated.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(ContextCompat.getColor(app, R.color.violet), primary.data);
    }

    @Test
    public void backPinsTheShortcutOnceThenClosesThroughTheExitAd() {
        MainActivity activity = start(null);
        // Unmarking the shortcut dialog arms the one-time shortcut step on back.
        PrefsManager.getInstance().putBoolean("com.dallavan.KEY_SHOW_DIALOG_ADD_SHORTCUT", false);
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // The first back pins one shortcut whose intent targets SplashActivity and keeps the
        // activity open.
        activity.onBackPressed();
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        assertEquals(SplashActivity.class.getName(),
                shortcuts.getPinnedShortcuts().get(0).getIntent().getComponent().getClassName());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The close after the second back does not happen at once; the clock has to move before
        // isFinishing turns true.
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startDialogsFollowThePermissionsInOrder() {
        AppLockSettings.setLockedAppsSaved(true, app);
        // The clean-notify flag is left unset here, so only the grants decide which of the three
        // start dialogs shows.
        PrefsManager.getInstance().putBoolean("com.dallavan.KEY_SHOW_DIALOG_ADD_SHORTCUT", true);
        PrefsManager.getInstance().putBoolean("com.dallavan.KEY_SHOW_DIALOG_SCAN_PRIVACY_RISKS", true);
        Class<?>[] expected = {OverlayPermissionDialog.class, UsageStatsDialog.class, CleanNotifyDialog.class};
        // Rows pair with expected: no grants shows the overlay dialog, overlay only shows the
        // usage-stats dialog, and both show the clean-notify dialog.
        boolean[][] grants = {{false, false}, {true, false}, {true, true}};
        for (int i = 0; i < expected.length; i++) {
            ready(app, grants[i][0], grants[i][1]);
            // A new activity per round; settle lets the dialog's fragment commit run.
            AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
            Fragment shown = null;
            // PickLockFragment is skipped and the last other fragment is taken as the dialog
            // shown.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f.getClass() != com.dallavan.superapplocker.applock.preview.PickLockFragment.class) shown = f;
            }
            assertNotNull(shown);
            assertEquals(expected[i], shown.getClass());
        }
    }

    @Test
    public void firstSelectionShowsTheChosenAppsThenOffersTheCleanerAndRunsTheLockNotification() {
        // No locked apps are saved here, and onEntriesSelected is fed one entry whose package is
        // installed.
        ready(app, true, true);
        PrefsManager.getInstance().putBoolean("com.dallavan.KEY_SHOW_DIALOG_CLEAN_NOTIFY", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        java.util.ArrayList<com.dallavan.superapplocker.model.AppEntry> apps = new java.util.ArrayList<>();
        apps.add(new com.dallavan.superapplocker.model.AppEntry());
        apps.get(0).packageName = "com.example.notes";
        ToolsTestSupport.installApp(apps.get(0).packageName, "Notes", false);
        // Gives the installed app an icon, which the restored dialog shows in its first icon slot.
        shadowOf(app.getPackageManager()).setApplicationIcon(apps.get(0).packageName, new ColorDrawable());
        controller.get().onEntriesSelected(apps);
        settle();
        // Selecting apps makes app lock ready.
        assertTrue(AppLockSettings.isAppLockReady(app));
        // Recreated while the chosen apps are shown: the new dialog shows them and answers the new screen.
        Bundle state = new Bundle();
        // Saving and destroying the first activity, then building a new one from that state,
        // restores AppSelectDialog under its tag in the new activity.
        controller.pause().stop().saveInstanceState(state).destroy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        settle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(AppSelectDialog.class.getSimpleName());
        assertNotNull(((android.widget.ImageView) dialog.getView().findViewById(R.id.icon_1)).getDrawable());
        // got_it hands off to CleanNotifyDialog in the new activity.
        dialog.getView().findViewById(R.id.got_it).performClick();
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(CleanNotifyDialog.class.getSimpleName()));

        // The first started service carries action_start_notifi; running that command in
        // AppLockService puts it in the foreground with notification id 999.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("action_start_notifi", start.getAction());
        AppLockService service = Robolectric.buildService(AppLockService.class, start).create().startCommand(0, 1).get();
        assertEquals(999, shadowOf(service).getLastForegroundNotificationId());
    }
}
