/*
 * Watches power and battery broadcasts for the owning service. On plug-in it stores a charge start
 * time and may post a charger notification. On unplug it shows or refreshes a full-screen charging
 * summary overlay and may post a drain notification. At 100% it records a full-charge time. A
 * separate loop on handler checks for low battery every 10 seconds while the device is not
 * charging. The "start_charged" and "full_charging" preferences carry state between the broadcasts
 * and the overlay. start must run before onStartCommand or any broadcast, because it builds the
 * window parameters and the handler; stop undoes the registration and the polling.
 */
package com.dallavan.superapplocker.service.monitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.home.SettingActivity;
import com.dallavan.superapplocker.populartools.PopularToolsActivity;
import com.dallavan.superapplocker.service.BaseService;
import com.dallavan.superapplocker.util.PrefKeys;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.SystemInfo;
import com.dallavan.superapplocker.util.ToolNotificationHelper;

public class BatteryMonitor extends ServiceComponent implements View.OnClickListener, Runnable {
    public static Handler sharedHandler;
    private static final String CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";
    private static final int REQUEST_CODE = 11111;
    /**
     * The plug and unplug messages both use the charging id, so the drain notification replaces
     * the charging one instead of stacking. Low-battery warnings use their own id.
     */
    private static final int NOTIFICATION_ID_CHARGING = 1090;
    private static final int NOTIFICATION_ID_LOW_BATTERY = 1099;

    private WindowManager windowManager;
    private View chargingView;
    private Intent batteryStatusIntent;
    private TextView chargingTimeView;
    private TextView percentView;
    private TextView overTimeView;
    private long chargingDuration;
    private long fullChargeDuration;
    private WindowManager.LayoutParams layoutParams;
    private Handler handler;
    private float batteryLevel;
    /**
     * True from showChargingOverlay until hideChargingOverlay. It keeps a second unplug from
     * adding the view again; that unplug refreshes the texts instead.
     */
    private boolean overlayShown;

    private final String tag = BatteryMonitor.class.getSimpleName();
    private long lastUpdateTime = 0;
    // Tracks charging start, full charge time and unplugging.
    private BroadcastReceiver powerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a null String would throw NullPointerException, so broadcasts without an
            // action are dropped first.
            if (intent.getAction() == null) {
                return;
            }

