/*
 * Runs as a sticky background service that covers locked apps with a full-screen overlay until the
 * user enters a passcode or pattern. It also relays battery, memory and security commands to
 * helper monitors and posts install and uninstall reminders. onStartCommand routes intents by
 * EXTRA_COMMAND_TYPE; any other intent starts a 500 ms poll that reads the foreground package,
 * decides by the relock mode whether to lock it, and calls showLockWindow. The passcode or pattern
 * controller's success callback records the unlock, sets the static unlocked flag and removes the
 * window. The static unlocked and lockedPackage fields tie the poll, the unlock callbacks and the
 * screen-off receiver together, and onDestroy unregisters the receivers and stops every poll.
 */
package com.dallavan.superapplocker.service;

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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.MainActivity;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.applock.activity.LockAppNewInstall;
import com.dallavan.superapplocker.base.controller.PasscodeController;
import com.dallavan.superapplocker.base.controller.PatternController;
import com.dallavan.superapplocker.controller.keypad.ClassicPasscodeController;
import com.dallavan.superapplocker.controller.keypad.AlphaPasscodeController;
import com.dallavan.superapplocker.controller.keypad.LovePasscodeController;
import com.dallavan.superapplocker.controller.keypad.PasscodeKeyPadController;
import com.dallavan.superapplocker.controller.keypad.KeyPadImageController;
import com.dallavan.superapplocker.controller.keypad.KeyPadDrawableController;
import com.dallavan.superapplocker.controller.pattern.PatternAdController;
import com.dallavan.superapplocker.controller.pattern.PatternPhotoController;
import com.dallavan.superapplocker.home.SettingsFragment;
import com.dallavan.superapplocker.security.SecurityActivity;
import com.dallavan.superapplocker.service.monitor.BatteryMonitor;
import com.dallavan.superapplocker.service.monitor.MemoryCpuMonitor;
import com.dallavan.superapplocker.service.monitor.GuideOverlay;
import com.dallavan.superapplocker.util.AppConstants;
import com.dallavan.superapplocker.util.DebugLog;
import com.dallavan.superapplocker.util.LockItemRegistry;
import com.dallavan.superapplocker.util.NotificationHelper;
import com.dallavan.superapplocker.util.PrefKeys;
import com.dallavan.superapplocker.util.ToolNotificationHelper;
import com.dallavan.superapplocker.util.PaletteHelper;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.util.ToastUtil;
import com.dallavan.superapplocker.view.customviewlock.BackButtonAwareLayout;

import java.io.ByteArrayOutputStream;

import locker.android.lockpattern.widget.LockPatternView;

public class AppLockServicePreLoLiPop extends BaseService {
    private static final String TAG = AppLockServicePreLoLiPop.class.getSimpleName();
    private WindowManager windowManager;
    private ActivityManager activityManager;

    /**
     * Foreground package from before the latest poll tick; relock mode 2 compares it with
     * topPackage so it locks only on the tick where the app has just come to the front.
     */
    private String previousTopPackage;
    /**
     * Last foreground package other than this app seen by the poll; when it changes, any shown
     * overlay is removed and unlocked is reset.
     */
    private String topPackage;
    /**
     * Main-thread handler that drives the poll loop; onDestroy clears all of its callbacks.
     */
    private Handler handler;
    /**
     * One set of window parameters reused for every overlay; the lock builders change
     * screenOrientation on it before the window is added.
     */
    private WindowManager.LayoutParams overlayLayoutParams;
    /**
     * True while overlayLayout is attached to the window manager; it stops showLockWindow from
     * adding a second overlay and lets removeLockWindow skip a detached view.
     */
    private boolean overlayShown;
    private BackButtonAwareLayout overlayLayout;
    private BroadcastReceiver screenReceiver;
    private PatternController patternController;
    private PasscodeController passcodeController;
    /**
     * View built by the latest showPasscodeLock or showPatternLock call, which showLockWindow
     * places into the overlay frame.
     */
    private View pendingLockView;
    private View overlayView;
    /**
     * Set true by a correct passcode or pattern, and false whenever the foreground app changes,
     * this app comes to the front, or the screen turns off in relock mode 3; while true the poll
     * shows no lock.
     */
    public static boolean unlocked;
    /**
     * Package the current or last lock window belongs to; showLockWindow loads its icon and the
     * unlock callbacks build per-package keys from it.
     */
    public static String lockedPackage;
    /**
     * Backgrounds picked by the saved background index; an index below 1 never reads this array,
     * because the background then comes from the app icon colour.
     */
    private int[] backgroundImages = {R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5,
            R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10, R.drawable.s11, R.drawable.s12};

