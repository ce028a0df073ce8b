/*
 * Runs the home screen. On creation it reads stored switches to start or stop the lock-screen
 * service and to send battery and memory commands to the lock service. It also decides which
 * one-off step to show next: lock setup, security scan, overlay or usage-access dialogs,
 * clean-notify dialog or the shortcut offer. A risk count built from stored optimization times and
 * notification-listener state sets the header colour, the shield pulse and the "n/5" text; it is
 * recomputed on resume and when the drawer closes. Taps route through one onClick switch, through
 * permission request codes 17 and 18 answered in onPermissionGranted, or through overlay settings
 * with code 257 answered in onActivityResult.
 */
package com.dallavan.superapplocker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.DialogHelper;
import com.dallavan.core.InterstitialAd;
import com.dallavan.core.NativeAd;
import com.dallavan.core.NativeAdListener;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.applock.activity.AppLockActivity;
import com.dallavan.superapplocker.applock.preview.PickLockFragment;
import com.dallavan.superapplocker.applock.preview.ThemeFragment;
import com.dallavan.superapplocker.dialog.AddShortcutDialog;
import com.dallavan.superapplocker.dialog.AppSelectDialog;
import com.dallavan.superapplocker.dialog.CleanNotifyDialog;
import com.dallavan.superapplocker.dialog.OverlayPermissionDialog;
import com.dallavan.superapplocker.dialog.SecurityScanDialog;
import com.dallavan.superapplocker.dialog.UsageStatsDialog;
import com.dallavan.superapplocker.base.BaseActivity;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.home.SecurityRisksActivity;
import com.dallavan.superapplocker.home.SettingActivity;
import com.dallavan.superapplocker.home.ThemeActivity;
import com.dallavan.superapplocker.model.AppEntry;
import com.dallavan.superapplocker.notifierorganizer.NotifierOrganizerActivity;
import com.dallavan.superapplocker.photovault.PhotoVaultActivity;
import com.dallavan.superapplocker.populartools.CleanMasterActivity;
import com.dallavan.superapplocker.populartools.PopularToolsActivity;
import com.dallavan.superapplocker.security.SecurityActivity;
import com.dallavan.superapplocker.service.AppLockService;
import com.dallavan.superapplocker.service.LockScreenService;
import com.dallavan.superapplocker.service.monitor.ServiceComponent;
import com.dallavan.superapplocker.util.DialogUtil;
import com.dallavan.superapplocker.util.MediaScanner;
import com.dallavan.superapplocker.util.NotificationHelper;
import com.dallavan.superapplocker.util.ToolNotificationHelper;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.util.TimeConstants;
import com.dallavan.superapplocker.util.ToastUtil;
import com.dallavan.superapplocker.util.VaultFileUtils;
import com.dallavan.superapplocker.view.SwitchButton;

import java.util.ArrayList;

