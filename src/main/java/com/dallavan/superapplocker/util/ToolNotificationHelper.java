/*
 * Builds the ongoing tool notification from a custom layout. Its buttons open tool screens or send
 * a close action to the lock service. showNotification creates the channel on Android O and later,
 * gives each button in the RemoteViews a PendingIntent carrying an action string, posts under the
 * fixed id and then records the shown flag. cancelNotification removes the notification by the
 * same id and clears the flag. The action constants let the receiving activities and service tell
 * which button was pressed.
 */
package com.dallavan.superapplocker.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.MainActivity;
import com.dallavan.superapplocker.populartools.CleanMasterActivity;
import com.dallavan.superapplocker.populartools.PopularToolsActivity;
import com.dallavan.superapplocker.service.AppLockService;
import com.dallavan.superapplocker.service.AppLockServicePreLoLiPop;

/**
 * Builds and cancels the single ongoing tool notification. Its shown or hidden state is mirrored
 * in the "com.dallavan.KEY_NOTIFY_TOOL" preference.
 */
public class ToolNotificationHelper {

    /**
     * Fixed channel id; the channelName argument only sets the visible name, and repeat calls
     * reuse the existing channel.
     */
    public static final String CHANNEL_ID = "App Locker Channel";


    // ACTION
    public static final String CPU_ACTION = "ACTION_CPU";
    public static final String BOOST_ACTION = "ACTION_BOOST";
    public static final String BATTERY_ACTION = "ACTION_BATTERY_HANDLER";
    public static final String CLEAN_ACTION = "ACTION_CLEAN";
    public static final String SECURITY_ACTION = "ACTION_SECURITY";
    public static final String CLOSE_NOTIFY_ACTION = "ACTION_CLOSE_NOTIFY";

    /**
     * Both posting and cancelling use this id, so changing it between calls would leave the old
     * notification showing.
     */
    public static int NOTIFICATION_ID = 1010;

    public static void showNotification(String channelName, Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance posts without sound, and vibration is turned off as well.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notifi_tool_super_app_locker);

        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_phone_upgrade_wd);

        remoteViews.setOnClickPendingIntent(R.id.ic_boost, createActivityIntent(context, PopularToolsActivity.class, BOOST_ACTION));

        remoteViews.setOnClickPendingIntent(R.id.ic_cpu, createActivityIntent(context, PopularToolsActivity.class, CPU_ACTION));

        // The clean button opens CleanMasterActivity only once the permission flag is set;
        // otherwise it opens MainActivity with the same action.
        if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_REQ_PRMISSION_CLEAN_MASTER, false)) {
            remoteViews.setOnClickPendingIntent(R.id.ic_clean, createActivityIntent(context, CleanMasterActivity.class, CLEAN_ACTION));
        } else {
            remoteViews.setOnClickPendingIntent(R.id.ic_clean, createActivityIntent(context, MainActivity.class, CLEAN_ACTION));
        }

        remoteViews.setOnClickPendingIntent(R.id.ic_battery, createActivityIntent(context, PopularToolsActivity.class, BATTERY_ACTION));

        // The close button targets the lock service class that matches the platform level:
        // AppLockService on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            remoteViews.setOnClickPendingIntent(R.id.ic_close, createServiceIntent(context, AppLockService.class, CLOSE_NOTIFY_ACTION));
        } else {
            remoteViews.setOnClickPendingIntent(R.id.ic_close, createServiceIntent(context, AppLockServicePreLoLiPop.class, CLOSE_NOTIFY_ACTION));
        }


        notifyBuilder.setTicker(context.getString(R.string.app_name));
        notifyBuilder.setAutoCancel(true);
        notifyBuilder.setOnlyAlertOnce(true);
        notifyBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Ongoing keeps the user from swiping it away, so the close button or cancelNotification
        // removes it.
        notifyBuilder.setOngoing(true);
        notifyBuilder.setCustomContentView(remoteViews);

        // Posting again with the same id replaces the shown notification instead of adding a
        // second one.
        notificationManager.notify(NOTIFICATION_ID, notifyBuilder.build());

        // The flag is written only after notify, so it follows a successful post.
        PrefsManager.getInstance().putBoolean(PrefKeys.KEY_NOTIFY_TOOL, true);
    }

    public static void cancelNotification(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
        PrefsManager.getInstance().putBoolean(PrefKeys.KEY_NOTIFY_TOOL, false);
    }


    //intent for activity

    private static PendingIntent createActivityIntent(Context context, Class<?> clazz, String action) {
        Intent intent = new Intent(context, clazz);
        intent.setAction(action);
        // Every activity PendingIntent uses request code 1000. They stay distinct because their
        // actions and target classes differ, and FLAG_UPDATE_CURRENT refreshes one that matches.
        return PendingIntent.getActivity(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    //intent for service
    private static PendingIntent createServiceIntent(Context context, Class<?> clazz, String action) {
        Intent intent = new Intent(context, clazz);
        intent.setAction(action);
        // Service intents share request code 1000 too and are told apart by action and class in
        // the same way.
        return PendingIntent.getService(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