    /**
     * Intent extra keys read by onStartCommand and the three dispatch methods.
     */
    public static final String EXTRA_ACTION_COMMAND = "app_lock_action_command";
    public static final String EXTRA_COMMAND_TYPE = "app_lock_action_command_type";

    /**
     * Values of EXTRA_COMMAND_TYPE: battery is 0x65 (101), memory 110 and security 108. Any other
     * value, including the default 0 for a missing extra, goes to the notification-action path.
     */
    public static final int COMMAND_TYPE_BATTERY = 0x65;
    public static final int COMMAND_TYPE_MEMORY = COMMAND_TYPE_BATTERY + 9;
    public static final int COMMAND_TYPE_SECURITY = COMMAND_TYPE_BATTERY + 7;

    /**
     * Values of EXTRA_ACTION_COMMAND; a missing extra counts as show, and hide is accepted but
     * does nothing.
     */
    public static final int SUB_COMMAND_SHOW = 10;
    public static final int SUB_COMMAND_HIDE = 11;
    private static final int MSG_PACKAGE_ADDED = 0x100005;
    private static final int REQUEST_CODE = 156;
    /**
     * Install and uninstall reminders share this id, so a new reminder replaces one that is still
     * shown.
     */
    private static final int NOTIFICATION_ID_REMINDER = 1234;

    private BatteryMonitor batteryMonitor = null;
    private MemoryCpuMonitor memoryMonitor = null;
    private GuideOverlay guideOverlay = null;
    private String pendingPackage = "";
    /**
     * Runs on the thread that created the service, so the new-install prompt is started there
     * rather than inside the broadcast receiver. It opens LockAppNewInstall only when the package
     * is not yet flagged as locked and locking of new apps is enabled.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_PACKAGE_ADDED:
                    final String packageName = msg.getData().getString("PackageName");
                    if (!AppLockSettings.getFlag(getApplicationContext(), packageName)) {
                        if (AppLockSettings.isLockNewAppEnabled(getApplicationContext())) {
                            startActivity(LockAppNewInstall.newIntent(getApplicationContext()).putExtra("install_app", packageName));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posts a one-off reminder that opens target when tapped. On Android O and later the channel
     * is created first, as the system requires before notify; creating an existing channel again
     * has no effect. action must not be null, because equals is called on it; an empty string
     * means the intent gets no action.
     */
    public void showNotification(int id, String title, String content, Class<?> target, Context context, String action) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = NotificationHelper.CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(context, target);
        if (!action.equals("")) {
            intent.setAction(action);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(false);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setOngoing(false);
        // Posted under the caller's id, so a later notify with the same id replaces this one.
        notificationManager.notify(id, builder.build());
    }