/**
 * Registers itself as the listener on PickLockFragment and AppSelectDialog, whose callbacks arrive
 * as onEntriesSelected and onSelectionDone, and as the click handler for every tile and drawer
 * item.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, PickLockFragment.OnLockSelectListener, AppSelectDialog.OnSelectionDoneListener {

    /**
     * Request code for ThemeActivity; a RESULT_OK answer makes onActivityResult recreate this
     * activity so the chosen theme resources are read again.
     */
    private static final int REQUEST_CODE_THEME = 10101;
    /**
     * Mirrors the stored "enable_lock_screen" flag; it is set from preferences in onCreate and
     * toggled by the lock-screen row.
     */
    private SwitchButton lockScreenSwitch;
    private DrawerLayout drawerLayout;
    /**
     * Three rings behind the shield that pulse only while updateSecurityStatus counts three or
     * more risks.
     */
    private ImageView shieldIconOne, shieldIconTwo, shieldIconThree;
    /**
     * Read once in onCreate; showPickLockFragment uses it to turn fingerprint unlock on by default
     * before the user picks a lock.
     */
    private boolean hasFingerprint;
    private NativeAd nativeAd;
    private InterstitialAd interstitialAd;
    /**
     * Set to the newest instance in onCreate; this class never resets it, so it keeps pointing at
     * the last created MainActivity.
     */
    public static Activity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(this);

        hasFingerprint = fingerprintManagerCompat.hasEnrolledFingerprints();
        currentActivity = this;
        // Must run before lockScreenSwitch is used just below, because bindViews is what assigns
        // that field.
        initialize();

        // The tool notification is posted again on every creation while its switch is on.
        if (PrefsManager.getInstance().getBoolean("com.dallavan.KEY_NOTIFY_TOOL", false)) {
            ToolNotificationHelper.showNotification(getString(R.string.app_name), getApplicationContext());
        }
        PrefsManager prefsManager = PrefsManager.getInstance();
        // The service is started or stopped to match the stored flag, so the choice from an
        // earlier session still applies after a restart.
        lockScreenSwitch.setChecked(prefsManager.getBoolean("enable_lock_screen", false));

        if (PrefsManager.getInstance().getBoolean("enable_lock_screen", false)) {
            Intent intent = new Intent(getApplicationContext(), LockScreenService.class);
            getApplicationContext().startService(intent);
        } else {
            stopService(new Intent(getApplicationContext(), LockScreenService.class));
        }
        // When app lock is not ready, ensureLockSetup may put the lock picker on top. The status
        // notification then starts later, from onEntriesSelected, once apps are chosen.
        if (!AppLockSettings.isAppLockReady(getApplicationContext())) {
            ensureLockSetup();
        } else {
            NotificationHelper.startNotification(getApplicationContext());
        }

        if (PrefsManager.getInstance().getBoolean("com.dallavan.KEY_STATES_SWITCH_BATTERY_DRAIN", false) ||
                PrefsManager.getInstance().getBoolean("com.dallavan.KEY_STATES_SWITCH_BATTERY_LOW", false)) {
            // Each command is sent if either of its two switches is on.
            ServiceComponent.sendCommand(getApplicationContext(), AppLockService.commandTypeBattery, AppLockService.actionValueDefault);
        }
        // Memory counterpart of the battery command above; both use the default action value.
        if (PrefsManager.getInstance().getBoolean("com.dallavan.KEY_STATES_SWITCH_HIGH_MEMORY", false) ||
                PrefsManager.getInstance().getBoolean("com.dallavan.KEY_STATES_SWITCH_NEED_LEAN_UP", false)) {
            ServiceComponent.sendCommand(getApplicationContext(), AppLockService.commandTypeMemory, AppLockService.actionValueDefault);
        }

        // The scan dialog only comes after the shortcut step has been done and while the
        // scan-risks dialog flag is still unset.
        if (PrefsManager.getInstance().getBoolean("com.dallavan.KEY_SHOW_DIALOG_ADD_SHORTCUT", false) &&
                !PrefsManager.getInstance().getBoolean("com.dallavan.KEY_SHOW_DIALOG_SCAN_PRIVACY_RISKS", false)) {
            long timeSecurity = PrefsManager.getInstance().getLong("com.dallavan.KEY_TIME_SECURITY", 0);

            // With no stored scan time the default 0 makes the gap the whole epoch, so the dialog
            // shows on first eligible start.
            if (System.currentTimeMillis() - timeSecurity > TimeConstants.sixtyHoursMillis) {
                FragmentManager fm = getSupportFragmentManager();
                SecurityScanDialog securityScanDialog = new SecurityScanDialog();
                securityScanDialog.setCancelable(false);
                securityScanDialog.show(fm, securityScanDialog.getClass().getSimpleName());
            }
        }
        // Runs last, so its permission or clean-notify dialogs can open on top of the scan dialog
        // or the lock picker added above.
        checkOverlayAndUsagePermissions();
    }

    /**
     * bindViews comes first because updateSecurityStatus needs the shield fields and the drawer.
     * handleIntentAction runs after the views exist, since its actions start other screens.
     */
    private void initialize() {
        bindViews();
        bindNavClickListeners();
        updateSecurityStatus();
        updateDotIndicators();
        handleIntentAction();
        initNativeAd();
        initInterstitialAd();
    }

    /**
     * Lets an incoming intent jump straight to a feature. ACTION_CLEAN goes through permission
     * code 18 exactly like the clean tile. An empty or unknown action matches no case, which
     * onActivityResult relies on before recreating.
     */
    private void handleIntentAction() {
        Intent intent = getIntent();

        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "ACTION_SECURITY":
                    launchActivity(SecurityActivity.class);
                    break;
                case "ACTION_CLEAN":
                    requestPermissions(18, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
                    break;
            }
        }
    }

    /**
     * Every id here is handled in the single onClick switch; a view listed here but missing there
     * does nothing on tap.
     */
    private void bindNavClickListeners() {
        findViewById(R.id.btn_nav).setOnClickListener(this);
        findViewById(R.id.btn_ads).setOnClickListener(this);
        findViewById(R.id.btn_app_lock).setOnClickListener(this);
        findViewById(R.id.btn_photo_vault).setOnClickListener(this);
        findViewById(R.id.btn_security).setOnClickListener(this);
        findViewById(R.id.btn_notifier_organizer).setOnClickListener(this);
        findViewById(R.id.btn_clean_master).setOnClickListener(this);
        findViewById(R.id.btn_popular_tools).setOnClickListener(this);
        findViewById(R.id.nav_pro).setOnClickListener(this);
        findViewById(R.id.nav_settings).setOnClickListener(this);
        findViewById(R.id.nav_share).setOnClickListener(this);
        findViewById(R.id.nav_rate).setOnClickListener(this);
        findViewById(R.id.nav_feedback).setOnClickListener(this);
        findViewById(R.id.nav_about).setOnClickListener(this);
        findViewById(R.id.nav_themes).setOnClickListener(this);
        findViewById(R.id.ic_shield_safe).setOnClickListener(this);
        findViewById(R.id.lock_screen_btn).setOnClickListener(this);
    }

    private void bindViews() {
        shieldIconOne = findViewById(R.id.ic_shield_safe2);
        shieldIconTwo = findViewById(R.id.ic_shield_safe3);
        shieldIconThree = findViewById(R.id.ic_shield_safe4);
        drawerLayout = findViewById(R.id.drawer_layout);
        lockScreenSwitch = findViewById(R.id.switch_lock_screen);
        // Opening the drawer paints the status bar in the theme colour. Closing it calls
        // updateSecurityStatus, which restores the risk-based colour (red at three or more risks)
        // and refreshes the counts.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = MainActivity.this.getWindow();
                    window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), ThemeResources.getThemeColor()));
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                updateSecurityStatus();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        // false closes without animation, so the drawer is already shut on first draw.
        drawerLayout.closeDrawer(Gravity.START, false); // closed nav at start of app
    }

    /**
     * Pulses three rings outward from the shield. Each ring gets its own set that grows from 1x to
     * 1.6x about its centre while fading from full to 0.2 alpha over 1600 ms, forever. Starts are
     * staggered at 0, 600 and 900 ms so the rings ripple. It is called on every status refresh
     * with three or more risks, and startAnimation replaces any running animation, so the rings
     * restart each time.
     */
    private void startShieldAnimation() {
        ScaleAnimation scaleAnimation1 = new ScaleAnimation(
                1f, 1.6f, 1f, 1.6f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        );
        scaleAnimation1.setFillAfter(false);
        scaleAnimation1.setRepeatCount(Animation.INFINITE);
        // INFINITE (-1) is not REVERSE, so this acts as restart mode: each cycle jumps back to
        // normal size instead of reversing.
        scaleAnimation1.setRepeatMode(Animation.INFINITE);
        scaleAnimation1.setDuration(1600);

        ScaleAnimation scaleAnimation2 = new ScaleAnimation(
                1f, 1.6f, 1f, 1.6f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        );
        scaleAnimation2.setFillAfter(false);
        scaleAnimation2.setRepeatCount(Animation.INFINITE);
        scaleAnimation2.setRepeatMode(Animation.INFINITE);
        scaleAnimation2.setDuration(1600);

        ScaleAnimation scaleAnimation3 = new ScaleAnimation(
                1f, 1.6f, 1f, 1.6f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        );
        scaleAnimation3.setFillAfter(false);
        scaleAnimation3.setRepeatCount(Animation.INFINITE);
        scaleAnimation3.setRepeatMode(Animation.INFINITE);
        scaleAnimation3.setDuration(1600);

        AlphaAnimation alpha1 = new AlphaAnimation(1, .2f);
        alpha1.setDuration(1600);
        alpha1.setFillAfter(true);
        alpha1.setRepeatCount(Animation.INFINITE);

        AlphaAnimation alpha2 = new AlphaAnimation(1, .2f);
        alpha2.setDuration(1600);
        alpha2.setFillAfter(true);
        alpha2.setRepeatCount(Animation.INFINITE);

        AlphaAnimation alpha3 = new AlphaAnimation(1, .2f);
        alpha3.setDuration(1600);
        alpha3.setFillAfter(true);
        alpha3.setRepeatCount(Animation.INFINITE);

        // true makes the scale and alpha in the set share one interpolator.
        AnimationSet as1 = new AnimationSet(true);
        as1.addAnimation(scaleAnimation1);
        as1.addAnimation(alpha1);
        shieldIconOne.startAnimation(as1);

        final AnimationSet as2 = new AnimationSet(true);
        as2.addAnimation(scaleAnimation2); // scale
        as2.addAnimation(alpha2); // alpha

        final AnimationSet as3 = new AnimationSet(true);
        as3.addAnimation(scaleAnimation3); // scale
        as3.addAnimation(alpha3); // alpha

        // This Handler is tied to the looper of the thread that builds it, here the main thread,
        // so the delayed starts run on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                shieldIconTwo.startAnimation(as2);
            }
        }, 600);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                shieldIconThree.startAnimation(as3);
            }
        }, 900);
    }

    /**
     * Shows at most one permission dialog. On API 23+ without overlay it shows the overlay dialog;
     * on API 23+ with overlay but no usage access it shows the usage dialog. The last branch can
     * only be reached below API 23, so it covers API 21-22 without usage access. Below 21 usage
     * access counts as granted. The follow-up block runs regardless, so on API 23+ with usage
     * access but no overlay, the clean-notify dialog or shortcut can open alongside the overlay
     * dialog.
     */
    private void checkOverlayAndUsagePermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(getApplicationContext())) { // >= 23
            FragmentManager fm = getSupportFragmentManager();
            OverlayPermissionDialog overlayPermissionDialog = new OverlayPermissionDialog();
            overlayPermissionDialog.setCancelable(false);
            overlayPermissionDialog.show(fm, overlayPermissionDialog.getClass().getSimpleName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getApplicationContext())) {
            if (!hasUsageStatsPermission()) {
                FragmentManager fm = getSupportFragmentManager();
                UsageStatsDialog usageStatsDialog = new UsageStatsDialog();
                usageStatsDialog.setCancelable(false);
                usageStatsDialog.show(fm, usageStatsDialog.getClass().getSimpleName());
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !hasUsageStatsPermission()) { // >=21
            FragmentManager fm = getSupportFragmentManager();
            UsageStatsDialog usageStatsDialog = new UsageStatsDialog();
            usageStatsDialog.setCancelable(false);
            usageStatsDialog.show(fm, usageStatsDialog.getClass().getSimpleName());
        }
        // Only once usage access is held and app lock is ready does the flow move on. It shows the
        // clean-notify dialog the first time, and the shortcut offer after that until the offer
        // has been made.
        if (hasUsageStatsPermission()) {
            if (!AppLockSettings.isAppLockReady(getApplicationContext())) {
                return;
            }

            if (!PrefsManager.getInstance().getBoolean("com.dallavan.KEY_SHOW_DIALOG_CLEAN_NOTIFY", false)) {
                FragmentManager fm = getSupportFragmentManager();
                CleanNotifyDialog cleanNotifyDialog = new CleanNotifyDialog();
                cleanNotifyDialog.setCancelable(false);
                cleanNotifyDialog.show(fm, cleanNotifyDialog.getClass().getSimpleName());
            } else if (!PrefsManager.getInstance().getBoolean("com.dallavan.KEY_SHOW_DIALOG_ADD_SHORTCUT", false)) {
                addShortcut();
            }
        }
    }

    /**
     * On API 26+ asks the launcher to pin a shortcut to SplashActivity with the app name as id and
     * labels. Older versions show AddShortcutDialog instead. Both paths set the shortcut flag at
     * once, whether or not the user accepts. That is why the offer happens only once from here and
     * from onBackPressed.
     */
    private void addShortcut() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(getApplicationContext(), getString(R.string.app_name));
            builder.setShortLabel(getString(R.string.app_name));
            builder.setLongLabel(getString(R.string.app_name));
            builder.setIcon(Icon.createWithResource(getApplicationContext(), R.mipmap.ic_launcher));

            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
            builder.setIntent(intent);

            ShortcutInfo shortcutInfo = builder.build();
            ShortcutManager shortcutManager = getApplicationContext().getSystemService(ShortcutManager.class);
            shortcutManager.requestPinShortcut(shortcutInfo, null);
            PrefsManager.getInstance().putBoolean("com.dallavan.KEY_SHOW_DIALOG_ADD_SHORTCUT", true);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            AddShortcutDialog addShortcutDialog = new AddShortcutDialog();
            addShortcutDialog.setCancelable(false);
            addShortcutDialog.show(fm, addShortcutDialog.getClass().getSimpleName());
            PrefsManager.getInstance().putBoolean("com.dallavan.KEY_SHOW_DIALOG_ADD_SHORTCUT", true);
        }
    }

    /**
     * Scans the running services and returns true on the first entry whose component class name
     * equals serviceClass's name, otherwise false.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only an unconfigured lock brings up the picker; app lock that is configured but not ready
     * shows nothing here.
     */
    private void ensureLockSetup() {
        if (!AppLockSettings.isLockConfigured(this)) {
            showPickLockFragment();
        }
    }

    /**
     * The status-bar colour set here for the picker survives because onResume skips its refresh
     * while PickLockFragment is on top.
     */
    private void showPickLockFragment() {
        if (hasFingerprint) {
            AppLockSettings.setFingerprintEnabled(this, true);
        }

        PickLockFragment pickLockFragment = new PickLockFragment();
        pickLockFragment.setListener(this);
        addFragment(pickLockFragment);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.statusbar_color_picklock));
        }
    }

    /**
     * Runs the same permission chain as checkOverlayAndUsagePermissions, but returns after any
     * dialog so AppSelectDialog never opens without overlay and usage access. The chosen list is
     * not kept, so the selection has to arrive again after granting. On success it refreshes the
     * status and marks locked apps as saved before the dialog shows. It then starts the status
     * notification that onCreate skipped while the lock was not ready.
     */
    @Override
    public void onEntriesSelected(ArrayList<AppEntry> apps) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(getApplicationContext())) { // >= 23
            FragmentManager fm = getSupportFragmentManager();
            OverlayPermissionDialog overlayPermissionDialog = new OverlayPermissionDialog();
            overlayPermissionDialog.setCancelable(false);
            overlayPermissionDialog.show(fm, overlayPermissionDialog.getClass().getSimpleName());
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getApplicationContext())) {
            if (!hasUsageStatsPermission()) {
                FragmentManager fm = getSupportFragmentManager();
                UsageStatsDialog usageStatsDialog = new UsageStatsDialog();
                usageStatsDialog.setCancelable(false);
                usageStatsDialog.show(fm, usageStatsDialog.getClass().getSimpleName());
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !hasUsageStatsPermission()) { // >=21
            FragmentManager fm = getSupportFragmentManager();
            UsageStatsDialog usageStatsDialog = new UsageStatsDialog();
            usageStatsDialog.setCancelable(false);
            usageStatsDialog.show(fm, usageStatsDialog.getClass().getSimpleName());
            return;
        }
        updateSecurityStatus();
        FragmentManager fm = getSupportFragmentManager();
        AppSelectDialog appSelectDialog = AppSelectDialog.newInstance(apps);
        appSelectDialog.setOnSelectionDoneListener(this);
        appSelectDialog.setCancelable(false);
        AppLockSettings.setLockedAppsSaved(true, getApplicationContext());
        appSelectDialog.show(fm, appSelectDialog.getClass().getSimpleName());
        NotificationHelper.startNotification(getApplicationContext());
    }

    /**
     * Chains the setup flow: once apps are selected, the clean-notify dialog follows.
     */
    @Override
    public void onSelectionDone() {
        FragmentManager fm = getSupportFragmentManager();
        CleanNotifyDialog cleanNotifyDialog = new CleanNotifyDialog();
        cleanNotifyDialog.setCancelable(false);
        cleanNotifyDialog.show(fm, cleanNotifyDialog.getClass().getSimpleName());
    }

    /**
     * Adds the fragment on top of container_view and names its back-stack entry by class.
     * findFragmentById on that container then returns it, which is what onResume and onBackPressed
     * test.
     */
    public void addFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_view, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    @Override
    protected void onDestroy() {
        // Static caches are cleared and the visible flag is reset before the superclass teardown.
        VaultFileUtils.clearAll();
        MediaScanner.clearCache();
        AppLockSettings.setActivityVisible(false, this);
        super.onDestroy();
    }

    /**
     * Receives the codes passed to requestPermissions once storage access is granted. 17 opens the
     * photo vault. 18 also needs usage access: with it Clean Master opens, and the first time a
     * flag is stored and the tool notification is posted if enabled; without it the settings
     * prompt is shown.
     */
    @Override
    protected void onPermissionGranted(int requestCode) {
        switch (requestCode) {
            case 17:
                launchActivity(PhotoVaultActivity.class);
                break;

            case 18:
                if (hasUsageStatsPermission()) {
                    launchActivity(CleanMasterActivity.class);
                    if (!PrefsManager.getInstance().getBoolean("com.dallavan.KEY_REQ_PRMISSION_CLEAN_MASTER", false)) {
                        PrefsManager.getInstance().putBoolean("com.dallavan.KEY_REQ_PRMISSION_CLEAN_MASTER", true);
                        if (PrefsManager.getInstance().getBoolean("com.dallavan.KEY_NOTIFY_TOOL", false)) {
                            ToolNotificationHelper.showNotification(getString(R.string.app_name), getApplicationContext());
                        }
                    }
                } else {
                    showUsageAccessDialog();
                }
                break;
        }
    }

    /**
     * Below API 21 it returns true. Otherwise it asks AppOpsManager about the usage-stats op for
     * this app's own uid and package. Only MODE_ALLOWED counts, so MODE_DEFAULT or MODE_IGNORED,
     * and a missing package, all give false.
     */
    public boolean hasUsageStatsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                PackageManager packageManager = getPackageManager();
                if (packageManager != null) {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
                    AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                    int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
                    return mode == AppOpsManager.MODE_ALLOWED; // kiểm tra nếu ở mode ALLOW thì có permission
                } else {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Cannot be dismissed by tapping outside. "Permit" opens usage-access settings with
     * startActivity, not for a result, so nothing resumes the clean flow; the user has to tap the
     * tile again after granting.
     */
    private void showUsageAccessDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage(getString(R.string.for_android_5) + getString(R.string.request_permit_usage))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.permit), (dialog, which) -> openUsageAccessSettings(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dismissDialog(dialog, which))
                .show();
    }

    /**
     * Static so it can serve as the cancel button's lambda without touching the activity.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The dialog is dismissed after the settings screen is launched; the user returns to this
     * activity with no dialog left.
     */
    private void openUsageAccessSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Counts up to five risks: stale junk cleaning, stale phone boost, battery saver never
     * optimized, notification organizing not active, and no security scan for 60 hours or more.
     * The organizing risk counts once whether the listener is off or the organizer switch is off.
     * For example, stale junk plus listener off gives 2 risks, showing "2" risks text, "3/5", the
     * themed header and no pulse. A third risk turns the header and status bar red, shows the
     * virus icons and starts the pulse.
     */
    private void updateSecurityStatus() {
        int numberOfRisks = 0;

        if (!PrefsManager.getInstance().isRecentlyOptimized("optimize_junk_files")) numberOfRisks++;
        if (!PrefsManager.getInstance().isRecentlyOptimized("optimize_phone_boost")) numberOfRisks++;
        if (!PrefsManager.getInstance().isOptimized("optimize_battery_saver")) numberOfRisks++;
        if (!isNotificationListenerEnabled()) {
            numberOfRisks++;
        } else {
            if (!PrefsManager.getInstance().getBoolean("com.dallavan.superapplocker_KEY_STATES_NOTIFIER_ORGANIZER", false)) {
                numberOfRisks++;
            }
        }

        long timeSecurity = PrefsManager.getInstance().getLong("com.dallavan.KEY_TIME_SECURITY", 0);
        // Unlike the scan-dialog test in onCreate, this uses >=, so a gap of exactly sixty hours
        // already counts as a risk.
        if (System.currentTimeMillis() - timeSecurity >= TimeConstants.sixtyHoursMillis) {
            numberOfRisks++;
        }
        TextView tvNumberRisk = findViewById(R.id.txt_number_security_risks);
        TextView tvClicking = findViewById(R.id.txt_clicking);
        TextView tvProtect = findViewById(R.id.txt_number_protect);

        String risks;
        String clicking;
        String protect;

        // Five is the number of checks above, so this stays between 0 and 5.
        int numberOfProtect = 5 - numberOfRisks;

        if (numberOfRisks == 0) {
            risks = getString(R.string.optimize_device);
            clicking = getString(R.string.your_device_has_been);
        } else {
            risks = numberOfRisks + " " + getString(R.string.security_risks);
            clicking = getString(R.string.optimize_by_clicking_the_shield_icon);
        }

        protect = numberOfProtect + "/5";
        tvNumberRisk.setText(risks);
        tvProtect.setText(protect);
        tvClicking.setText(clicking);
        View top = findViewById(R.id.view_bg_top);
        ImageView securityIcon = findViewById(R.id.ic_shield_safe);
        // Three or more risks switch to the alarm look; below that the theme drawable and colour
        // are restored and all three rings stop.
        if (numberOfRisks >= 3) {
            top.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.fbutton_color_alizarin));
            securityIcon.setImageResource(R.drawable.ic_security_ani_zed);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.fbutton_color_alizarin));
            }
            findViewById(R.id.virus_3).setVisibility(View.VISIBLE);
            findViewById(R.id.virus_1).setVisibility(View.VISIBLE);
            findViewById(R.id.virus_2).setVisibility(View.VISIBLE);
            startShieldAnimation();
        } else {
            securityIcon.setImageResource(R.drawable.ic_security_ani);
            top.setBackgroundResource(ThemeResources.getThemeDrawable());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), ThemeResources.getThemeColor()));
            }
            findViewById(R.id.virus_3).setVisibility(View.GONE);
            findViewById(R.id.virus_1).setVisibility(View.GONE);
            findViewById(R.id.virus_2).setVisibility(View.GONE);
            shieldIconOne.clearAnimation();
            shieldIconTwo.clearAnimation();
            shieldIconThree.clearAnimation();
        }
    }

    /**
     * While the theme preview or lock picker is on top, the refresh is skipped so it does not
     * repaint the status bar and header under them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_view);
        if (fragment instanceof ThemeFragment) {
            return;
        }
        if (fragment instanceof PickLockFragment) {
            return;
        }
        updateSecurityStatus();
        updateDotIndicators();
    }

    /**
     * Each "new" dot hides once its first-click flag is stored. The tools dot hides only when all
     * three tool flags are set; for example, with just the game-booster flag set it stays visible.
     */
    private void updateDotIndicators() {
        if (PrefsManager.getInstance().getBoolean("com.dallavan.CLICK_FIRST_LOCK_SCREEN_NAVI", false)) {
            findViewById(R.id.ic_dot_ls).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ic_dot_ls).setVisibility(View.VISIBLE);
        }
        if (PrefsManager.getInstance().getBoolean("com.dallavan.CLICK_FIRST_PHOTO_VAULT", false)) {
            findViewById(R.id.ic_dot_photo_vault).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ic_dot_photo_vault).setVisibility(View.VISIBLE);
        }
        if (PrefsManager.getInstance().getBoolean("com.dallavan.CLICK_FIRST_THEME_NAVI", false)) {
            findViewById(R.id.ic_dot_theme).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ic_dot_theme).setVisibility(View.VISIBLE);
        }

        if (PrefsManager.getInstance().getBoolean("com.dallavan.CLICK_FIRST_GAME_BOOSTER_TOOL", false)
                && PrefsManager.getInstance().getBoolean("com.dallavan.CLICK_FIRST_CPU_COOLER_TOOL", false)
                && PrefsManager.getInstance().getBoolean("com.dallavan.CLICK_FIRST_SCAN_FILE_TOOL", false)) {
            findViewById(R.id.ic_dot_tools).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ic_dot_tools).setVisibility(View.VISIBLE);
        }
        startDotBlinking();
    }

    /**
     * One alpha animation instance, fading in from 0.2 over 600 ms after a 1000 ms offset and
     * repeating forever, is shared by the photo-vault and tools dots. The lock-screen and theme
     * dots never blink. Flags are read again here, so a dot already hidden also has its animation
     * cleared.
     */
    private void startDotBlinking() {
        ImageView icPhotoVault = findViewById(R.id.ic_dot_photo_vault);
        ImageView icTools = findViewById(R.id.ic_dot_tools);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1.0f);
        alphaAnimation.setDuration(600);
        alphaAnimation.setStartOffset(1000);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setFillAfter(true);
        if (PrefsManager.getInstance().getBoolean("com.dallavan.CLICK_FIRST_PHOTO_VAULT", false)) {
            icPhotoVault.clearAnimation();
        } else {
            icPhotoVault.startAnimation(alphaAnimation);
        }
        if (PrefsManager.getInstance().getBoolean("com.dallavan.CLICK_FIRST_GAME_BOOSTER_TOOL", false)
                && PrefsManager.getInstance().getBoolean("com.dallavan.CLICK_FIRST_CPU_COOLER_TOOL", false)
                && PrefsManager.getInstance().getBoolean("com.dallavan.CLICK_FIRST_SCAN_FILE_TOOL", false)) {
            icTools.clearAnimation();
        } else {
            icTools.startAnimation(alphaAnimation);
        }
    }

    /**
     * Opens the overlay settings page for this package only when overlay is not yet granted; the
     * answer comes back to onActivityResult as 257.
     */
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 257);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == 257) {
            // 257 matches the request code used in requestOverlayPermission. The settings screen
            // returns no result of its own, so App Lock opens once the permission is held.
            if (Settings.canDrawOverlays(getApplicationContext())) {
                launchActivity(AppLockActivity.class);
            }
        }

        // recreate relaunches with this same Intent object, so clearing its action stops
        // handleIntentAction from replaying ACTION_SECURITY or ACTION_CLEAN on the new instance.
        if (requestCode == REQUEST_CODE_THEME && resultCode == RESULT_OK) {
            getIntent().setAction("");
            recreate();
        }
    }

    /**
     * Loaded once from initialize; showInterstitialAd then shows this instance after several taps.
     */
    private void initInterstitialAd() {
        interstitialAd = InterstitialAd.with(this)
                .setProVersion(false)
                .setAdUnitId(getString(R.string.admob_full_id));
        interstitialAd.load();
    }


    /**
     * Skips quietly if initInterstitialAd never set the field.
     */
    public void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    /**
     * Storage features go through requestPermissions and continue in onPermissionGranted. App lock
     * and settings are gated on overlay permission on API 23+. If that permission is missing, app
     * lock opens later from onActivityResult, while settings needs another tap.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_app_lock:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.canDrawOverlays(getApplicationContext())) { // >= 23
                    requestOverlayPermission();
                } else {
                    launchActivity(AppLockActivity.class);
                }
                break;
            case R.id.btn_clean_master:
                // kiểm tra quyền truy cập bộ nhớ
                requestPermissions(18, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
                break;
            case R.id.btn_nav:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = this.getWindow();
                    window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), ThemeResources.getThemeColor()));
                }
                drawerLayout.openDrawer(Gravity.START);
                break;
            case R.id.btn_notifier_organizer:
                launchActivity(NotifierOrganizerActivity.class);
                break;
            case R.id.btn_photo_vault:
                requestPermissions(17, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
                break;
            case R.id.btn_security:
                launchActivity(SecurityActivity.class);
                break;
            case R.id.btn_popular_tools:
                launchActivity(PopularToolsActivity.class);
                showInterstitialAd();
                break;
            case R.id.nav_settings:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.canDrawOverlays(getApplicationContext())) { // >= 23
                    requestOverlayPermission();
                } else {
                    launchActivity(SettingActivity.class);
                    showInterstitialAd();
                }
                // The drawer closes one second later in either branch, after the new screen or
                // settings page has been launched.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawers();
                    }
                }, 1000);
                break;
            case R.id.nav_feedback:
                DialogHelper.sendFeedback(this, getString(R.string.app_name), "feedback@support.example");
                break;
            case R.id.nav_about:
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String version = pInfo.versionName;
                    DialogUtil.showAlertDialog(this, getString(R.string.app_name), getString(R.string.version) + ": " + version);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                drawerLayout.closeDrawers();
                break;
            case R.id.nav_rate:
                DialogHelper.rateApp(this, getPackageName());
                drawerLayout.closeDrawers();
                break;
            case R.id.nav_share:
                DialogHelper.shareApp(this, getString(R.string.app_name));
                break;
            case R.id.nav_themes:
                startActivityForResult(new Intent(this, ThemeActivity.class), REQUEST_CODE_THEME);
                // Stored at once so the theme dot is gone on the next refresh in onResume or after
                // recreate.
                PrefsManager.getInstance().putBoolean("com.dallavan.CLICK_FIRST_THEME_NAVI", true);
                showInterstitialAd();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawers();
                    }
                }, 1000);
                break;

            case R.id.nav_pro:
                ToastUtil.showDangerToast(this, "Click pro");

                break;

            // Flips the switch and persists it, then reads the stored flag back to start or stop
            // the service. The ad shows only when turning it on. The dot hides right away instead
            // of waiting for onResume.
            case R.id.lock_screen_btn:
                lockScreenSwitch.setChecked(!lockScreenSwitch.isChecked());
                PrefsManager.getInstance().putBoolean("enable_lock_screen", lockScreenSwitch.isChecked());
                PrefsManager.getInstance().putBoolean("com.dallavan.CLICK_FIRST_LOCK_SCREEN_NAVI", true);
                if (PrefsManager.getInstance().getBoolean("enable_lock_screen", false)) {
                    Intent intent = new Intent(getApplicationContext(), LockScreenService.class);
                    getApplicationContext().startService(intent);
                    showInterstitialAd();
                } else {
                    stopService(new Intent(getApplicationContext(), LockScreenService.class));
                }
                findViewById(R.id.ic_dot_ls).setVisibility(View.GONE);
                break;
            case R.id.btn_ads:
                DialogHelper.showAdsDialog(getSupportFragmentManager());
                showInterstitialAd();
                break;
            case R.id.ic_shield_safe:
                // The risk details screen opens directly; the counts refresh in onResume when the
                // user comes back.
                startActivity(new Intent(this, SecurityRisksActivity.class));
                break;
        }
    }

    /**
     * Passes a DrawerLayout lock mode straight through, letting code outside this activity block
     * or allow the drawer.
     */
    public void setDrawerLockMode(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    private void launchActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    /**
     * Built once with a listener whose onExit finishes this activity; that is how a back press
     * from the home screen ends it, since onBackPressed never calls the superclass.
     */
    private void initNativeAd() {
        nativeAd = new NativeAd.Builder(this, getString(R.string.admob_native_id), new NativeAdListener() {
            @Override
            public void onExit() {
                finish();
            }
        }).setProVersion(false).build();
    }

    /**
     * Assumes initNativeAd has run, which initialize guarantees during onCreate.
     */
    private void showNativeAd() {
        nativeAd.show();
    }

    /**
     * A fragment in container_view takes the back press itself, and the lock picker closes the
     * activity. Otherwise the first back press with the shortcut flag unset offers the shortcut,
     * which sets the flag. The next one shows the native ad, whose exit callback finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_view);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onBackPressed();
        } else if (fragment instanceof PickLockFragment) {
            finish();
        } else if (!PrefsManager.getInstance().getBoolean("com.dallavan.KEY_SHOW_DIALOG_ADD_SHORTCUT", false)) {
            addShortcut();
        } else {

            showNativeAd();
        }
    }
}
