/*
 * Shows a list of device-care tools under a header that counts how many need attention. onCreate
 * binds views, fills a fixed six-row list and computes the count. After 400 ms it animates the
 * layout into a second constraint set and only then attaches the RecyclerView adapter. Tapping a
 * row opens an activity, adds a tool fragment over container_view, or requests storage permission.
 * The tool fragments get this activity through setCallback, and onReload, onDataChanged and
 * onResume all recount issues and refresh the rows.
 */
package com.dallavan.superapplocker.home;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.TransitionManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.MyApplication;
import com.dallavan.superapplocker.adapter.PrivacyCleanAdapter;
import com.dallavan.superapplocker.base.BaseActivity;
import com.dallavan.superapplocker.listener.DataChangeListener;
import com.dallavan.superapplocker.listener.ReloadListener;
import com.dallavan.superapplocker.model.LockRecord;
import com.dallavan.superapplocker.notifierorganizer.NotifierOrganizerActivity;
import com.dallavan.superapplocker.populartools.BatterySaverFragment;
import com.dallavan.superapplocker.populartools.CleanMasterActivity;
import com.dallavan.superapplocker.populartools.PhoneBoostFragment;
import com.dallavan.superapplocker.security.SecurityActivity;
import com.dallavan.superapplocker.util.ToolNotificationHelper;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.util.TimeConstants;

import java.util.ArrayList;
import java.util.List;

public class SecurityRisksActivity extends BaseActivity implements PrivacyCleanAdapter.OnItemClickListener, ReloadListener, DataChangeListener {