    /**
     * Reacts to package installs and removals. An install always posts MSG_PACKAGE_ADDED; each
     * case adds a reminder only when its preference switch is on.
     */
    public BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case Intent.ACTION_PACKAGE_ADDED:
                    // The data URI has the form package:<name>, so the scheme-specific part is the
                    // bare package name, e.g. package:com.example.app gives com.example.app.
                    String pkgName = intent.getData().getEncodedSchemeSpecificPart();
                    android.os.Message msg = messageHandler.obtainMessage(MSG_PACKAGE_ADDED);
                    Bundle data = new Bundle();
                    data.putString("PackageName", pkgName);
                    msg.setData(data);
                    msg.sendToTarget();
                    if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_SECURITY_REMINDER, false)) {
                        String name = "";
                        PackageManager pm = getApplicationContext().getPackageManager();
                        // If the label lookup fails, name stays empty and the reminder is still
                        // built, just without the app name.
                        try {
                            name = (String) pm.getApplicationLabel(pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        String content = getString(R.string.app) + " " + name + " " + getString(R.string.do_you_want_to_use_the_protection_scaner);
                        // Installs whose package name contains the store package get no reminder.
                        if (!pkgName.contains(AppConstants.playStorePackage)) {
                            showNotification(NOTIFICATION_ID_REMINDER, getString(R.string.security_reminder),
                                    content, SecurityActivity.class, getApplicationContext(), "");
                        }
                    }
                    break;
                case Intent.ACTION_PACKAGE_REMOVED:
                    if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_REMOVE_GARBAGE, false)) {
                        String content = getString(R.string.you_just_uninstalled);
                        showNotification(NOTIFICATION_ID_REMINDER, getString(R.string.remove_garbage),
                                content, MainActivity.class, getApplicationContext(), ToolNotificationHelper.CLEAN_ACTION);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Asks the activity manager for its running services and returns true on the first whose class
     * name equals AppLockService's; Integer.MAX_VALUE puts no cap on the list.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AppLockService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The package data scheme is required: package broadcasts carry a package: URI, and a filter
     * without a matching scheme would not receive them.
     */
    private void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);
    }

    public AppLockServicePreLoLiPop() {
    }

    private ViewGroup.LayoutParams createLayoutParams() {
        ViewGroup.LayoutParams lp = new ViewPager.LayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        return lp;
    }

    /**
     * Keypad or pattern view of the current lock, built by the show methods and cleared when the
     * overlay is removed.
     */
    View currentLockView = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the main thread, so the poll runs there and can call the window manager
        // directly.
        handler = new Handler();
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Full-screen translucent overlay window, held in portrait until a pattern style changes
        // it.
        overlayLayoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        overlayLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Screen on and off broadcasts; screen off re-locks the unlocked app in relock mode 3.
        screenReceiver = new ScreenStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
        registerPackageReceiver();
        batteryMonitor = new BatteryMonitor(this);
        memoryMonitor = new MemoryCpuMonitor(this);
        guideOverlay = new GuideOverlay(this);
        // When the separate lock screen is enabled, its service is started alongside this one.
        if (PrefsManager.getInstance().getBoolean(PrefKeys.ENABLE_LOCK_SCREEN, false)) {
            Intent serviceIntent = new Intent(getApplicationContext(), LockScreenService.class);
            getApplicationContext().startService(serviceIntent);
        }

    }

    /**
     * Forwards a show command to the guide overlay; hide does nothing.
     */
    private void dispatchSecurityCommand(final Intent intent, final int flags, final int startId) {
        final int action = intent.getIntExtra(EXTRA_ACTION_COMMAND, SUB_COMMAND_SHOW);
        switch (action) {
            case SUB_COMMAND_SHOW:
                guideOverlay.onStartCommand(intent, flags, startId);
                break;
            case SUB_COMMAND_HIDE:
                break;
        }
    }

    /**
     * On show, the memory monitor is reset before it handles the command, so each show starts from
     * a fresh state.
     */
    private void dispatchMemoryCommand(final Intent intent, final int flags, final int startId) {
        final int action = intent.getIntExtra(EXTRA_ACTION_COMMAND, SUB_COMMAND_SHOW);
        switch (action) {
            case SUB_COMMAND_SHOW:
                memoryMonitor.reset();
                memoryMonitor.onStartCommand(intent, flags, startId);
                break;
            case SUB_COMMAND_HIDE:
                break;
        }
    }

    /**
     * On show, the battery monitor is started and then given the intent; it is stopped only in
     * onDestroy.
     */
    private void dispatchBatteryCommand(final Intent intent, final int flags, final int startId) {
        final int action = intent.getIntExtra(EXTRA_ACTION_COMMAND, SUB_COMMAND_SHOW);
        switch (action) {
            case SUB_COMMAND_SHOW:
                batteryMonitor.start();
                batteryMonitor.onStartCommand(intent, flags, startId);
                break;
            case SUB_COMMAND_HIDE:
                break;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which is ignored here; START_STICKY is still
        // returned so the system restarts the service if it is killed. Polling begins only with a
        // later non-null intent.
        if (intent != null) {
            final int commandType = intent.getIntExtra(EXTRA_COMMAND_TYPE, 0);
            switch (commandType) {
                case COMMAND_TYPE_BATTERY:
                    dispatchBatteryCommand(intent, flags, startId);
                    break;
                case COMMAND_TYPE_MEMORY:
                    dispatchMemoryCommand(intent, flags, startId);
                    break;
                case COMMAND_TYPE_SECURITY:
                    dispatchSecurityCommand(intent, flags, startId);
                    break;
                default:
                    // Every intent without a known command type lands here, including the start
                    // and stop notification actions.
                    handleNotificationAction(intent, flags, startId);
                    // The stop action leaves the foreground notification removed.
                    if (!AppConstants.actionStopNotifi.equals(intent.getAction())) {
                        startForegroundNotification();
                    }
                    break;

            }
        }
        return START_STICKY;
    }

    /**
     * Handles our custom notification actions.
     *
     * @param intent The intent that was sent to this service.
     */
    private void handleNotificationAction(Intent intent, int flags, int startId) {
        // Polling starts before the action is read, so even an intent with no action begins
        // watching foreground apps.
        startTopAppPolling();
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case AppConstants.actionStartNotifi:
                    startForegroundNotification();
                    // The start intent is passed on as it is; if it carries no
                    // EXTRA_ACTION_COMMAND, the battery and memory dispatchers treat it as show.
                    if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_BATTERY_LOW, false) ||
                            PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_BATTERY_DRAIN, false)) {
                        dispatchBatteryCommand(intent, flags, startId);
                    }
                    if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_NEED_LEAN_UP, false) ||
                            PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_SWITCH_HIGH_MEMORY, false)) {
                        dispatchMemoryCommand(intent, flags, startId);
                    }
                    if (PrefsManager.getInstance().getBoolean(PrefKeys.KEY_NOTIFY_TOOL, false)) {
                        ToolNotificationHelper.showNotification(getString(R.string.app_name), getApplicationContext());
                    }
                    break;
                case AppConstants.actionStopNotifi:
                    // Passing true also removes the foreground notification.
                    stopForeground(true);
                    break;
                case ToolNotificationHelper.CLOSE_NOTIFY_ACTION:
                    ToolNotificationHelper.cancelNotification(getApplicationContext());
                    // The refresh message is sent only while the static handler is set; otherwise
                    // closing just cancels the notification.
                    if (SettingsFragment.notifyToolHandler != null) {
                        android.os.Message msg = new android.os.Message();
                        // The message code that notifyToolHandler receives when the tool
                        // notification is closed.
                        msg.what = SettingsFragment.MSG_REFRESH_NOTIFY_TOOL;
                        SettingsFragment.notifyToolHandler.sendMessage(msg);
                    }
                    break;
            }
        }
    }

    // Checks the foreground app every 500 ms and shows the lock window when it has to be locked.
    private void startTopAppPolling() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Null or empty when no foreground app is known, e.g. no foreground event in the
                // last 10 seconds; the whole tick is then skipped and topPackage keeps its value.
                String newTopPackage = getForegroundPackage();
                if (!TextUtils.isEmpty(newTopPackage)) {
                    // With this app in front, any overlay is removed and unlocked cleared, so the
                    // next locked app opened starts locked.
                    if (newTopPackage.equals(getPackageName())) {
                        if (overlayShown) {
                            removeLockWindow();
                        }
                        unlocked = false;
                    } else {
                        // Recorded on every tick, so after a switch previousTopPackage lags
                        // topPackage by one tick: on the switching tick the two differ, on the
                        // next they match.
                        previousTopPackage = topPackage;
                        // A new foreground app drops any overlay shown for the old one and clears
                        // unlocked, so each switch needs a fresh unlock.
                        if (TextUtils.isEmpty(topPackage) || !topPackage.equals(newTopPackage)) {
                            topPackage = newTopPackage;

                            if (overlayShown) {
                                removeLockWindow();
                            }
                            unlocked = false;
                        }
                        // The relock mode decides when a locked app (its package flag set) is
                        // covered; any mode other than 1, 2 or 3 locks nothing.
                        int relockMode = AppLockSettings.getRelockMode(getApplicationContext());
                        switch (relockMode) {
                            // Mode 1 locks only until the first unlock: markFirstAppStarted then
                            // sets startFirstAppKey plus the package name, and while that flag is
                            // set this branch never locks the app.
                            case 1:
                                if (!unlocked) {
                                    String key = AppConstants.startFirstAppKey + newTopPackage;
                                    boolean alreadyStarted = AppLockSettings.getFlag(getApplicationContext(), key);
                                    if (AppLockSettings.getFlag(getApplicationContext(), newTopPackage) && !alreadyStarted) {
                                        lockedPackage = newTopPackage;
                                        // Without the separate lock screen the window always
                                        // shows; with it, only while that lock screen is not
                                        // active, so the two locks do not stack. Modes 2 and 3
                                        // apply the same check.
                                        if (!PrefsManager.getInstance().getBoolean(PrefKeys.ENABLE_LOCK_SCREEN, false)) {
                                            showLockWindow();
                                        } else {
                                            if (!AppLockSettings.isLockScreenActive(getApplicationContext())) {
                                                showLockWindow();
                                            }
                                        }
                                    }
                                }
                                break;
                            case 2:
                                if (!unlocked) {
                                    // Mode 2 locks when the time since the stored unlock exceeds
                                    // the interval, or none is stored. E.g. interval 60000 ms,
                                    // last unlock at 1000 and now 70000: 69000 > 60000, so it
                                    // locks; at 50000 the difference is 49000 and the app opens
                                    // freely.
                                    long interval = AppLockSettings.getRelockInterval(getApplicationContext());
                                    String key = newTopPackage + "time_last";
                                    long lastUnlockTime = AppLockSettings.getLong(getApplicationContext(), key);
                                    long current = System.currentTimeMillis();
                                    if (AppLockSettings.getFlag(getApplicationContext(), newTopPackage) && (current - lastUnlockTime > interval || lastUnlockTime == 0)) {
                                        // True only on the tick the app came to the front, so an
                                        // app that stays open past the interval is not covered
                                        // mid-use.
                                        if (!topPackage.equals(previousTopPackage)) {
                                            lockedPackage = newTopPackage;
                                            if (!PrefsManager.getInstance().getBoolean(PrefKeys.ENABLE_LOCK_SCREEN, false)) {
                                                showLockWindow();
                                            } else {
                                                if (!AppLockSettings.isLockScreenActive(getApplicationContext())) {
                                                    showLockWindow();
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            case 3:
                                // Mode 3 locks whenever unlocked is false, that is after every app
                                // switch and, through the screen receiver, after every screen off.
                                if (!unlocked) {
                                    if (AppLockSettings.getFlag(getApplicationContext(), newTopPackage)) {
                                        lockedPackage = newTopPackage;
                                        if (!PrefsManager.getInstance().getBoolean(PrefKeys.ENABLE_LOCK_SCREEN, false)) {
                                            showLockWindow();
                                        } else {
                                            if (!AppLockSettings.isLockScreenActive(getApplicationContext())) {
                                                showLockWindow();
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The runnable reposts itself, so polling continues until onDestroy clears the
                // handler. Each call to this method posts one more loop.
                handler.postDelayed(this, 500);
            }
        };
        handler.post(runnable);
    }

    private void startForegroundNotification() {
        // Calling again with the same id updates the one notification instead of adding another.
        startForeground(NotificationHelper.NOTIFICATION_ID, NotificationHelper.buildNotification(getApplicationContext()));
    }

    private void showLockWindow() {
        DebugLog.d(TAG, "open window");
        // A call while an overlay is shown does nothing, so the poll can call this on every tick.
        if (windowManager != null && !overlayShown) {
            BackButtonAwareLayout layout = (BackButtonAwareLayout) LayoutInflater.from(this).inflate(R.layout.lock_screen_layout, null);
            ImageView imgApp = layout.findViewById(R.id.ivAppLock);

            FrameLayout frameLayout = layout.findViewById(R.id.frame_layout);
            try {
                PackageManager pm = getPackageManager();
                // lockedPackage must be set before this call; if its icon cannot be found, the
                // exception skips the whole window.
                Drawable icon = pm.getApplicationIcon(lockedPackage);
                // The lock builders only prepare pendingLockView and the orientation on
                // overlayLayoutParams; the window itself is added below.
                switch (AppLockSettings.getLockMode(this)) {
                    case LockItemRegistry.TYPE_PASSCODE:
                        showPasscodeLock(icon);
                        break;
                    case LockItemRegistry.TYPE_PATTERN:
                        showPatternLock(icon);
                        break;
                }
                // The window is added only when a lock mode (passcode or pattern) produced a view;
                // for any other mode nothing is shown and overlayShown stays false.
                if (pendingLockView != null) {
                    overlayShown = true;
                    frameLayout.addView(pendingLockView);
                    overlayLayout = layout;
                    overlayLayout.setBackButtonListener(() -> {
                        goHome();
                    });
                    // The orientation set by the lock builder takes effect here, because
                    // overlayLayoutParams is read at addView time.
                    windowManager.addView(overlayLayout, overlayLayoutParams);
                    Bitmap bitmap = drawableToBitmap(icon);
                    imgApp.setImageBitmap(bitmap);
                    // A saved index of 1 or more picks that entry from backgroundImages; otherwise
                    // the background takes the vibrant colour of the app icon, or a theme drawable
                    // when there is no bitmap.
                    if (AppLockSettings.getBackgroundIndex(this) >= 1) {
                        layout.setBackground(getResources().getDrawable(backgroundImages[AppLockSettings.getBackgroundIndex(this)]));
                    } else {
                        if (bitmap != null) {
                            int color = PaletteHelper.getVibrantColor(bitmap, getApplicationContext());
                            DebugLog.d("xxxxxxxx", "color: " + color);
                            layout.setBackgroundColor(color);
                        } else {
                            layout.setBackgroundResource(ThemeResources.getThemeDrawable());
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap, which the icon view and
     * the palette colour lookup both use.
     */
    private Bitmap drawableToBitmap(Drawable d) {
        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return bitmap;
    }

    /**
     * Back in the overlay sends the user to the home screen and removes the window; unlocked stays
     * false, so the app is locked again when it comes back.
     */
    private void goHome() {
        DebugLog.d("xxxxxxxxxx", "onBackPressed");
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        removeLockWindow();
    }

    /**
     * Inflates the layout for the saved passcode style, binds a controller that holds the stored
     * passcode, and leaves the view in pendingLockView for showLockWindow. Several styles share
     * one layout and differ only in the controller.
     */
    private void showPasscodeLock(Drawable icon) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        int passcodeStyle = AppLockSettings.getPasscodeStyle(this);
        switch (passcodeStyle) {
            case LockItemRegistry.STYLE_CLASSIC:
                currentLockView = layoutInflater.inflate(R.layout.core_passcode_layout_classic, null);
                passcodeController = new ClassicPasscodeController(currentLockView, true, true);
                break;
            case LockItemRegistry.STYLE_MODERN:
                currentLockView = layoutInflater.inflate(R.layout.core_passcode_layout, null);
                passcodeController = new PasscodeKeyPadController(currentLockView, true, true);
                break;
            case LockItemRegistry.STYLE_IPHONE:
                currentLockView = layoutInflater.inflate(R.layout.core_passcode_layout, null);
                passcodeController = new AlphaPasscodeController(currentLockView, true, true);
                break;
            case LockItemRegistry.STYLE_PREVIEW:
                currentLockView = layoutInflater.inflate(R.layout.core_pass_layout, null);
                passcodeController = new KeyPadImageController(currentLockView, true, true);
                break;
            case LockItemRegistry.STYLE_CIRCLE:
                currentLockView = layoutInflater.inflate(R.layout.core_pass_layout, null);
                passcodeController = new KeyPadDrawableController(currentLockView, true);
                break;
            case LockItemRegistry.STYLE_LOVE:
                currentLockView = layoutInflater.inflate(R.layout.core_love_layout, null);
                passcodeController = new LovePasscodeController(currentLockView, true, true);
                break;
        }
        // The app icon is set only when the layout has an icon view and the icon lookup succeeded.
        if (passcodeController.getAppLockView() != null && icon != null) {
            passcodeController.getAppLockView().setImageDrawable(icon);
        }
        passcodeController.setPasscode(AppLockSettings.getPasscode(this));
        passcodeController.setListener(new PasscodeController.PasscodeListener() {
            @Override
            public void onPasscodeMatched(String passcode) {
                markFirstAppStarted();
                updateLastUnlockTime();
                unlocked = true;
                removeLockWindow();
            }

            @Override
            public void onDigitEntered(int digit) {

            }

            @Override
            public void onPasscodeMismatched(String passcode) {
                ToastUtil.vibrate(getApplicationContext());
                ToastUtil.showWarningToast(getApplicationContext(), getString(R.string.incorrect_pass));
            }

            @Override
            public void onPasscodeCompleted(String passcode) {

            }
        });
        // Every passcode style holds the overlay in portrait, replacing the unspecified
        // orientation a modern pattern may have left.
        overlayLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        pendingLockView = currentLockView;
    }

    /**
     * For relock mode 1, stores the flag that keeps lockedPackage from being locked again; this
     * app's own package is never flagged.
     */
    private void markFirstAppStarted() {
        int relockMode = AppLockSettings.getRelockMode(getApplicationContext());
        if (relockMode == 1 && !lockedPackage.equals(getPackageName())) {
            String key = AppConstants.startFirstAppKey + lockedPackage;
            AppLockSettings.setFlag(getApplicationContext(), key, true);
        }
    }

    /**
     * For relock mode 2, stores the current time as the last unlock of lockedPackage, but only if
     * the stored one is older than the interval. E.g. interval 60000 and stored 0: now minus 0
     * exceeds it, so the time is written; an unlock within 60000 ms of that leaves it unchanged.
     */
    private void updateLastUnlockTime() {
        long interval = AppLockSettings.getRelockInterval(getApplicationContext());
        String key = lockedPackage + "time_last";
        long lastUnlockTime = AppLockSettings.getLong(getApplicationContext(), key);
        long current = System.currentTimeMillis();
        int relockMode = AppLockSettings.getRelockMode(getApplicationContext());
        if (relockMode == 2 && !lockedPackage.equals(getPackageName())) {
            if (current - lastUnlockTime > interval) {
                AppLockSettings.putLong(getApplicationContext(), lockedPackage + "time_last", System.currentTimeMillis());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (AppLockSettings.getFlag(getApplicationContext(), topPackage) && !unlocked) {
            int patternStyle = AppLockSettings.getPatternStyle(this);
            switch (AppLockSettings.getLockMode(this)) {
                case LockItemRegistry.TYPE_PATTERN:
                    switch (patternStyle) {
                        case LockItemRegistry.PATTERN_STYLE_MODERN:
                            removeLockWindow();
                            showLockWindow();
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Works like showPasscodeLock for patterns; the classic style forces portrait while the modern
     * style leaves orientation to the device, which onConfigurationChanged depends on.
     */
    private void showPatternLock(Drawable icon) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        int patternStyle = AppLockSettings.getPatternStyle(this);
        DebugLog.d("STTYLEE " + patternStyle);
        switch (patternStyle) {
            case LockItemRegistry.PATTERN_STYLE_CLASSIC:
                currentLockView = layoutInflater.inflate(R.layout.core_pattern_layout_classic, null);
                patternController = new PatternAdController(currentLockView, true, true);
                overlayLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case LockItemRegistry.PATTERN_STYLE_MODERN:
                currentLockView = layoutInflater.inflate(R.layout.core_pattern_layout_modern, null);
                patternController = new PatternPhotoController(currentLockView, true, true);
                overlayLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }
        DebugLog.d("ICONNNNNNNN Pattern " + patternController.getAppLockView() + "  " + icon);
        if (patternController.getAppLockView() != null && icon != null) {
            patternController.getAppLockView().setImageDrawable(icon);
        }
        patternController.setPattern(AppLockSettings.getPattern(this));
        patternController.setListener(new PatternController.PatternCallback() {
            @Override
            public void onCorrectPattern(LockPatternView view) {
                markFirstAppStarted();
                updateLastUnlockTime();
                unlocked = true;
                removeLockWindow();
            }

            @Override
            public void onWrongPattern(LockPatternView view) {
                ToastUtil.vibrate(getApplicationContext());
                ToastUtil.showWarningToast(getApplicationContext(), getString(R.string.incorrect_pass));
            }
        });
        pendingLockView = currentLockView;
    }

    /**
     * Does nothing unless an overlay is attached, so callers need not check first.
     */
    private void removeLockWindow() {
        if (windowManager != null && overlayLayout != null && overlayShown) {
            windowManager.removeView(overlayLayout);
            overlayLayout = null;
            currentLockView = null;
            overlayShown = false;
        }
    }

    /**
     * Before Lollipop the top activity of the first running task gives the package; from Lollipop
     * on, usage events are read instead, which need usage access granted to the app.
     */
    private String getForegroundPackage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            @SuppressWarnings("deprecation") ComponentName taskInfo = activityManager.getRunningTasks(1).get(0).topActivity;
            if (taskInfo != null) {
                return taskInfo.getPackageName();
            }
            return "";
        }
        UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        return getForegroundPackageFromUsageStats(usm);
    }


    /**
     * Replays usage events from the last 10 seconds and keeps the package of the latest
     * move-to-foreground event. E.g. A came forward 8 s ago and B 2 s ago, so B is returned.
     * Returns null when no such event falls in the window or the query throws.
     */
    public String getForegroundPackageFromUsageStats(UsageStatsManager usageStatsManager) {
        String currentApp = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                long time = System.currentTimeMillis();
                UsageEvents usageEvents = usageStatsManager.queryEvents(time - 1000 * 10, time);
                UsageEvents.Event event = new UsageEvents.Event();
                while (usageEvents.hasNextEvent()) {
                    usageEvents.getNextEvent(event);
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        currentApp = event.getPackageName();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return currentApp;
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Ends every polling loop.
        handler.removeCallbacksAndMessages(null);
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }
        if (batteryMonitor != null) {
            batteryMonitor.stop();
        }
        if (passcodeController != null) {
            passcodeController.release();
        }
        if (patternController != null) {
            patternController.reset();
        }
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(102);
    }

    private void registerScreenReceiver() {
        screenReceiver = new ScreenStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    private void unregisterScreenReceiver() {
        try {
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Receives screen on and off broadcasts; screen on only logs.
     */
    private final class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.i(TAG, "Screen ON");

            }
            // In relock mode 3 an unlocked app is covered as the screen goes off, so it is already
            // locked when the screen comes back; unlocked is cleared only when the window is
            // actually requested.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                int relockMode = AppLockSettings.getRelockMode(getApplicationContext());
                if (relockMode == 3) {
                    if (unlocked) {
                        if (AppLockSettings.getFlag(getApplicationContext(), lockedPackage)) {
                            if (!PrefsManager.getInstance().getBoolean(PrefKeys.ENABLE_LOCK_SCREEN, false)) {
                                showLockWindow();
                                unlocked = false;
                            } else {
                                if (!AppLockSettings.isLockScreenActive(getApplicationContext())) {
                                    showLockWindow();
                                    unlocked = false;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
