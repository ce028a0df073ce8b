/*
 * Runs as a sticky background service that watches which app is in the foreground and opens the
 * lock screen for locked apps, and that reacts to package installs, removals and screen on/off.
 * onCreate registers the package and screen receivers and builds the battery, memory and overlay
 * helpers. Each onStartCommand posts the 200 ms foreground poll and routes the intent either to
 * one helper, by its command type, or to the notification actions. The poll, lockCurrentApp,
 * requestLock and unlockApp share the static unlockedRecently flag, which holds off a new lock
 * until the foreground app changes.
 */
package com.dallavan.superapplocker.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.MainActivity;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.applock.activity.AppLockScreenActivity;
import com.dallavan.superapplocker.applock.activity.LockAppNewInstall;
import com.dallavan.superapplocker.home.SettingsFragment;
import com.dallavan.superapplocker.security.SecurityActivity;
import com.dallavan.superapplocker.service.monitor.BatteryMonitor;
import com.dallavan.superapplocker.service.monitor.GuideOverlay;
import com.dallavan.superapplocker.service.monitor.MemoryCpuMonitor;
import com.dallavan.superapplocker.util.AppConstants;
import com.dallavan.superapplocker.util.NotificationHelper;
import com.dallavan.superapplocker.util.PrefKeys;
import com.dallavan.superapplocker.util.ToolNotificationHelper;
import com.dallavan.superapplocker.util.PrefsManager;

