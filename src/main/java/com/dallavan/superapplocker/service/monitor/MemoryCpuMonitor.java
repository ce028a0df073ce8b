/*
 * Runs a check every ten minutes on a Handler for two independent switches: low free internal
 * storage and low free RAM. Each posts its own notification that opens a cleaning or boost screen.
 * onStartCommand arms the loop, and run does the checks and re-arms itself while either switch
 * stays on. Both checks share one handler and one Runnable, so onStartCommand leaves at most one
 * check pending.
 */
package com.dallavan.superapplocker.service.monitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.dallavan.superapplocker.MainActivity;
import com.dallavan.superapplocker.populartools.PopularToolsActivity;
import com.dallavan.superapplocker.service.BaseService;
import com.dallavan.superapplocker.util.PrefKeys;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.SystemInfo;
import com.dallavan.superapplocker.util.ToolNotificationHelper;
import applock.cleaner.application.lock.R;

public class MemoryCpuMonitor extends ServiceComponent implements Runnable {
    private static final String CHANNEL_ID = "NOTIFICATION_MEMORY_CPU_CHANNEL_ID";
    private static final int REQUEST_CODE = 11112;
    private static final int NOTIFICATION_ID_MEMORY = 1091;
    private static final int NOTIFICATION_ID_CPU = 1092;
    /**
     * 10 × 60 × 1000 = 600,000 ms. The first check comes a full interval after the start command,
     * not at once.
     */
    private static final long CHECK_INTERVAL = 10 * 60 * 1000 ;

    private Handler handler;

    public MemoryCpuMonitor(BaseService baseService) {
        super(baseService);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both blocks schedule the same Runnable. When both switches are on, the second
        // removeCallbacks cancels the first post, leaving one pending check.
        if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_NEED_LEAN_UP, false)) {
            if (handler == null) {
                handler = new Handler();
            }
            handler.removeCallbacks(this);
            handler.postDelayed(this, CHECK_INTERVAL);
        }

        if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_HIGH_MEMORY, false)) {
            if (handler == null) {
                handler = new Handler();
            }
            handler.removeCallbacks(this);
            handler.postDelayed(this, CHECK_INTERVAL);
        }
        return 0;
    }

    private void showNotification(int notificationId, String title, String content, Class<?> cls, String action) {
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The target class and action come from the caller. Different target classes make distinct
        // PendingIntents despite the shared request code, and an empty action leaves none set.
        Intent intent = new Intent(getContext(), cls);
        if (!action.equals("")) {
            intent.setAction(action);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(),
                REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent).setOnlyAlertOnce(true);
        builder.setSmallIcon(R.drawable.ic_cpu_noti);
        builder.setAutoCancel(true);
        // With the sound switch on (the default is true), every re-post under the same id alerts
        // again; with it off, updates are silent.
        if (!PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_SOUND_NOTIFY, true)) {
            builder.setOnlyAlertOnce(true);
        } else {
            builder.setOnlyAlertOnce(false);
        }

        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setOngoing(false);

        notificationManager.notify(notificationId, builder.build());
    }

    // Warns when free storage or free RAM falls to 15% or less, then checks again later.
    @Override
    public void run() {
        if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_NEED_LEAN_UP, false)) {
            // Multiplies in long before dividing so the integer percent keeps its precision. With
            // 9 units free of 64 it gives 900/64 = 14 and notifies; with 12 free it gives 18 and
            // does not.
            int freeStoragePercent = (int) ((SystemInfo.getInternalAvailableBytes() * 100) / SystemInfo.getInternalTotalBytes());
            if (freeStoragePercent <= 15) {
                showNotification(NOTIFICATION_ID_MEMORY, getString(R.string.the_memory_is_full),
                        getString(R.string.need_to_clean_up_the_garbage), MainActivity.class, ToolNotificationHelper.CLEAN_ACTION);
            }
        }

        if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_HIGH_MEMORY, false)) {
            // Free RAM as a percent of total RAM. For example, 0.5 of 4 gives 12, which notifies.
            int freeRamPercent = (int) ((SystemInfo.getAvailableRam(getContext()) * 100) / SystemInfo.getTotalRam(getContext()));
            if (freeRamPercent <= 15) {
                showNotification(NOTIFICATION_ID_CPU, getString(R.string.high_memory),
                        getString(R.string.your_memory_exceeds_the_allowable_limit), PopularToolsActivity.class, ToolNotificationHelper.BOOST_ACTION);
            }
        }

        // Re-arms only while at least one switch is on; turning both off ends the loop after the
        // current check.
        if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_HIGH_MEMORY, false)
                || PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_NEED_LEAN_UP, false)) {
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    }

    public void reset() {
    }

    public void release() {

    }
}
