/*
 * Robolectric tests for the splash start, the settings screen and its fragments, the theme picker
 * and PrefsManager's optimization windows. Each test runs on a paused choreographer with the
 * PrefsManager singleton cleared. Tests use MainActivityTest's settle to let fragment commits and
 * short delays run, and wait out the splash's longer delay with an explicit one-second idle.
 * nextScreen reads and consumes the next started activity's class name.
 */
package com.dallavan.superapplocker;

import static com.dallavan.superapplocker.MainActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.applock.activity.FistLockApp;
import com.dallavan.superapplocker.home.NotificationSettingFragment;
import com.dallavan.superapplocker.home.PrivacyPolicyFragment;
import com.dallavan.superapplocker.home.SettingActivity;
import com.dallavan.superapplocker.home.ThemeActivity;
import com.dallavan.superapplocker.service.AppLockService;
import com.dallavan.superapplocker.util.PrefsManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import applock.cleaner.application.lock.R;

/** The start (splash, agreement, launch counter), settings, notification settings, themes and the base rules. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSettingsTest {
    private Application app;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Unlike MainActivityTest's next, intents without a component are not skipped; it returns null
     * when nothing was started.
     */
    private static String nextScreen(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstRunAgreementLeadsToLockSetupAndIsNotShownAgain() {
        // With fresh prefs the splash shows the agreement and its start button.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.txt_tems_of_service).performClick();
        // The fragment commit is posted, so settle runs it before container_view is read.
        settle();
        Fragment policy = splash.getSupportFragmentManager().findFragmentById(R.id.container_view);
        assertTrue(policy instanceof PrivacyPolicyFragment);
        WebView web = policy.getView().findViewById(R.id.web_view_privacy_policy);
        // The policy fragment loads its page into the web view and titles its toolbar with the
        // terms string.
        assertEquals("https://privacy-policy.example/", shadowOf(web).getLastLoadedUrl());
        assertEquals(app.getString(R.string.terms_of_service_toolbar),
                ((Toolbar) policy.getView().findViewById(R.id.toolbar)).getTitle().toString());
        // Back pops the policy fragment and leaves the splash's start button in view.
        splash.onBackPressed();
        settle();

        splash.findViewById(R.id.btn_start).performClick();
        // Start opens FistLockApp and finishes the splash. A later splash hides the start button,
        // so the agreement shows only once.
        assertEquals(FistLockApp.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.btn_start).getVisibility());
    }

    @Test
    public void laterLaunchesOpenMainWithAPasswordAfterTheDelayOrTheAdAnswer() {
        // The install flag marks this as a later launch: nothing starts at creation, and the next
        // screen comes after a one-second delay.
        PrefsManager.getInstance().putBoolean("com.dallavan.KEY_CHECK_INSTALL_APP", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(nextScreen(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(FistLockApp.class.getName(), nextScreen(splash));
        // With no recovery passcode saved the lock setup opens, and the launch counter reads 2
        // afterwards.
        assertEquals(2, PrefsManager.getInstance().getInt("launch_app_count", 1));

        // Once a passcode is saved and the counter is at 5, MainActivity opens within settle's 100
        // ms, before the one-second delay, and the counter stays at 5.
        AppLockSettings.saveRecoveryPasscode("1234", app);
        PrefsManager.getInstance().putInt("launch_app_count", 5);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle();
        assertEquals(MainActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
        assertEquals(5, PrefsManager.getInstance().getInt("launch_app_count", 1));
    }

    @Test
    public void settingsSwitchesStoreTheirChoicesAndPostTheToolNotification() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The three switches start off, so one click each enables vibrate, sound and locking of
        // new apps.
        settings.findViewById(R.id.vibrate_btn).performClick();
        settings.findViewById(R.id.sound_btn).performClick();
        settings.findViewById(R.id.lock_newApp_btn).performClick();
        assertTrue(AppLockSettings.isVibrateEnabled(app));
        assertTrue(AppLockSettings.isSoundEnabled(app));
        assertTrue(AppLockSettings.isLockNewAppEnabled(app));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tool switch stores its flag and posts notification 1010. Its RemoteViews are applied
        // into real views so the boost button's click intent can be fired.
        settings.findViewById(R.id.notification_tool_btn).performClick();
        assertTrue(PrefsManager.getInstance().getBoolean("com.dallavan.KEY_NOTIFY_TOOL", false));
        android.app.Notification tool = shadowOf(manager).getNotification(1010);
        View buttons = tool.contentView.apply(app, new android.widget.FrameLayout(app));
        buttons.findViewById(R.id.ic_boost).performClick();
        Intent boost = shadowOf(app).getNextStartedActivity();
        // Boost opens PopularToolsActivity with ACTION_BOOST.
        assertEquals("ACTION_BOOST", boost.getAction());
        assertEquals(com.dallavan.superapplocker.populartools.PopularToolsActivity.class.getName(),
                boost.getComponent().getClassName());
        // A second click clears the flag and cancels notification 1010.
        settings.findViewById(R.id.notification_tool_btn).performClick();
        assertFalse(PrefsManager.getInstance().getBoolean("com.dallavan.KEY_NOTIFY_TOOL", true));
        assertNull(shadowOf(manager).getNotification(1010));
    }

    @Test
    public void notificationSettingsStoreTheThresholdAndArmTheirMonitors() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.notifi_setting_btn).performClick();
        settle();
        // After settle, the notification settings fragment holds container_view in place of the
        // settings content.
        Fragment shown = settings.getSupportFragmentManager().findFragmentById(R.id.container_view);
        assertTrue(shown instanceof NotificationSettingFragment);
        SeekBar bar = settings.findViewById(R.id.seekbar);
        // Progress 15 is stored as 20 when the battery-low switch is tapped, and the bar is
        // disabled afterwards.
        bar.setProgress(15);
        settings.findViewById(R.id.btn_battery_low).performClick();
        assertEquals(20L, PrefsManager.getInstance().getLong("com.dallavan.KEY_BATTERY_SEEKBAR", 0));
        assertFalse(bar.isEnabled());
        // The switch also sends AppLockService a command whose type extra is 101.
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(AppLockService.class.getName(), command.getComponent().getClassName());
        assertEquals(101, command.getIntExtra("app_lock_action_command_type", 0));

        // The CPU switch schedules an alarm, while the high-memory flag stays false.
        settings.findViewById(R.id.btn_excess_cpu).performClick();
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertFalse(PrefsManager.getInstance().getBoolean("com.dallavan.KEY_STATES_SWITCH_HIGH_MEMORY", false));

        ((Toolbar) shown.getView().findViewById(R.id.toolbar)).getChildAt(0).performClick();
        // After a click on the toolbar's first child and a settle, container_view no longer holds
        // the notification settings fragment.
        settle();
        assertFalse(settings.getSupportFragmentManager().findFragmentById(R.id.container_view)
                instanceof NotificationSettingFragment);
    }

    @Test
    public void tappedThemeIsStoredAndReturnedToTheCaller() {
        Activity themes = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        RecyclerView list = themes.findViewById(R.id.recycler_view);
        // RecyclerView binds holders only after measure and layout; a 480 by 2000 frame is tall
        // enough for position 2 to be bound.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image_theme).performClick();
        // Tapping the third theme stores index 2, sets RESULT_OK and finishes, the answer
        // MainActivity's theme request waits for.
        assertEquals(2, PrefsManager.getInstance().getThemeIndex());
        assertEquals(Activity.RESULT_OK, shadowOf(themes).getResultCode());
        assertTrue(themes.isFinishing());
    }

    @Test
    public void optimizationWindowsEndAfter12And48Hours() {
        PrefsManager prefs = PrefsManager.getInstance();
        // One hour in milliseconds; each stamp sits a minute inside or outside a window.
        long hour = 3600_000L;
        prefs.putLong("optimize_junk_files", System.currentTimeMillis() - 12 * hour + 60_000);
        prefs.putLong("optimize_battery_saver", System.currentTimeMillis() - 12 * hour - 60_000);
        // A stamp from 12 hours minus a minute ago still counts as recent and one from 12 hours
        // plus a minute ago does not, yet it stays optimized until 48 hours have passed.
        assertTrue(prefs.isRecentlyOptimized("optimize_junk_files"));
        assertFalse(prefs.isRecentlyOptimized("optimize_battery_saver"));
        assertTrue(prefs.isOptimized("optimize_battery_saver"));
        prefs.putLong("optimize_battery_saver", System.currentTimeMillis() - 48 * hour - 60_000);
        assertFalse(prefs.isOptimized("optimize_battery_saver"));
        // A key that was never saved is not recent.
        assertFalse(prefs.isRecentlyOptimized("never_saved"));
    }

    @Test
    public void fragmentComingBackFromTheBackStackKeepsItsViewAndState() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The settings content fragment and its root view are kept so their identity can be
        // checked after the back stack pops.
        Fragment fragment = settings.getSupportFragmentManager().findFragmentById(R.id.container_view);
        View root = fragment.getView();
        settings.findViewById(R.id.vibrate_btn).performClick();
        boolean vibrate = ((com.dallavan.superapplocker.view.SwitchButton)
                root.findViewById(R.id.switch_vibrate_btn)).isChecked();
        // Replacing with addToBackStack keeps the old fragment, so back brings back the same
        // instance with the same root view and the switch state it had.
        settings.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_view, new PrivacyPolicyFragment()).addToBackStack(null).commit();
        settle();
        settings.onBackPressed();
        settle();
        assertSame(fragment, settings.getSupportFragmentManager().findFragmentById(R.id.container_view));
        assertSame(root, fragment.getView());
        assertEquals(vibrate, ((com.dallavan.superapplocker.view.SwitchButton)
                fragment.getView().findViewById(R.id.switch_vibrate_btn)).isChecked());
    }
}
