/*
 * Lets the user change app-lock and notification options through rows of toggle switches; each
 * click flips its switch and stores the new value. Stored values come back in two places.
 * initViews restores the notification tool, garbage, organizer and sound-notify switches once.
 * onResume reloads the fingerprint, sound, vibrate, lock-new-app, charger and organizer switches
 * each time the screen returns. A static Handler lets other components ask the fragment to re-read
 * the notification tool setting. Some rows open other fragments, and most clicks may show an
 * interstitial ad, some every time and some on about half the clicks.
 */
package com.dallavan.superapplocker.home;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.core.InterstitialAd;
import com.dallavan.superapplocker.applock.AppLockHelper;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.applock.preview.SetPasswordFragment;
import com.dallavan.superapplocker.applock.preview.ThemeFragment;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.fingerprint.FingerprintChecker;
import com.dallavan.superapplocker.notifierorganizer.NotifierOrganizerActivity;
import com.dallavan.superapplocker.service.AppLockService;
import com.dallavan.superapplocker.service.monitor.ServiceComponent;
import com.dallavan.superapplocker.util.LockItemRegistry;
import com.dallavan.superapplocker.util.ToolNotificationHelper;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.ToastUtil;
import com.dallavan.superapplocker.view.SwitchButton;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * This is the only message code the handler acts on; any other what value goes straight to
     * Handler.handleMessage.
     */
    public static final int MSG_REFRESH_NOTIFY_TOOL = 11123;
    /**
     * Static so other components can post MSG_REFRESH_NOTIFY_TOOL and re-sync the notification
     * tool switch; it holds the most recently set up fragment, and posting to it before initViews
     * runs or after onDestroy hits null.
     */
    public static Handler notifyToolHandler;
    /**
     * This instance's own handler, kept so onDestroy can tell whether the static field still
     * points at it.
     */
    private Handler ownNotifyToolHandler;
    /**
     * These five are looked up in setupClickListeners, not findSwitches. onResume sets all of
     * them, so that method must have run first.
     */
    private SwitchButton fingerprintSwitch, soundSwitch, vibrateSwitch, lockNewAppSwitch, chargerSwitch;
    /**
     * Found in findSwitches and restored from preferences once, in initViews.
     */
    private SwitchButton notificationToolSwitch, removeGarbageSwitch, notifierSwitch, soundNotifySwitch;
    private LinearLayout fingerprintLayout;
    private View fingerprintDivider;
    /**
     * Settings.Secure key whose value lists the enabled notification listener components.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    private Toolbar toolbar;
    /**
     * Created and loaded in setupAds; it is null before then, which showInterstitialAd checks.
     */
    private InterstitialAd interstitialAd;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void initViews(View v) {
        // The switch fields must be found before stored values are applied to them.
        // setupClickListeners also reads the fingerprint setting and hides the fingerprint row
        // when the device lacks support. When nothing is stored, sound notify defaults to on and
        // the other three restored here default to off.
        findSwitches(v);
        setupClickListeners(v);
        setupAds(v);

        boolean isSwitchNotify = PrefsManager.getInstance().getBoolean("com.dallavan.KEY_NOTIFY_TOOL", false);
        notificationToolSwitch.setChecked(isSwitchNotify);

        removeGarbageSwitch.setChecked(PrefsManager.getInstance().getBoolean(
                "com.dallavan.KEY_STATES_SWITCH_REMOVE_GARBAGE", false));

        notifierSwitch.setChecked(PrefsManager.getInstance().getBoolean(
                "com.dallavan.superapplocker_KEY_STATES_NOTIFIER_ORGANIZER", false));

        soundNotifySwitch.setChecked(PrefsManager.getInstance().getBoolean(
                "com.dallavan.KEY_STATES_SWITCH_SOUND_NOTIFY", true));

        // Created on the thread that calls initViews, which is the main thread, so handleMessage
        // may touch the switch directly.
        notifyToolHandler = ownNotifyToolHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == MSG_REFRESH_NOTIFY_TOOL) {
                    // Re-reads the stored value instead of taking one from the message, so a
                    // sender only needs to update the preference and post the code.
                    boolean notifyToolOn = PrefsManager.getInstance().getBoolean("com.dallavan.KEY_NOTIFY_TOOL", false);
                    notificationToolSwitch.setChecked(notifyToolOn);
                }
                super.handleMessage(msg);
            }
        };
    }

    private void findSwitches(View v) {
        notificationToolSwitch = v.findViewById(R.id.switch_notification_tool_btn);
        removeGarbageSwitch = v.findViewById(R.id.switch_remove_garbage);
        notifierSwitch = v.findViewById(R.id.switch_notification);
        soundNotifySwitch = v.findViewById(R.id.switch_notification_sound);
    }

    private void setupClickListeners(View v) {
        // Registers this fragment as click listener for every row. When fingerprints are
        // supported, the fingerprint row's listener is then replaced by onFingerprintClicked, and
        // onClick has no case for that row.
        v.findViewById(R.id.setPass_btn).setOnClickListener(this);
        v.findViewById(R.id.lock_finger_btn).setOnClickListener(this);
        v.findViewById(R.id.theme_btn).setOnClickListener(this);
        v.findViewById(R.id.lock_newApp_btn).setOnClickListener(this);
        v.findViewById(R.id.vibrate_btn).setOnClickListener(this);
        v.findViewById(R.id.sound_btn).setOnClickListener(this);
        v.findViewById(R.id.notification_tool_btn).setOnClickListener(this);
        v.findViewById(R.id.notification_origanizer_btn).setOnClickListener(this);
        v.findViewById(R.id.remove_garbage_btn).setOnClickListener(this);
        v.findViewById(R.id.notifi_setting_btn).setOnClickListener(this);
        v.findViewById(R.id.charge_btn).setOnClickListener(this);
        v.findViewById(R.id.enable_charger_protec_btn).setOnClickListener(this);
        v.findViewById(R.id.notification_sound).setOnClickListener(this);

        fingerprintDivider = v.findViewById(R.id.line1);
        // Same view as lock_finger_btn above, so the listener set inside the if below replaces
        // this fragment's one.
        fingerprintLayout = v.findViewById(R.id.lock_finger_btn);
        fingerprintSwitch = v.findViewById(R.id.switch_enable_finger_btn);
        // Initial state only; onResume overwrites it and forces it off when no finger is enrolled.
        fingerprintSwitch.setChecked(AppLockSettings.isFingerprintEnabled(context));
        if (FingerprintChecker.isFingerprintSupported(context)) {
            fingerprintLayout.setVisibility(View.VISIBLE);
            fingerprintDivider.setVisibility(View.VISIBLE);
            fingerprintLayout.setOnClickListener(this::onFingerprintClicked);
        } else {
            fingerprintDivider.setVisibility(View.GONE);
            fingerprintLayout.setVisibility(View.GONE);
        }
        soundSwitch = v.findViewById(R.id.switch_sound_btn);
        vibrateSwitch = v.findViewById(R.id.switch_vibrate_btn);
        lockNewAppSwitch = v.findViewById(R.id.switch_lock_new_app_btn);

        chargerSwitch = v.findViewById(R.id.switch_charger_btn);
        toolbar = v.findViewById(R.id.toolbar);
        setupToolbar(toolbar);
    }

    private void onFingerprintClicked(View view) {
        // Toggles and stores the setting only when a fingerprint is enrolled; otherwise it leaves
        // the switch unchanged, opens a system settings screen and warns. The modern path checks
        // enrollment through FingerprintChecker and opens the general settings screen. The older
        // path uses FingerprintManagerCompat and opens the security settings screen.
        if (AppLockHelper.isModernFingerprintSupported()) {
            if (FingerprintChecker.isFingerprintEnrolled(context)) {
                fingerprintSwitch.setChecked(!fingerprintSwitch.isChecked());
                AppLockSettings.setFingerprintEnabled(context, fingerprintSwitch.isChecked());
            } else {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
                ToastUtil.showWarningToastResource(context, R.string.no_finger_resigt);
            }
        } else {
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
            if (fingerprintManager.hasEnrolledFingerprints()) {
                fingerprintSwitch.setChecked(!fingerprintSwitch.isChecked());
                AppLockSettings.setFingerprintEnabled(context, fingerprintSwitch.isChecked());
            } else {
                startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                ToastUtil.showWarningToastResource(context, R.string.no_finger_resigt);
            }
        }

    }

    private void setupAds(View v) {
        // The banner is built into container_ads right away. The interstitial has auto-loading
        // turned off and gets a single explicit load here.
        BannerAdBuilder builder = new BannerAdBuilder(getContext(),
                (FrameLayout) v.findViewById(R.id.container_ads))
                .setAdSize(com.google.android.gms.ads.AdSize.BANNER)
                .setAdUnitId(getString(R.string.admob_banner_id));
        builder.build();

        interstitialAd = InterstitialAd.create(requireContext())
                .setAutoLoad(false)
                .setAdUnitId(getString(R.string.admob_full_id));

        interstitialAd.load();

    }

    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    @Override
    protected void setupToolbar(Toolbar toolbarView) {
        super.setupToolbar(toolbarView);
    }

    @Override
    public void onBackPressed() {
        // Back closes the whole activity instead of popping this fragment.
        requireActivity().finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting;
    }

    @Override
    public void onClick(View v) {
        // Every toggle case flips its switch first and then reads isChecked, so the value stored
        // or acted on is the new state. Cases with the time check show the interstitial only when
        // the current time in milliseconds is even: a click at ...1000 shows it, and one at
        // ...1001 does not.
        switch (v.getId()) {
            case R.id.enable_charger_protec_btn:
                // Turning protection on stores true and sends the battery command to
                // AppLockService. Turning it off only stores false and sends no command.
                chargerSwitch.setChecked(!chargerSwitch.isChecked());
                if (chargerSwitch.isChecked()) {
                    PrefsManager.getInstance().putBoolean("protection_charging", true);
                    ServiceComponent.sendCommand(context, AppLockService.commandTypeBattery, AppLockService.actionValueDefault);
                } else {
                    PrefsManager.getInstance().putBoolean("protection_charging", false);

                }
                // Show the interstitial on roughly every other toggle
                if (System.currentTimeMillis() % 2 == 0) {

                    showInterstitialAd();
                }
                break;
            case R.id.lock_newApp_btn:
                lockNewAppSwitch.setChecked(!lockNewAppSwitch.isChecked());
                AppLockSettings.setLockNewAppEnabled(lockNewAppSwitch.isChecked(), context);
                if (System.currentTimeMillis() % 2 == 0) {

                    showInterstitialAd();
                }
                break;
            case R.id.notifi_setting_btn:
                // Navigation rows put another fragment into container_view and always try to show
                // the interstitial, unlike the toggles.
                showFragment(R.id.container_view, new NotificationSettingFragment());
                showInterstitialAd();
                break;
            case R.id.notification_origanizer_btn:
                notifierSwitch.setChecked(!notifierSwitch.isChecked());
                // Turning the organizer off also cancels notification id 102, whether or not
                // listener access is granted.
                if (!notifierSwitch.isChecked()) {
                    ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(102);
                }
                // Without listener access, turning on does not write the preference: it opens the
                // organizer activity, and onResume then reloads the stored value, which can flip
                // the switch back. Turning off always stores false.
                if (!isNotificationListenerEnabled()) {
                    if (notifierSwitch.isChecked()) {
                        startActivity(new Intent(getContext(), NotifierOrganizerActivity.class));
                    } else {
                        PrefsManager.getInstance().putBoolean
                                ("com.dallavan.superapplocker_KEY_STATES_NOTIFIER_ORGANIZER", false);
                    }
                } else {
                    PrefsManager.getInstance().putBoolean
                            ("com.dallavan.superapplocker_KEY_STATES_NOTIFIER_ORGANIZER", notifierSwitch.isChecked());
                }
                if (System.currentTimeMillis() % 2 == 0) {

                    showInterstitialAd();
                }
                break;
            case R.id.notification_sound:
                // Toggles and stores the notification sound setting, with no ad.
                soundNotifySwitch.setChecked(!soundNotifySwitch.isChecked());
                PrefsManager.getInstance().putBoolean("com.dallavan.KEY_STATES_SWITCH_SOUND_NOTIFY",
                        soundNotifySwitch.isChecked());
                break;
            case R.id.notification_tool_btn:
                notificationToolSwitch.setChecked(!notificationToolSwitch.isChecked());
                // Shows or cancels the tool notification. This case writes no KEY_NOTIFY_TOOL
                // value itself, yet that key is what initViews and the handler read back.
                if (notificationToolSwitch.isChecked()) {
                    ToolNotificationHelper.showNotification(getString(R.string.app_name), getContext());
                } else {
                    ToolNotificationHelper.cancelNotification(getContext());
                }
                if (System.currentTimeMillis() % 2 == 0) {

                    showInterstitialAd();
                }
                break;
            case R.id.remove_garbage_btn:
                removeGarbageSwitch.setChecked(!removeGarbageSwitch.isChecked());
                PrefsManager.getInstance().putBoolean
                        ("com.dallavan.KEY_STATES_SWITCH_REMOVE_GARBAGE", removeGarbageSwitch.isChecked());
                if (System.currentTimeMillis() % 2 == 0) {

                    showInterstitialAd();
                }
                break;
            case R.id.setPass_btn:
                // Opens the password screen and calls LockItemRegistry.initItems, with no ad.
                showFragment(R.id.container_view, new SetPasswordFragment());
                LockItemRegistry.initItems();
                break;
            case R.id.sound_btn:
                soundSwitch.setChecked(!soundSwitch.isChecked());
                // Both branches pass the new switch state, the same as calling
                // setSoundEnabled(soundSwitch.isChecked(), ...).
                if (soundSwitch.isChecked())
                    AppLockSettings.setSoundEnabled(true, getContext());
                else
                    AppLockSettings.setSoundEnabled(false, getContext());


                if (System.currentTimeMillis() % 2 == 0) {

                    showInterstitialAd();
                }
                break;
            case R.id.theme_btn:
                showFragment(R.id.container_view, ThemeFragment.newInstance());
                showInterstitialAd();
                break;
            case R.id.vibrate_btn:
                vibrateSwitch.setChecked(!vibrateSwitch.isChecked());
                AppLockSettings.setVibrateEnabled(vibrateSwitch.isChecked(), getContext());
                if (System.currentTimeMillis() % 2 == 0) {

                    showInterstitialAd();

                }
                break;
        }
    }

    // Checks whether this app is among the enabled notification listeners
    private boolean isNotificationListenerEnabled() {
        String pkgName = getActivity().getPackageName();
        // The matching is by package name only, so any listener service of this package counts. An
        // empty or missing setting gives false.
        final String flat = Settings.Secure.getString(getActivity().getContentResolver(),
                ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            // The value is colon-separated flattened component names, e.g.
            // "a.b/.ListenerA:c.d/.ListenerB" splits into two entries; entries that fail to parse
            // become null and are skipped.
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced it (the activity's recreation).
        if (notifyToolHandler == ownNotifyToolHandler) {
            notifyToolHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {

        // Reloads these switches each time the screen returns, so changes made elsewhere show up,
        // such as enrolling a finger in system settings. With no enrolled fingerprint the switch
        // shows off, but the stored setting is left as it is.
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        if (fingerprintManager.hasEnrolledFingerprints())
            fingerprintSwitch.setChecked(AppLockSettings.isFingerprintEnabled(context));
        else
            fingerprintSwitch.setChecked(false);
        soundSwitch.setChecked(AppLockSettings.isSoundEnabled(context));
        vibrateSwitch.setChecked(AppLockSettings.isVibrateEnabled(context));
        lockNewAppSwitch.setChecked(AppLockSettings.isLockNewAppEnabled(context));
        chargerSwitch.setChecked(PrefsManager.getInstance()
                .getBoolean("protection_charging", false));
        notifierSwitch.setChecked(PrefsManager.getInstance()
                .getBoolean("com.dallavan.superapplocker_KEY_STATES_NOTIFIER_ORGANIZER", false));

        super.onResume();
    }


}
