/*
 * Builds the app's notification and sends start or stop actions to the app-lock service.
 * buildNotification registers the notification channel on Android 8.0 and later before building,
 * so the channel ID given to the builder exists, and the notification opens MainActivity when
 * tapped. The action helpers choose the service class by API level and decide between a normal and
 * a foreground start.
 */
package com.dallavan.superapplocker.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dallavan.superapplocker.MainActivity;
import com.dallavan.superapplocker.service.AppLockService;
import com.dallavan.superapplocker.service.AppLockServicePreLoLiPop;
import applock.cleaner.application.lock.R;

public class NotificationHelper extends ContextWrapper {
    /**
     * Used both for the channel and for the builder; on API 26 and later a notification only shows
     * if its channel ID has been registered, so the two must match.
     */
    public static final String CHANNEL_ID = "super_app_lock";
    public static final int NOTIFICATION_ID = 999;
    public static final int NOTIFICATION_REQUEST_CODE = 0;
    private NotificationManager notificationManager;

    /**
     * Returns the built notification without posting it, leaving display to the caller.
     */
    public static Notification buildNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so the notification makes no sound.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
        }
        // FLAG_UPDATE_CURRENT, so the extras of an existing PendingIntent are replaced.
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // setOnlyAlertOnce keeps later updates of the same notification from alerting again, and
        // setShowWhen(false) hides the timestamp.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(context.getString(R.string.app_name)).setContentText(context.getString(R.string.turn_on_app_lock)).setContentIntent(contentIntent).setOnlyAlertOnce(true).setShowWhen(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notify_applock);
        } else {
            builder.setSmallIcon(R.drawable.ic_app_lock_screen_png);
        }
        // The priority applies below API 26, where no channel importance exists.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        return builder.build();
    }

    /**
     * Both wrappers send their action with a normal start, never the foreground start.
     */
    public static void stopNotification(Context context) {
        sendAction(context, AppConstants.actionStopNotifi);
    }

    public static void startNotification(Context context) {
        sendAction(context, AppConstants.actionStartNotifi);
    }

    public static void sendAction(Context context, String action) {
        sendServiceAction(context, action, false);
    }

    /**
     * Below Lollipop the action goes to AppLockServicePreLoLiPop with a plain startService,
     * ignoring isForceForeground. From Lollipop on it goes to AppLockService;
     * startForegroundService is used only when forced and on API 26 or later, and the service must
     * then call startForeground within the platform's time limit.
     */
    public static void sendServiceAction(Context context, String action, boolean isForceForeground) {
        Intent svc;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            svc = new Intent(context, AppLockServicePreLoLiPop.class);
            svc.setAction(action);
            context.startService(svc);
            return;
        }
        svc = new Intent(context, AppLockService.class);
        svc.setAction(action);
        if (isForceForeground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }
        } else {
            context.startService(svc);
        }
    }

    public NotificationHelper(Context base) {
        super(base);
    }

    private NotificationManager getNotificationManager() {
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return this.notificationManager;
    }
}