    private ConstraintLayout rootLayout;
    /**
     * Row order matters: onItemClick maps positions 0 to 5 to actions by index, so inserting or
     * removing a row shifts every action.
     */
    private List<LockRecord> list = new ArrayList<>();
    private PrivacyCleanAdapter adapter;
    private TextView tvHeader;
    private TextView tvIssues;
    private RecyclerView recyclerView;
    private View topBackground;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_risksing);
        initialize();

    }

    private void setupPlaceholder() {
    }

    private void initialize() {
        bindViews();
        setupPlaceholder();
        populateRisks();
        updateIssueCount();
        // The adapter is created only inside this delayed runnable, so for the first 400 ms
        // adapter is null; onResume, onReload and onDataChanged check for that before refreshing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateLayoutChange();
            }
        }, 400);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.constraint_layout);
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recycler_privacy_clean);
        tvHeader = findViewById(R.id.txt_privacy_issuesing);
        tvIssues = findViewById(R.id.txt_privacy_issues);
        topBackground = findViewById(R.id.view_bg_top);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener((v) -> onBackClick(v));
    }

    private void onBackClick(View view){
        onBackPressed();
    }

    private void populateRisks() {
        list.add(new LockRecord(getString(R.string.app_risks), R.drawable.ic_risk, getString(R.string.recommend_a_security)));
        list.add(new LockRecord(getString(R.string.phone_booster), R.drawable.ic_group_422, getString(R.string.perfectly_optimize)));
        // Position 2 is a row with empty title and description; onItemClick has no case for it,
        // so tapping it does nothing.
        list.add(new LockRecord("", R.drawable.ic_clean_security_risks ,""));
        list.add(new LockRecord(getString(R.string.clean_master), R.drawable.ic_clean_security_risks, getString(R.string.saves_a_great_deal)));
        list.add(new LockRecord(getString(R.string.notification_organizer), R.drawable.ic_notifier_organizer, getString(R.string.protection_of_notification)));
        list.add(new LockRecord(getString(R.string.power_saving_mode), R.drawable.ic_power_sav_secutiry_risks, getString(R.string.saves_a_great_deal)));
    }

    private void setupRecycler() {
        // The activity is registered with the adapter twice, through the constructor and through
        // setListener, and the adapter and layout manager are built with the application context.
        adapter = new PrivacyCleanAdapter(MyApplication.getContext(), list, this);
        adapter.setListener(this);
        LinearLayoutManager manager = new LinearLayoutManager(MyApplication.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(MyApplication.getContext(),
                R.anim.layout_animation_slide_right);
        // The slide-right layout animation plays when the RecyclerView first lays out its rows,
        // which happens only after the constraint transition has started.
        recyclerView.setLayoutAnimation(animation);
    }

    private void updateIssueCount() {
        // While any fragment is on the back stack, the header text and colours are left as they
        // are.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            return;
        }
        int count = 0;
        // Up to five issues are counted: one each from the PrefsManager time-window checks on the
        // junk, boost and battery keys, one for notifications and one for the security scan time.
        if (!PrefsManager.getInstance().isWithin12Hours("optimize_junk_files")) count++;
        if (!PrefsManager.getInstance().isWithin12Hours("optimize_phone_boost")) count++;
        if (!PrefsManager.getInstance().isWithin48Hours("optimize_battery_saver")) count++;
        // Notifications add at most one issue: either the listener permission is missing, or it is
        // granted but the organizer flag is still false.
        if (!isNotificationListenerEnabled()) {
            count++;
        } else if (!PrefsManager.getInstance().getBoolean("com.dallavan.superapplocker_KEY_STATES_NOTIFIER_ORGANIZER", false)) {
            count++;
        }
        // A missing timestamp defaults to 0, so a device that never stored one always counts this
        // issue.
        long time = PrefsManager.getInstance().getLong("com.dallavan.KEY_TIME_SECURITY", 0);
        if (((System.currentTimeMillis() - time) >= TimeConstants.sixtyHoursMillis)) count++;
        // Example: count 2 shows "2 " followed by the privacy_issues_need_to_be_optimized string,
        // while 0 shows your_device_has_been instead. Both text views receive the same message.
        String msg = count == 0 ? getString(R.string.your_device_has_been) : count + " " + getString(R.string.privacy_issues_need_to_be_optimized);
        tvHeader.setText(msg);
        tvIssues.setText(msg);

        // Three or more issues turn the top background and, from API 21, the status bar alizarin.
        // Fewer restore the theme drawable and colour, so the colours also revert when the count
        // later drops.
        if (count >= 3) {
            // Window.setStatusBarColor exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.fbutton_color_alizarin));
            }
            topBackground.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.fbutton_color_alizarin));

        } else {
            topBackground.setBackgroundResource(ThemeResources.getThemeDrawable());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), ThemeResources.getThemeColor()));
            }
        }
    }

    private void animateLayoutChange() {
        ConstraintSet constraintSet = new ConstraintSet();
        // The end state comes from activity_security_risks, a different layout from the one
        // inflated in onCreate. Applying it after beginDelayedTransition animates the views into
        // that arrangement.
        constraintSet.clone(this,R.layout.activity_security_risks);
        TransitionManager.beginDelayedTransition(rootLayout);
        constraintSet.applyTo(rootLayout);
        // Because the recycler is set up here rather than in initialize, the list appears only
        // once the transition has started.
        setupRecycler();
    }
    /**
     * Returns whether the usage-stats app op is allowed for this package. Below API 21 it always
     * returns true. A null PackageManager or a missing package gives false, and any mode other
     * than MODE_ALLOWED, MODE_DEFAULT included, counts as not granted.
     */
    public boolean hasUsageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                PackageManager packageManager = getPackageManager();
                if (packageManager != null) {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
                    AppOpsManager appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
                    int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
                    return (mode == AppOpsManager.MODE_ALLOWED);
                }
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return true;
        }
        return false;
    }
    private void showUsageAccessDialog() {
        // The dialog cannot be cancelled by back or an outside touch. Permit opens the system
        // usage-access settings and Cancel only closes the dialog; onResume recounts when the user
        // returns.
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage(getString(R.string.for_android_5)
                        + getString(R.string.request_permit_usage))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.permit),
                        (dialog, which) -> openUsageSettings(dialog, which))
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> dismissDialog(dialog, which))
                .show();
    }

    private void openUsageSettings(DialogInterface dialog, int which) {
        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    @Override
    protected void onPermissionGranted(int requestCode) {
        // Code 18 is the storage-permission request made for the clean-master row. Even once that
        // is granted, usage access is still required before CleanMasterActivity opens; otherwise
        // the usage dialog is shown.
        if (requestCode == 18) {
            if (hasUsageAccess()) {
                Intent intent = new Intent(SecurityRisksActivity.this, CleanMasterActivity.class);
                startActivity(intent);
                // The first successful entry stores a one-time flag, so this path posts the tool
                // notification at most once, and only when the notify-tool setting is on.
                boolean isRequested = PrefsManager.getInstance().getBoolean("com.dallavan.KEY_REQ_PRMISSION_CLEAN_MASTER", false);
                if (!isRequested) {
                    PrefsManager.getInstance().putBoolean("com.dallavan.KEY_REQ_PRMISSION_CLEAN_MASTER", true);
                    if (PrefsManager.getInstance().getBoolean("com.dallavan.KEY_NOTIFY_TOOL", false)) {
                        ToolNotificationHelper.showNotification(getString(R.string.app_name), getApplicationContext());
                    }
                }
            } else {
                showUsageAccessDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adapter stays null until the delayed setup started in initialize has run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateIssueCount();
    }

    @Override
    public void onItemClick(int position) {
        // Positions follow populateRisks order. Phone boost and battery saver are added over
        // container_view with a back-stack entry, which makes updateIssueCount skip until they are
        // popped.
        switch (position) {
            case 0:
                Intent intentSecurity = new Intent(this, SecurityActivity.class);
                startActivity(intentSecurity);
                break;
            case 1:
                PhoneBoostFragment boostFragment = new PhoneBoostFragment();
                // The fragment is created and given its callback even without usage access; in
                // that case it is dropped and the dialog is shown instead.
                boostFragment.setCallback(this);
                if(hasUsageAccess()){
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.container_view, boostFragment)
                            .addToBackStack(boostFragment.getClass().getSimpleName())
                            .commit();
                }else{
                    showUsageAccessDialog();
                }

                break;
            case 3:
                // The grant comes back through onPermissionGranted with the same code 18, which
                // continues the clean-master flow.
                requestPermissions(18, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case 4:
                Intent intentNotifier = new Intent(this, NotifierOrganizerActivity.class);
                startActivity(intentNotifier);
                break;
            case 5:
                BatterySaverFragment batterySaverFragment = new BatterySaverFragment();
                batterySaverFragment.setCallback(this);

                if(hasUsageAccess()){
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.container_view, batterySaverFragment)
                            .addToBackStack(batterySaverFragment.getClass().getSimpleName())
                            .commit();
                }else{
                    showUsageAccessDialog();
                }

                // The status bar takes the theme colour whether or not the fragment was added.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), ThemeResources.getThemeColor()));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // When a BatterySaverFragment is showing, back only calls its releaseService, and the
        // default handling, including popping the fragment, is skipped.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container_view);
        if (current instanceof BatterySaverFragment){
            ((BatterySaverFragment) current).releaseService();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onReload() {
        updateIssueCount();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDataChanged() {
        // onReload and onDataChanged behave identically: recount issues, then refresh the rows if
        // the adapter exists.
        updateIssueCount();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
