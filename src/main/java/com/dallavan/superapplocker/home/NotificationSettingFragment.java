/*
 * A settings screen of notification toggles stored in PrefsManager. initViews, given the inflated
 * layout, finds the views, binds row clicks, loads a banner and restores each switch from its key.
 * Each row click flips its switch, saves the new state and, when it is turned on, sends a
 * ServiceComponent command or schedules an alarm. A seek bar picks the low-battery threshold from
 * 5% to 50%, kept as progress plus 5.
 */
package com.dallavan.superapplocker.home;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.superapplocker.alarm.AlarmScheduler;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.service.AppLockService;
import com.dallavan.superapplocker.service.monitor.ServiceComponent;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.view.SwitchButton;
import com.google.android.gms.ads.AdSize;

public class NotificationSettingFragment extends BaseFragment implements
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Only the row buttons get click listeners; each switch is flipped in code by onClick.
     */
    private SwitchButton batteryDrainSwitch, batteryLowSwitch, needCleanUpSwitch, highMemorySwitch,excessCpuSwitch,securityReminderSwitch;
    private SeekBar progressSeekBar;
    private TextView progressText;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(View view) {
        // findViews must run first because bindClickListeners uses progressSeekBar, and the
        // restore code below uses every switch.
        findViews(view);
        bindClickListeners(view);
        setupAds(view);
        setupToolbar(toolbar);
        batteryDrainSwitch.setChecked(PrefsManager.getInstance().getBoolean("com.dallavan.KEY_STATES_SWITCH_BATTERY_DRAIN", false));
        batteryLowSwitch.setChecked(PrefsManager.getInstance().getBoolean("com.dallavan.KEY_STATES_SWITCH_BATTERY_LOW", false));
        // Max 45 with the +5 offset gives thresholds from 5% to 50%. The stored default of 30
        // becomes progress 25.
        progressSeekBar.setMax(45);
        progressSeekBar.setProgress((int) PrefsManager.getInstance().getLong("com.dallavan.KEY_BATTERY_SEEKBAR", 30L) - 5);
        // The threshold can be changed only while low-battery alerts are off; turning them on
        // saves the current value and locks the bar.
        progressSeekBar.setEnabled(!batteryLowSwitch.isChecked());
        needCleanUpSwitch.setChecked(PrefsManager.getInstance().getBoolean("com.dallavan.KEY_STATES_SWITCH_NEED_LEAN_UP", false));
        highMemorySwitch.setChecked(PrefsManager.getInstance().getBoolean("com.dallavan.KEY_STATES_SWITCH_HIGH_MEMORY", false));
        excessCpuSwitch.setChecked(PrefsManager.getInstance().getBoolean("com.dallavan.KEY_STATES_SWITCH_EXCESS_CPU", false));
        securityReminderSwitch.setChecked(PrefsManager.getInstance().getBoolean("com.dallavan.KEY_STATES_SWITCH_SECURITY_REMINDER", false));
    }

    private void bindClickListeners(View view) {
        view.findViewById(R.id.btn_high_memory).setOnClickListener(this);
        view.findViewById(R.id.btn_need_clean_up).setOnClickListener(this);
        view.findViewById(R.id.btn_excess_cpu).setOnClickListener(this);
        view.findViewById(R.id.btn_battery_drain).setOnClickListener(this);
        view.findViewById(R.id.btn_security_reminder).setOnClickListener(this);
        view.findViewById(R.id.btn_battery_low).setOnClickListener(this);
        // The seek bar listener only updates the percentage label; the value is saved only in
        // onClick, when low-battery alerts are enabled.
        progressSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notification_setting;
    }

    private void findViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        progressSeekBar = view.findViewById(R.id.seekbar);
        batteryDrainSwitch = view.findViewById(R.id.switch_battery_drain);
        batteryLowSwitch = view.findViewById(R.id.switch_battery_low);
        needCleanUpSwitch = view.findViewById(R.id.switch_need_clean_up);
        highMemorySwitch = view.findViewById(R.id.switch_high_memory);
        progressText = view.findViewById(R.id.txt_progressbar);
        excessCpuSwitch = view.findViewById(R.id.switch_excess_cpu);
        securityReminderSwitch = view.findViewById(R.id.switch_security_reminder);
    }

    private void setupAds(View view) {
        new BannerAdBuilder(getContext(), (FrameLayout) view.findViewById(R.id.container_ads))
                .setAdSize(AdSize.BANNER)
                .setAdUnitId(getString(R.string.admob_banner_id))
                .build();
    }

    @Override
    public void onBackPressed() {
        requireActivity().onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Every case flips its switch first and then reads it back, so the saved flag and the
        // follow-up action both use the new state.
        switch (v.getId()) {
            case R.id.btn_battery_drain:
                batteryDrainSwitch.setChecked(!batteryDrainSwitch.isChecked());
                PrefsManager.getInstance().putBoolean("com.dallavan.KEY_STATES_SWITCH_BATTERY_DRAIN", batteryDrainSwitch.isChecked());
                if (batteryDrainSwitch.isChecked()) {
                    // Enabling sends the battery command; disabling only saves the flag and sends
                    // nothing.
                    ServiceComponent.sendCommand(appContext, AppLockService.commandTypeBattery, AppLockService.actionValueDefault);
                }
                break;
            case R.id.btn_battery_low:
                batteryLowSwitch.setChecked(!batteryLowSwitch.isChecked());
                PrefsManager.getInstance().putBoolean("com.dallavan.KEY_STATES_SWITCH_BATTERY_LOW", batteryLowSwitch.isChecked());
                if (batteryLowSwitch.isChecked()) {
                    // The threshold is saved as progress + 5, so progress 25 stores 30, matching
                    // the -5 applied when it is restored. The show-notify flag is reset to false
                    // at the same time.
                    PrefsManager.getInstance().putLong("com.dallavan.KEY_BATTERY_SEEKBAR", progressSeekBar.getProgress() + 5);
                    PrefsManager.getInstance().putBoolean("com.dallavan.KEY_BATTERY_LOW_SHOW_NOTIFY", false);
                    ServiceComponent.sendCommand(appContext, AppLockService.commandTypeBattery, AppLockService.actionValueDefault);
                }
                // This runs in both directions, so the bar unlocks again when alerts are turned
                // off.
                progressSeekBar.setEnabled(!batteryLowSwitch.isChecked());
                break;
            case R.id.btn_excess_cpu:
                excessCpuSwitch.setChecked(!excessCpuSwitch.isChecked());
                PrefsManager.getInstance().putBoolean("com.dallavan.KEY_STATES_SWITCH_EXCESS_CPU", excessCpuSwitch.isChecked());
                // This row uses AlarmScheduler instead of a service command, and cancels the alarm
                // when it is switched off.
                if (excessCpuSwitch.isChecked())
                    AlarmScheduler.schedule(getContext());
                else
                    AlarmScheduler.cancel(getContext());
                break;
            case R.id.btn_high_memory:
                highMemorySwitch.setChecked(!highMemorySwitch.isChecked());
                PrefsManager.getInstance().putBoolean("com.dallavan.KEY_STATES_SWITCH_HIGH_MEMORY", highMemorySwitch.isChecked());
                // High memory and need clean up both send the memory command, and only when
                // enabled.
                if (highMemorySwitch.isChecked())
                    ServiceComponent.sendCommand(appContext, AppLockService.commandTypeMemory, AppLockService.actionValueDefault);
                break;
            case R.id.btn_need_clean_up:
                needCleanUpSwitch.setChecked(!needCleanUpSwitch.isChecked());
                PrefsManager.getInstance().putBoolean("com.dallavan.KEY_STATES_SWITCH_NEED_LEAN_UP", needCleanUpSwitch.isChecked());
                if (needCleanUpSwitch.isChecked())
                    ServiceComponent.sendCommand(appContext, AppLockService.commandTypeMemory, AppLockService.actionValueDefault);
                break;
            case R.id.btn_security_reminder:
                securityReminderSwitch.setChecked(!securityReminderSwitch.isChecked());
                // The security reminder only stores its flag; nothing is scheduled or sent from
                // here.
                PrefsManager.getInstance().putBoolean("com.dallavan.KEY_STATES_SWITCH_SECURITY_REMINDER", securityReminderSwitch.isChecked());
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Shows progress + 5 as a percentage: 0 gives 5% and 45 gives 50%. fromUser is ignored, so
        // the restore done in initViews also updates the label.
        progressText.setText((progress + 5) + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