            switch (intent.getAction()) {
                case Intent.ACTION_POWER_CONNECTED:
                    // Written on every plug-in and read on unplug to compute how long charging
                    // lasted.
                    PrefsManager.getInstance().putLong(PrefKeys.START_CHARGED, System.currentTimeMillis());

                    if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_BATTERY_DRAIN, false)) {
                        showNotification(NOTIFICATION_ID_CHARGING, getString(R.string.battery_charger), getString(R.string.chargring_battery));
                    }
                    break;
                case Intent.ACTION_POWER_DISCONNECTED:
                    if (PrefsManager.getInstance().getBoolean(PrefKeys.PROTECTION_CHARGING, false)) {
                        // The first unplug builds and adds the overlay. An unplug while it is
                        // still visible only recomputes the three values shown.
                        if (!overlayShown) {
                            showChargingOverlay();
                        } else {
                            chargingDuration = System.currentTimeMillis() - PrefsManager.getInstance().getLong(PrefKeys.START_CHARGED, 0);
                            fullChargeDuration = System.currentTimeMillis() - PrefsManager.getInstance().getLong(PrefKeys.FULL_CHARGING, 0);
                            batteryLevel = SystemInfo.getBatteryPercent(getContext());
                            // Over-time is shown only when the level is still 100 and a
                            // full-charge time was recorded; otherwise it shows 00:00:00.
                            if (batteryLevel == 100 && PrefsManager.getInstance().getLong(PrefKeys.FULL_CHARGING, 0) > 0) {
                                overTimeView.setText(formatDuration(fullChargeDuration));
                            } else {
                                overTimeView.setText(formatDuration(0));
                            }
                            percentView.setText(batteryLevel + "%");
                            // With no stored start time the difference would be the whole current
                            // epoch time, so zero is shown instead.
                            if (PrefsManager.getInstance().getLong(PrefKeys.START_CHARGED, 0) > 0) {
                                chargingTimeView.setText(formatDuration(chargingDuration));
                            } else {
                                chargingTimeView.setText(formatDuration(0));
                            }
                        }
                    }
                    if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_BATTERY_DRAIN, false)) {
                        showNotification(NOTIFICATION_ID_CHARGING, getString(R.string.battery_charger), getString(R.string.battery_drain));
                    }
                    // Cleared only after the overlay has read it, so the next charge cycle does
                    // not inherit an old full-charge time.
                    PrefsManager.getInstance().putLong(PrefKeys.FULL_CHARGING, 0);
                    break;
                case Intent.ACTION_BATTERY_CHANGED:
                    // Written on the first change broadcast seen at 100% while plugged in, so it
                    // holds the time the battery became full; unplugging clears it.
                    if (SystemInfo.getBatteryPercent(getContext()) == 100
                            && intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                            && PrefsManager.getInstance().getLong(PrefKeys.FULL_CHARGING, 0) == 0) {
                        PrefsManager.getInstance().putLong(PrefKeys.FULL_CHARGING, System.currentTimeMillis());
                    }
                    break;
            }
        }
    };

    public BatteryMonitor(BaseService baseService) {
        super(baseService);
    }

    /**
     * Cancels only the charging/drain notification; a low-battery notification stays posted.
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID_CHARGING);
    }

    private int getBatteryStatus() {
        Context context = baseService.getApplicationContext();
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    }

    /**
     * Relies on initOverlayWindow having set windowManager and layoutParams, which are used when
     * the view is added at the end.
     */
    private void showChargingOverlay() {
        overlayShown = true;
        // Both durations run from a stored timestamp to now. For example, a start_charged value
        // two hours old gives 7,200,000 ms, shown as 02:00:00.
        chargingDuration = System.currentTimeMillis() - PrefsManager.getInstance().getLong(PrefKeys.START_CHARGED, 0);
        fullChargeDuration = System.currentTimeMillis() - PrefsManager.getInstance().getLong(PrefKeys.FULL_CHARGING, 0);
        chargingView = LayoutInflater.from(baseService).inflate(R.layout.battery_charger_layout, null);
        ImageView closeBtn = chargingView.findViewById(R.id.closeBtn);
        ImageView battery = chargingView.findViewById(R.id.battery_icon);
        ImageView setting = chargingView.findViewById(R.id.setting_icon);
        chargingTimeView = chargingView.findViewById(R.id.charging_time);
        percentView = chargingView.findViewById(R.id.text_percent);
        overTimeView = chargingView.findViewById(R.id.text_over_time);

        batteryLevel = SystemInfo.getBatteryPercent(getContext());
        if (batteryLevel == 100 && PrefsManager.getInstance().getLong(PrefKeys.FULL_CHARGING, 0) > 0) {
            overTimeView.setText(formatDuration(fullChargeDuration));
        } else {
            overTimeView.setText(formatDuration(0));
        }
        percentView.setText(batteryLevel + "%");
        if (PrefsManager.getInstance().getLong(PrefKeys.START_CHARGED, 0) > 0) {
            chargingTimeView.setText(formatDuration(chargingDuration));
        } else {
            chargingTimeView.setText(formatDuration(0));
        }

        closeBtn.setOnClickListener(this::onCloseClicked);
        setting.setOnClickListener(this::onSettingsClicked);

        windowManager.addView(chargingView, layoutParams);
    }

    private void onCloseClicked(View view) {
        hideChargingOverlay();
    }

    private void onSettingsClicked(View view) {
        Intent intent = new Intent(getContext(), SettingActivity.class);
        // NEW_TASK is needed because the activity is started from a service context rather than
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        baseService.startActivity(intent);
        hideChargingOverlay();
    }

    // Formats a duration as hh:mm:ss, hours not wrapped.
    private String formatDuration(long millis) {
        // Trace for 3,725,000 ms: 3725 s % 60 = 5 seconds, 62 min % 60 = 2 minutes, 1 hour, giving
        // 01:02:05. For 90,000,000 ms the result is 25:00:00.
        int seconds = (int) (millis / 1000) % 60;
        int minutes = (int) ((millis / (1000 * 60)) % 60);
        int hours = (int) (millis / (1000 * 60 * 60));
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    @Override
    public void onClick(View view) {

    }

    private void hideChargingOverlay() {
        // Also clears full_charging, so a later overlay does not show over-time from this session.
        windowManager.removeView(chargingView);
        overlayShown = false;
        PrefsManager.getInstance().putLong(PrefKeys.FULL_CHARGING, 0);
    }

    /**
     * Builds the overlay window settings before registering, because a disconnect broadcast may
     * arrive at once and show the overlay.
     */
    public void start() {
        initOverlayWindow();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(powerReceiver, intentFilter);
        // Created on the calling thread's looper. onStartCommand schedules nothing until this
        // exists.
        handler = new Handler();
    }

    private void registerBatteryReceiver(IntentFilter intentFilter) {
        batteryStatusIntent = getContext().registerReceiver(null, intentFilter);
    }

    private void initOverlayWindow() {
        // TYPE_PHONE before Android O; from O on, overlays over other apps must use
        // TYPE_APPLICATION_OVERLAY.
        int type = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        // Full screen, translucent and not focusable, so key input keeps going to the app
        // underneath.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private void showNotification(int notificationId, String title, String content) {
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Runs on every call. Creating a channel again with the same id is accepted by the
        // platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Intent intent = new Intent(getContext(), PopularToolsActivity.class);
        intent.setAction(ToolNotificationHelper.BATTERY_ACTION);
        // The request code and intent never change, so FLAG_UPDATE_CURRENT reuses one
        // PendingIntent for both notification ids.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(),
                REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent).setOnlyAlertOnce(true);
        builder.setSmallIcon(R.drawable.ic_battery_noti);
        builder.setAutoCancel(true);
        // With the sound switch on (the default is true), onlyAlertOnce is false, so each re-post
        // under the same id alerts again. With it off, updates arrive silently.
        if (!PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_SOUND_NOTIFY, true)) {
            builder.setOnlyAlertOnce(true);
        } else {
            builder.setOnlyAlertOnce(false);
        }

        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setOngoing(false);

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * removeCallbacks before posting keeps repeated start commands from running parallel loops.
     * The first check comes 500 ms later. Returns 0 whatever the switch state.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_BATTERY_LOW, false)) {
            if (handler != null) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, 500L);
            }
        }
        return 0;
    }

    private boolean isCharging() {
        // A null receiver returns the sticky battery intent without registering anything. Only
        // CHARGING counts, so a FULL or unknown (-1) status still lets low-battery checks run.
        Intent batteryStatus = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    private boolean isDischarging() {
        Intent batteryStatus = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_DISCHARGING;
    }

    public void stop() {
        sharedHandler = null;

        // The platform throws IllegalArgumentException for a receiver that is not registered, for
        // example when stop runs before start or twice.
        if (powerReceiver != null) {
            try {
                unregisterReceiverSafely(powerReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        cancelNotification(getContext());
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        if (overlayShown) {
            hideChargingOverlay();
        }
        PrefsManager.getInstance().putLong(PrefKeys.FULL_CHARGING, 0);
    }

    @Override
    public void run() {
        if (!isCharging()) {
            checkBatteryLow();

        }
        // Re-arms every 10 s while the switch is on; turning it off ends the loop at the next
        // tick.
        if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_BATTERY_LOW, false)) {
            handler.postDelayed(this, 10000L);
        } else {
            if (handler != null) {
                handler.removeCallbacks(this);
            }
        }
    }

    // Notifies once when the level drops under the threshold, then again at each lower step of five.
    private void checkBatteryLow() {
        // Trace with threshold 20: level 19 posts "under 20" and sets the shown flag. Level 15
        // gives 20-15=5 and 20-15=5, so it posts "under 16" and stores 16. Level 15 again gives
        // 16-15=1, so nothing is posted. Level 10 posts "under 11". Level 20 or more resets both
        // values.
        if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_BATTERY_LOW, false)) {
            // The default threshold of 0 means no level is below it, so nothing is posted until a
            // value is stored.
            long threshold = PrefsManager.getInstance().getLong(PrefKeys.KEY_BATTERY_SEEKBAR, 0);
            if (SystemInfo.getBatteryPercent(getContext()) < threshold) {
                if (!PrefsManager.getInstance().getBoolean(PrefKeys.KEY_BATTERY_LOW_SHOW_NOTIFY, false)) {
                    PrefsManager.getInstance().putLong(PrefKeys.KEY_BATTERY_NOTIFY_OLD, threshold);
                    String content = getString(R.string.the_battery_is_under) + " " + threshold;
                    showNotification(NOTIFICATION_ID_LOW_BATTERY, getString(R.string.battery_status), content);
                    PrefsManager.getInstance().putBoolean(PrefKeys.KEY_BATTERY_LOW_SHOW_NOTIFY, true);
                } else if (SystemInfo.getBatteryPercent(getContext()) % 5 == 0) {
                    long lastNotifiedLevel = PrefsManager.getInstance().getLong(PrefKeys.KEY_BATTERY_NOTIFY_OLD, 0);
                    if ((threshold - SystemInfo.getBatteryPercent(getContext())) > 2 && (lastNotifiedLevel - SystemInfo.getBatteryPercent(getContext())) > 2) {
                        // The level is already a multiple of five here, so notifyLevel is simply
                        // level + 1. Storing one above the level makes the "> 2" test fail for the
                        // same level on the next ticks.
                        int notifyLevel = SystemInfo.getBatteryPercent(getContext()) / 5;
                        notifyLevel = notifyLevel * 5;
                        notifyLevel = notifyLevel + 1;
                        PrefsManager.getInstance().putLong(PrefKeys.KEY_BATTERY_NOTIFY_OLD, notifyLevel);
                        String content = getString(R.string.the_battery_is_under) + " " + notifyLevel;
                        showNotification(NOTIFICATION_ID_LOW_BATTERY, getString(R.string.battery_status), content);
                    }
                }
            } else {
                // At or above the threshold, the last-notified level and the shown flag are reset,
                // so the next drop warns again from scratch.
                PrefsManager.getInstance().putLong(PrefKeys.KEY_BATTERY_NOTIFY_OLD, threshold);
                PrefsManager.getInstance().putBoolean(PrefKeys.KEY_BATTERY_LOW_SHOW_NOTIFY, false);
            }
        }
    }
}