public class AppLockService extends BaseService {
    /**
     * Request code shared by every notification PendingIntent built here; with
     * FLAG_UPDATE_CURRENT, a later notification whose intent matches an earlier one (same activity
     * and action) updates that PendingIntent instead of creating a second.
     */
    private static final int pendingRequestCode = 156;
    private static final String TAG = "AppLockService";
    /**
     * Extra read by the dispatch methods; when it is absent they fall back to actionValueDefault,
     * so they still act.
     */
    public static final String actionCommandKey = "app_lock_action_command";
    /**
     * Extra that onStartCommand switches on; when it is absent the default 0 sends the intent to
     * handleNotificationAction.
     */
    public static final String actionCommandTypeKey = "app_lock_action_command_type";
    /**
     * The what code that packageReceiver posts on install and that messageHandler checks for.
     */
    private static final int packageAddedMessage = 1048581;
    /**
     * Install and removal notifications share this id, so the newer one replaces the older in the
     * shade.
     */
    private static final int reminderNotificationId = 1234;
    /**
     * The only action value the three dispatch methods act on; any other value is ignored.
     */
    public static final int actionValueDefault = 10;
    public static final int actionValueAlt = 11;
    /**
     * Static, so it outlives a single service instance; unlockApp sets it, and it is cleared when
     * the foreground app changes or by lockCurrentApp.
     */
    public static boolean unlockedRecently = false;
    /**
     * Package the poll last asked to lock; public and static, so it can be read without a service
     * reference.
     */
    public static String lastLockedPackage;
    /**
     * Matched in onStartCommand; the memory and memory-clean types both go to
     * dispatchMemoryCommand.
     */
    public static final int commandTypeBattery = 101;
    public static final int commandTypeMemory = 110;
    public static final int commandTypeMemoryClean = 115;
    public static final int commandTypeScan = 1108;
    private boolean lockPending;
    private ActivityManager activityManager;
    private Handler mainHandler;
    private BroadcastReceiver screenReceiver;
    private BatteryMonitor batteryMonitor = null;
    private MemoryCpuMonitor memoryMonitor = null;
    private GuideOverlay guideOverlay = null;
    /**
     * Set by the poll to currentPackage's value before each check, even when the app has not
     * changed.
     */
    private String previousPackage;
    /**
     * Last foreground package other than this app, as seen by the poll.
     */
    private String currentPackage;

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == packageAddedMessage) {
                Bundle data = message.getData();
                String packageName = data.getString("PackageName");

                // Offers to lock the new app only when it is not already flagged as locked and the
                // lock-new-apps setting is on.
                if (!AppLockSettings.getFlag(getApplicationContext(), packageName)
                        && AppLockSettings.isLockNewAppEnabled(getApplicationContext())) {
                    startActivity(LockAppNewInstall.newIntent(getApplicationContext()).putExtra("install_app", packageName));
                }

            }
        }
    };


    /**
     * Registered in onCreate with the "package" data scheme; without that scheme, install and
     * removal broadcasts would not match the filter.
     */
    public BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case Intent.ACTION_PACKAGE_ADDED:
                        // Package broadcasts carry a "package:<name>" URI, so the scheme-specific
                        // part is the package name.
                        String addedPackage = intent.getData().getEncodedSchemeSpecificPart();

                        // The lock prompt goes through messageHandler, with the name under
                        // "PackageName", the key handleMessage reads.
                        Message message = messageHandler.obtainMessage(packageAddedMessage);
                        Bundle bundle = new Bundle();
                        bundle.putString("PackageName", addedPackage);
                        message.setData(bundle);
                        message.sendToTarget();

                        boolean securityReminderOn = PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_SECURITY_REMINDER, false);
                        if (securityReminderOn) {
                            String appName = "";
                            PackageManager packageManager = getApplicationContext().getPackageManager();
                            try {
                                // If the lookup fails, appName stays empty and the reminder text
                                // shows a blank name.
                                appName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(addedPackage, PackageManager.GET_META_DATA));
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            String title = getString(R.string.security_reminder);
                            String text = getString(R.string.app) + " "
                                    + appName
                                    + " " + getString(R.string.do_you_want_to_use_the_protection_scaner);
                            // No reminder is shown when the package name contains the Play Store
                            // package constant.
                            if (!addedPackage.contains(AppConstants.playStorePackage)) {
                                showNotification(reminderNotificationId, title, text, SecurityActivity.class, getApplicationContext(), "");
                            }
                        }
                        break;

                    case Intent.ACTION_PACKAGE_REMOVED:
                        String content = getString(R.string.you_just_uninstalled);

                        boolean removeGarbageOn = PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_REMOVE_GARBAGE, false);
                        if (removeGarbageOn) {
                            // The notification opens MainActivity with CLEAN_ACTION set as its
                            // intent action.
                            showNotification(reminderNotificationId
                                    , getString(R.string.remove_garbage)
                                    , content, MainActivity.class, getApplicationContext(), ToolNotificationHelper.CLEAN_ACTION);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Runs on mainHandler every 200 ms while the screen is on; the screen-off receiver and
     * onDestroy remove it and screen-on posts it again, so it is never scheduled from two places
     * at once only if onStartCommand is not called repeatedly.
     */
    private Runnable pollTopAppTask = new Runnable() {
        @Override
        public void run() {
            String topPackage = getTopPackage();

            // No foreground package found (for example, no foreground event in the last 10 s):
            // retry in 200 ms without touching any state.
            if (TextUtils.isEmpty(topPackage)) {
                mainHandler.postDelayed(this, 200L);
                return;
            }

            // This app's own screens, the lock screen included, are skipped, so showing the lock
            // screen is not taken as an app switch and does not clear unlockedRecently.
            if (!topPackage.equals(getPackageName())) {
                previousPackage = currentPackage;
                // A different app clears unlockedRecently. Example: unlocking A sets it true;
                // switching to B sets it false; if B is flagged, requestLock runs on the same
                // tick.
                if (TextUtils.isEmpty(currentPackage) || !currentPackage.equals(topPackage)) {
                    currentPackage = topPackage;
                    unlockedRecently = false;
                }

                // Only relock mode 3 locks on each app switch; other modes never trigger a lock from
                // this poll.
                if (AppLockSettings.getRelockMode(getApplicationContext()) == 3
                        && !unlockedRecently
                        && AppLockSettings.getFlag(getApplicationContext(), topPackage)) {
                    lastLockedPackage = topPackage;
                    requestLock();
                }
            }

            mainHandler.postDelayed(this, 200L);
        }
    };

    /**
     * With ENABLE_LOCK_SCREEN off it always starts the lock activity; with it on, only when
     * AppLockSettings reports that the lock screen is not already active. NEW_TASK is needed
     * because the context may be a service, not an activity.
     */
    public static void launchLockScreen(Context context) {
        if (!PrefsManager.getInstance().getBoolean(PrefKeys.ENABLE_LOCK_SCREEN, false)) {
            Intent intent = new Intent(context, AppLockScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            if (!AppLockSettings.isLockScreenActive(context)) {
                Intent intent = new Intent(context, AppLockScreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Posts a low-importance, non-vibrating notification that opens activityClass and is dismissed
     * on tap; on Android O and later the channel is created on each call, which leaves an existing
     * channel of that id in place.
     */
    public void showNotification(int id, String title, String content, Class<?> activityClass, Context context, String action) {
        String channelId = NotificationHelper.CHANNEL_ID;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId,
                            context.getResources().getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
            nm.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(context, activityClass);
        // Callers pass "" for no action; the string must not be null, since equals is called on
        // it.
        if (!action.equals("")) {
            intent.setAction(action);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingRequestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setAutoCancel(true);
        // This later call overrides the earlier setOnlyAlertOnce(true), so a repost under the same
        // id alerts again.
        builder.setOnlyAlertOnce(false);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setOngoing(false);
        // Notifying with an id already shown replaces that notification.
        nm.notify(id, builder.build());
    }

    /**
     * Called when the screen turns off: in relock mode 3, an app the user had unlocked and that is
     * flagged as locked is locked again, so the lock screen is waiting when the screen comes back
     * on.
     */
    private void lockCurrentApp() {
        if (AppLockSettings.getRelockMode(getApplicationContext()) == 3) {
            if (unlockedRecently
                    && AppLockSettings.getFlag(getApplicationContext(), currentPackage)) {
                // Cleared first, because requestLock does nothing while unlockedRecently is true.
                unlockedRecently = false;
                this.requestLock();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        mainHandler = new Handler();
        registerPackageReceiver();
        registerScreenReceiver();
        batteryMonitor = new BatteryMonitor(this);
        memoryMonitor = new MemoryCpuMonitor(this);
        guideOverlay = new GuideOverlay(this);
        // A separate LockScreenService is also started when the lock-screen preference is on.
        if (PrefsManager.getInstance().getBoolean(PrefKeys.ENABLE_LOCK_SCREEN, false)) {
            Intent intent = new Intent(getApplicationContext(), LockScreenService.class);
            getApplicationContext().startService(intent);
        }
    }


    /**
     * SCREEN_ON and SCREEN_OFF are delivered only to receivers registered at runtime, not to ones
     * declared in the manifest.
     */
    private void registerScreenReceiver() {
        screenReceiver = new ScreenReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, intentFilter);
    }

    private void registerPackageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scheduleTopAppCheck();

        // After a sticky restart the system passes a null intent, so only the poll is restarted.
        if (intent != null) {
            int commandType = intent.getIntExtra(actionCommandTypeKey, 0);
            // Commands with type 0 (no type extra) fall through to the notification action
            // handling; all but the stop action keep the foreground notification.
            switch (commandType) {
                case commandTypeScan:
                    dispatchScanCommand(intent, flags, startId);
                    break;
                case commandTypeMemoryClean:
                case commandTypeMemory:
                    dispatchMemoryCommand(intent, flags, startId);
                    break;
                case commandTypeBattery:
                    dispatchBatteryCommand(intent, flags, startId);
                    break;
                default:
                    handleNotificationAction(intent, flags, startId);
                    if (!AppConstants.actionStopNotifi.equals(intent.getAction())) {
                        startForegroundNotification();
                    }
                    break;
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, calling this
        // again with a null intent.
        return START_STICKY;
    }

    private void dispatchMemoryCommand(Intent intent, int flags, int startId) {
        // Example: an intent with the memory type and no action extra reads actionValueDefault, so
        // the monitor is reset and then given the command.
        int actionValue = intent.getIntExtra(actionCommandKey, actionValueDefault);
        switch (actionValue) {
            case actionValueDefault:
                memoryMonitor.reset();
                memoryMonitor.onStartCommand(intent, flags, startId);
                break;
            default:
                break;
        }
    }


    private void dispatchScanCommand(Intent intent, int flags, int startId) {
        int actionValue = intent.getIntExtra(actionCommandKey, actionValueDefault);
        switch (actionValue) {
            case actionValueDefault:
                guideOverlay.onStartCommand(intent, flags, startId);
                break;
            default:
                break;
        }

    }

    private void dispatchBatteryCommand(Intent intent, int flags, int startId) {
        int actionValue = intent.getIntExtra(actionCommandKey, actionValueDefault);
        switch (actionValue) {
            case actionValueDefault:
                // The monitor is started before it receives the command.
                batteryMonitor.start();
                batteryMonitor.onStartCommand(intent, flags, startId);
                break;
            default:
                break;
        }

    }

    /**
     * Handles intents with no command type by their action; the start action passes the same
     * intent to the dispatchers, and since it carries no action-value extra they read
     * actionValueDefault and start the monitors.
     */
    private void handleNotificationAction(Intent intent, int flags, int startId) {
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case AppConstants.actionStartNotifi:
                    startForegroundNotification();
                    boolean batterySwLow = PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_BATTERY_LOW, false);
                    boolean batterySwDrain = PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_BATTERY_DRAIN, false);
                    // Battery monitoring starts when either the low-battery switch or the drain
                    // switch is on; the memory check below follows the same pattern.
                    if (batterySwLow || batterySwDrain) {
                        dispatchBatteryCommand(intent, flags, startId);
                    }
                    boolean memorySwLeanUp = PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_NEED_LEAN_UP, false);
                    boolean memorySwHigh = PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_HIGH_MEMORY, false);
                    if (memorySwLeanUp || memorySwHigh) {
                        dispatchMemoryCommand(intent, flags, startId);
                    }
                    if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_NOTIFY_TOOL, false)) {
                        ToolNotificationHelper.showNotification(getString(R.string.app_name), getApplicationContext());
                    }
                    break;
                case AppConstants.actionStopNotifi:
                    // Removes the foreground notification too; onStartCommand skips
                    // startForegroundNotification for this action, so it is not posted again.
                    stopForeground(true);
                    break;
                case ToolNotificationHelper.CLOSE_NOTIFY_ACTION:
                    // Cancels the tool notification, then tells the settings screen to refresh,
                    // when that screen's handler exists.
                    ToolNotificationHelper.cancelNotification(getApplicationContext());
                    if (SettingsFragment.notifyToolHandler != null) {
                        Message msgToUpdate = new Message();
                        // The message SettingsFragment's handler expects for a UI refresh.
                        msgToUpdate.what = SettingsFragment.MSG_REFRESH_NOTIFY_TOOL;
                        SettingsFragment.notifyToolHandler.sendMessage(msgToUpdate);//通知UI线程进行界面更新
                    }
                    break;
                default:
                    break;
            }
        }
    }


    private void scheduleTopAppCheck() {
        // Posts at once; the task then posts itself again every 200 ms.
        mainHandler.post(pollTopAppTask);
    }

    private void startForegroundNotification() {
        startForeground(NotificationHelper.NOTIFICATION_ID, NotificationHelper.buildNotification(getApplicationContext()));
    }

    /**
     * Does nothing while unlockedRecently is true; on Android M and later the lock screen opens
     * only if this app may draw overlays, otherwise the request ends there.
     */
    private void requestLock() {
        if (!unlockedRecently) {
            lockPending = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getApplicationContext())) {
                    launchLockScreen(this);
                }
            } else {
                launchLockScreen(this);
            }
        }
    }

    /**
     * MSG_CLOSE_LOCK goes to the lock screen's handler; unlockedRecently then stops the poll from
     * locking the same app until it changes.
     */
    private void unlockApp() {
        if (AppLockScreenActivity.handler != null) {
            AppLockScreenActivity.handler.sendEmptyMessage(AppLockScreenActivity.MSG_CLOSE_LOCK);
        }
        unlockedRecently = true;
        lockPending = false;
    }

    /**
     * Below Lollipop it reads the top running task; from Lollipop on it uses usage events, which
     * may give null, a case the poll handles with TextUtils.isEmpty.
     */
    private String getTopPackage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            @SuppressWarnings("deprecation")
            ComponentName topActivity = activityManager.getRunningTasks(1).get(0).topActivity;
            return topActivity != null ? topActivity.getPackageName() : "";
        } else {
            return queryForegroundPackage((UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE));
        }
    }

    /**
     * Scans the usage events of the last 10 s and keeps the last MOVE_TO_FOREGROUND package.
     * Example: A at -8 s and B at -2 s give B. It returns null when there is no such event or the
     * query throws.
     */
    public String queryForegroundPackage(UsageStatsManager usageStatsManager) {
        String topPackageName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                long currentTime = System.currentTimeMillis();
                UsageEvents usageEvents = usageStatsManager.queryEvents(currentTime - 10000, currentTime);
                UsageEvents.Event usageEvent = new UsageEvents.Event();

                while (usageEvents.hasNextEvent()) {
                    usageEvents.getNextEvent(usageEvent);
                    if (usageEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        topPackageName = usageEvent.getPackageName();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return topPackageName;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (batteryMonitor != null) {
            batteryMonitor.stop();
        }
        // Stops the poll so it no longer runs once the service is destroyed.
        mainHandler.removeCallbacks(pollTopAppTask);
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(102);

    }

    private final class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On screen off, the app is relocked before polling stops; screen on posts the poll
            // again.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                lockCurrentApp();
                mainHandler.removeCallbacks(pollTopAppTask);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                mainHandler.post(pollTopAppTask);
            }
        }

    }
}
