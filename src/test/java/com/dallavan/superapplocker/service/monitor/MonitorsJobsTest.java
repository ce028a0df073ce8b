/*
 * Drives the app's background monitors end to end under Robolectric. Each test seeds preferences
 * and fake device state (battery broadcasts, StatFs, ActivityManager memory info, alarms). It then
 * starts the lock service with a numbered command or calls the alarm receiver directly, and lets
 * the looper run. Finally it reads the posted notifications, their tap intents and the views added
 * to the window manager. The command helper builds the lock service on first use and reuses it, so
 * later commands in one test reach the same instance, and tearDown destroys it.
 */
package com.dallavan.superapplocker.service.monitor;

import static com.dallavan.superapplocker.populartools.ToolsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.alarm.Alarm;
import com.dallavan.superapplocker.alarm.AlarmScheduler;
import com.dallavan.superapplocker.populartools.PopularToolsActivity;
import com.dallavan.superapplocker.service.AppLockService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The battery and memory monitors, the guide overlays and the excess-CPU reminder. */
@RunWith(RobolectricTestRunner.class)
public class MonitorsJobsTest {
    /**
     * Null until the first command() in a test creates it; tearDown destroys it only when it was
     * set.
     */
    private ServiceController<AppLockService> lockService;

    @Before
    public void setUp() {
        reset();
        // Reports the overlay permission as granted, so the code paths that add overlay views can
        // run.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        if (lockService != null) {
            lockService.destroy();
        }
    }

    /** Sends the command the way the app does and runs it in the lock service. */
    private void command(int type, String extra, int value) {
        // sendCommand starts the service itself. The started intent is read back from the shadow
        // so the extra can be put on it afterwards, because sendCommand takes no extra.
        ServiceComponent.sendCommand(app(), type, 10);
        Intent intent = shadowOf(app()).getNextStartedService();
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        // Built and created with the first intent only; each later command delivers a new start
        // command to that same service instance.
        if (lockService == null) {
            lockService = Robolectric.buildService(AppLockService.class, intent).create();
        }
        lockService.withIntent(intent).startCommand(0, 1);
    }

    private static NotificationManager nm() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String notificationText(int id) {
        Notification n = shadowOf(nm()).getNotification(id);
        // Null when no notification with that id is posted, including after a cancel; the tests
        // rely on this to check that nothing was posted again.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void battery(int level, int status) {
        // Sticky, so a receiver registered later still gets the last state. A scale of 100 makes
        // the level a percent, and plugged is 0 only for a discharging status.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, status == BatteryManager.BATTERY_STATUS_DISCHARGING ? 0 : 1));
        idle(10);
    }

    private static List<View> overlays() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        // Views currently added through the window manager, in the order they were added; the
        // tests take the last one as the newest overlay.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void batteryMonitorWarnsOnChargerAndLowBatteryAndShowsTheChargerOverlay() {
        prefs().putBoolean("com.dallavan.KEY_STATES_SWITCH_BATTERY_DRAIN", true);
        prefs().putBoolean("com.dallavan.KEY_STATES_SWITCH_BATTERY_LOW", true);
        prefs().putBoolean("protection_charging", true);
        prefs().putLong("com.dallavan.KEY_BATTERY_SEEKBAR", 20);
        battery(19, BatteryManager.BATTERY_STATUS_DISCHARGING);
        command(101, null, 0);
        idle(600);
        String under = app().getString(R.string.the_battery_is_under);
        // With the threshold at 20 and the level at 19, the warning text ends with the threshold,
        // 20, not the level.
        assertEquals(under + " 20", notificationText(1099));
        // Further warnings come at each lower step of five.
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING);
        idle(10_000);
        assertEquals(under + " 16", notificationText(1099));
        // After a cancel, nothing is posted again while the level stays the same.
        nm().cancel(1099);
        idle(10_000);
        assertNull(notificationText(1099));
        battery(25, BatteryManager.BATTERY_STATUS_DISCHARGING);
        idle(10_000);
        // The default of true makes this pass only if false was actually written once the level
        // rose above the threshold.
        assertFalse(prefs().getBoolean("com.dallavan.KEY_BATTERY_LOW_SHOW_NOTIFY", true));

        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle(10);
        assertEquals(app().getString(R.string.chargring_battery), notificationText(1090));
        // The default is 0, so a positive value shows the connect time was stored.
        assertTrue(prefs().getLong("start_charged", 0) > 0);
        Notification charging = shadowOf(nm()).getNotification(1090);
        Intent tap = shadowOf(charging.contentIntent).getSavedIntent();
        assertEquals(PopularToolsActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("ACTION_BATTERY_HANDLER", tap.getAction());

        app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle(10);
        assertEquals(app().getString(R.string.battery_drain), notificationText(1090));
        View overlay = overlays().get(overlays().size() - 1);
        // 25 is the last level broadcast before the charger was pulled.
        assertTrue(text(overlay, R.id.text_percent).startsWith("25"));
        overlay.findViewById(R.id.closeBtn).performClick();
        assertFalse(overlays().contains(overlay));
    }

    @Test
    public void chargerOverlayCountsOverTimeFromWhenTheBatteryBecameFull() throws InterruptedException {
        prefs().putBoolean("protection_charging", true);
        command(101, null, 0);
        // Plugged in at 100 % for a second (on the wall clock), battery broadcasts still arriving.
        battery(100, BatteryManager.BATTERY_STATUS_FULL);
        // A real sleep is used because the over time is read off the wall clock; 1.1 s shows as
        // whole seconds, 00:00:01.
        Thread.sleep(1100);
        battery(100, BatteryManager.BATTERY_STATUS_FULL);
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle(10);
        assertEquals("00:00:01", text(overlays().get(overlays().size() - 1), R.id.text_over_time));
    }

    @Test
    public void memoryMonitorWarnsOnFullStorageAndHighMemory() {
        prefs().putBoolean("com.dallavan.KEY_STATES_SWITCH_NEED_LEAN_UP", true);
        prefs().putBoolean("com.dallavan.KEY_STATES_SWITCH_HIGH_MEMORY", true);
        // 100 blocks with 10 free and 10 available gives 10 % free storage; the memory info below
        // is likewise 100 of 1000, also 10 %.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 100;
        memory.totalMem = 1000;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        command(110, null, 0);
        // No notice after nine minutes but both notices 61 s later places the first check between
        // those two marks.
        idle(9 * 60_000);
        assertNull(shadowOf(nm()).getNotification(1091));
        idle(61_000);
        Notification full = shadowOf(nm()).getNotification(1091);
        assertEquals("ACTION_CLEAN", shadowOf(full.contentIntent).getSavedIntent().getAction());
        Notification high = shadowOf(nm()).getNotification(1092);
        assertEquals("ACTION_BOOST", shadowOf(high.contentIntent).getSavedIntent().getAction());

        // Above 15 % free nothing more is posted.
        nm().cancel(1091);
        nm().cancel(1092);
        // Now 50 of 100 blocks are free, and memory below becomes 500 of 1000, so both sit well
        // above the limit.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 50);
        memory.availMem = 500;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Waits longer than the ten minutes and one second that the first notices needed.
        idle(10 * 60_000 + 1000);
        assertNull(shadowOf(nm()).getNotification(1091));
        assertNull(shadowOf(nm()).getNotification(1092));
    }

    @Test
    public void guideOverlaysShowOverSettingsAndCloseByButtonOrAfter7Seconds() {
        // Extra 78 brings up the guide with the usage-access step list.
        command(1108, "com.dallavan.KEY_VIEW_GUILE", 78);
        View usage = overlays().get(overlays().size() - 1);
        RecyclerView steps = usage.findViewById(R.id.rv_list_guide_usage_access);
        assertEquals(2, steps.getAdapter().getItemCount());
        // A second start while the guide is up keeps the one guide.
        command(1108, "com.dallavan.KEY_VIEW_GUILE", 78);
        assertEquals(1, overlays().stream().filter(v -> v == usage).count());
        // Still shown after 6 s and gone after 8 s in all, so the guide closes by itself somewhere
        // between the two.
        idle(6000);
        assertTrue(overlays().contains(usage));
        idle(2000);
        assertFalse(overlays().contains(usage));

        // Extra 79 brings up the other guide, whose close button removes it.
        command(1108, "com.dallavan.KEY_VIEW_GUILE", 79);
        View notify = overlays().get(overlays().size() - 1);
        View close = notify.findViewById(R.id.btn_close);
        close.performClick();
        assertFalse(overlays().contains(notify));
        idle(8000);
        // The second guide pulses twice too, then stops.
        Object lastPulse = close.getAnimation();
        idle(2100);
        assertSame(lastPulse, close.getAnimation());
    }

    @Test
    public void excessCpuReminderPostsWhenTheScanIsOldAndRearms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        AlarmScheduler.schedule(app());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The first alarm is set between 5 and 15 hours ahead of now.
        assertTrue(alarm.getTriggerAtMs() >= now + 5 * 3600_000L && alarm.getTriggerAtMs() <= now + 15 * 3600_000L);

        // A scan 59 hours old posts no notification, while one 61 hours old below does, so the
        // cut-off lies between the two; the alarm is set again in both cases.
        prefs().putLong("com.dallavan.KEY_TIME_SECURITY", now - 59 * 3600_000L);
        new Alarm().onReceive(app(), new Intent(app(), Alarm.class));
        assertNull(shadowOf(nm()).getNotification(Alarm.notificationId));
        assertNotNull(alarms.getNextScheduledAlarm());

        prefs().putLong("com.dallavan.KEY_TIME_SECURITY", now - 61 * 3600_000L);
        new Alarm().onReceive(app(), new Intent(app(), Alarm.class));
        Intent tap = shadowOf(shadowOf(nm()).getNotification(Alarm.notificationId).contentIntent).getSavedIntent();
        assertEquals("ACTION_CPU", tap.getAction());
        assertEquals(PopularToolsActivity.class.getName(), tap.getComponent().getClassName());
        assertNotNull(alarms.getNextScheduledAlarm());
    }
}
