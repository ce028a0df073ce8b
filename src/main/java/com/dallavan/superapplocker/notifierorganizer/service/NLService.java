/*
 * Collects other apps' notifications while the notifier organizer preference is on: each eligible
 * posted notification becomes a NotifyInfo at the front of the shared static list, the original is
 * cancelled from the status bar, and one ongoing summary notification shows the count.
 * onNotificationPosted does the filtering and conversion, then calls showNotification to rebuild
 * the summary with a custom layout. onStartCommand registers a broadcast receiver only when the
 * feature is enabled, and onDestroy unregisters it if it was registered.
 */
package com.dallavan.superapplocker.notifierorganizer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.model.notify.NotifyInfo;
import com.dallavan.superapplocker.notifierorganizer.NotifierOrganizerActivity;
import com.dallavan.superapplocker.notifierorganizer.fragment.NotifyOrganizerFragment;
import com.dallavan.superapplocker.util.PrefsManager;

import java.util.ArrayList;
import java.util.List;

public class NLService extends NotificationListenerService {

    private NotificationReceiver receiver;
    /**
     * Shared with other code as the store of hidden notifications, newest at index 0; this class
     * only adds to it.
     */
    public static List<NotifyInfo> notifications = new ArrayList<>();
    private Ringtone ringtone = null;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it, so the receiver is only registered on an explicit start, and only once.
        if (receiver == null && PrefsManager.getInstance().getBoolean("com.dallavan.superapplocker_KEY_STATES_NOTIFIER_ORGANIZER", false)) {
            registerNotificationReceiver();
        }
        return START_NOT_STICKY;
    }


    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    private Drawable getAppIcon(String packageName) {
        Drawable icon = null;
        try {
            icon = getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The preference is checked on every post, so turning the feature off stops collecting at
        // once even while the listener stays bound.
        if (!PrefsManager.getInstance().getBoolean("com.dallavan.superapplocker_KEY_STATES_NOTIFIER_ORGANIZER", false))
            return;

        // Ongoing notifications and the app's own notifications are skipped; the latter keeps the
        // summary posted by showNotification from being collected and cancelled.
        if (sbn.isOngoing()) return;

        if (sbn.getPackageName().equals(getApplicationContext().getPackageName())) {
            return;
        }

        // only notification < 30 minutes
        if ((System.currentTimeMillis() - sbn.getPostTime()) > 30 * 60 * 1000) return;

        // packages the user chose to leave alone
        boolean isFound = false;
        // Linear scan of the user's exclusion list; a matching package keeps its notification
        // untouched.
        for (String excludedPackage : PrefsManager.getStringList(getApplicationContext(), "com.dallavan.KEY_PUT_LIST_PACKAGE")) {
            if (sbn.getPackageName().equals(excludedPackage)) {
                isFound = true;
                break;
            }
        }

        if (isFound) return;
        Bundle extras = null;
        // Extras are only read on KitKat and later; below that title and text stay empty, so the
        // title falls back to the app label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            extras = sbn.getNotification().extras;
        }
        String title = "";
        String text = "";
        if (extras != null) {
            // Concatenating a missing CharSequence gives the text "null", which is why the title
            // check below also rejects "null".
            title += extras.getCharSequence(Notification.EXTRA_TITLE);
            text += extras.getCharSequence(Notification.EXTRA_TEXT);
        }
        Drawable icon = getAppIcon(sbn.getPackageName());

        NotifyInfo notificationInfo = new NotifyInfo();
        // Without a content intent there is nothing to launch later, so the notification is
        // neither stored nor cancelled.
        if (sbn.getNotification().contentIntent == null) {
            return;
        }
        if (!title.equals("") && !title.equals("null")) {
            notificationInfo.setTitle(title);
        } else {
            notificationInfo.setTitle(getAppLabel(sbn.getPackageName()));
        }

        notificationInfo.setText(text);
        notificationInfo.setIntent(sbn.getNotification().contentIntent);
        notificationInfo.setPackageName(sbn.getPackageName());
        if (icon != null) {
            notificationInfo.setIcon(icon);
        }
        notificationInfo.setEnabled(true);
        if (notificationInfo.getTitle() == null) {
            return;
        }

        // Insert at the front so the list reads newest first; the broadcast then lets listeners
        // refresh from the static list.
        notifications.add(0, notificationInfo);
        sendBroadcast(new Intent("com.dallavan.superapplocker.NOTIFICATION_LISTENER"));
        // Before Lollipop a notification is cancelled by package, tag and id; later versions use
        // its single key.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
        } else {
            cancelNotification(sbn.getKey());
        }
        // The summary text is the current list size plus a label, for example 3 stored items give
        // "3 " followed by the hidden_notify string.
        showNotification(notifications.size() + " " + getString(R.string.hidden_notify), "KEY_NOTIFY_ORGANIZER_CHANEL");
    }

    private String getAppLabel(String packageName) {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        String name = "";
        try {
            name = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Rebuilds and reposts the summary under the fixed id 102, so each call replaces the previous
     * summary instead of adding another. The channel is created on Android O and later before the
     * builder uses its id.
     */
    public void showNotification(String name, String channelId) {

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int layoutId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            channelId, name,
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableVibration(true);

            notificationManager.createNotificationChannel(notificationChannel);
        }
        layoutId = R.layout.notify_super_app_locker;

        RemoteViews views = new RemoteViews(getPackageName(), layoutId);
        views.setTextViewText(R.id.txt_title_notify, name);
        views.setViewVisibility(R.id.list_icon, View.VISIBLE);
        views.setViewVisibility(R.id.txt_count_notify, View.VISIBLE);
        views.setTextViewText(R.id.btn_clean, getString(R.string.clean));


        // Lets the fragment fill the rest of the custom layout (such as icons and count) before it
        // is attached to the builder.
        NotifyOrganizerFragment.fillRemoteViews(views);

        notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notify_tool_turn_on);

        Intent openOrganizer = new Intent(this, NotifierOrganizerActivity.class);
        // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK makes
        // tapping the summary open the organizer screen on a fresh task.
        openOrganizer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent openOrganizerIntent = PendingIntent.getActivity(this, 0, openOrganizer, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(openOrganizerIntent);
        notificationBuilder.setTicker(getString(R.string.app_name));
        notificationBuilder.setAutoCancel(false);
        // With the sound switch off, updates to id 102 only alert the first time; with it on,
        // every new hidden notification alerts again.
        if (!PrefsManager.getInstance().getBoolean("com.dallavan.KEY_STATES_SWITCH_SOUND_NOTIFY", true)) {
            notificationBuilder.setOnlyAlertOnce(true);
        } else {
            notificationBuilder.setOnlyAlertOnce(false);
        }
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // Ongoing and not auto-cancelled, so the summary cannot be swiped away and stays after
        // being tapped.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setCustomContentView(views);

        // On Android O and later, sound comes from the channel, so the builder's sound is only set
        // on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (PrefsManager.getInstance().getBoolean("com.dallavan.KEY_STATES_SWITCH_SOUND_NOTIFY", true)) {
                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
        }

        Notification notify = notificationBuilder.build();

        notificationManager.notify(102, notify);

        PrefsManager.getInstance().putBoolean("com.dallavan.KEY_SHOW_NOTIFY_FIRST", true);

    }


    private void registerNotificationReceiver() {
        receiver = new NotificationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dallavan.superapplocker.NOTIFICATION_LISTENER");
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the feature was off at start and registerNotificationReceiver never ran;
        // unregistering an unregistered receiver would throw.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    class NotificationReceiver extends BroadcastReceiver {

        public NotificationReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
}
