/*
 * Acts as a hub that opens tool fragments into container_view and keeps the small new-item dots on
 * its tiles in step with stored flags. Phone boost, CPU cooler and battery saver open only with
 * usage access, checked through AppOpsManager; without it, a dialog sends the user to the usage
 * access settings. routeAction can open one of those three right away from the
 * "com.dallavan.KEY_ACTION" argument. Scan file goes through requestPermissions and
 * onPermissionGranted for storage read access. A native ad template and an interstitial are
 * loaded, and the interstitial is shown when the game booster opens.
 */
package com.dallavan.superapplocker.populartools;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;

import applock.cleaner.application.lock.R;

import com.dallavan.core.AdLoader;
import com.dallavan.core.DialogHelper;
import com.dallavan.core.InterstitialAd;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.util.DebugLog;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.ThemeResources;
import com.google.android.ads.nativetemplates.TemplateView;

public class PopularToolsFragment extends BaseFragment implements View.OnClickListener {

    private static final int REQUEST_STORAGE_CODE = 1023;

    /**
     * Holds the argument value that routeAction switches on.
     */
    private String action = "";
    private AdLoader adLoader;
    /**
     * Created with auto-show off, so it appears only when onClick calls show() for the game
     * booster tile.
     */
    private InterstitialAd fullscreenAd;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_popular_tools;
    }

    @Override
    protected void initViews(View root) {
        setupToolbar(root.findViewById(R.id.toolbar));
        root.findViewById(R.id.ll_phone_booster).setOnClickListener(this);
        root.findViewById(R.id.ll_battery_save).setOnClickListener(this);
        root.findViewById(R.id.ll_speed_up_game).setOnClickListener(this);
        root.findViewById(R.id.ll_scan_file).setOnClickListener(this);
        root.findViewById(R.id.ll_cpu_cooler).setOnClickListener(this);
        root.findViewById(R.id.ll_afc).setOnClickListener(this);
        routeAction();
        updateDots();

        setupNativeAd(root);
    }

    /**
     * The template is shown or hidden according to the ad load result, and styled with white and
     * the theme color. The interstitial is created and starts loading here so that it is ready
     * before any click.
     */
    private void setupNativeAd(View root) {
        final TemplateView templateView = root.findViewById(R.id.medium_template);
        templateView.loadAd(getString(R.string.admob_native_id));
        templateView.setAdListener(new TemplateView.AdListener() {
            @Override
            public void onAdLoaded() {
                templateView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                templateView.setVisibility(View.GONE);
            }
        });
        templateView.setStyles(new com.google.android.ads.nativetemplates.NativeTemplateStyle.Builder()
                .f(R.color.white)
                .b(ThemeResources.getThemeColor())
                .c(ThemeResources.getThemeColor())
                .build());

        fullscreenAd = InterstitialAd.with(getContext()).setAutoShow(false).setAdUnitId(getString(R.string.admob_full_id));
        fullscreenAd.loadAd();
    }

    /**
     * Arguments must be set and contain the key, because switching on a null String throws
     * NullPointerException. Any value other than the three cases opens nothing.
     */
    private void routeAction() {
        action = getArguments().getString("com.dallavan.KEY_ACTION");

        switch (action) {
            case "ACTION_BOOST":
                if (hasUsageAccess()) {
                    addFragment(R.id.container_view, new PhoneBoostFragment());
                } else {
                    showUsageDialog();
                }
                break;
            case "ACTION_CPU":
                if (hasUsageAccess()) {
                    addFragment(R.id.container_view, new CpuCoolerFragment());
                } else {
                    showUsageDialog();
                }
                break;
            case "ACTION_BATTERY_HANDLER":
                if (hasUsageAccess()) {
                    addFragment(R.id.container_view, new BatterySaverFragment());
                } else {
                    showUsageDialog();
                }
                break;
        }
    }

    public boolean hasUsageAccess() {
        // Below API 21 there is no usage-access app op, so access is assumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        try {
            PackageManager packageManager = requireActivity().getPackageManager();
            if (packageManager == null) {
                return false;
            }
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(requireActivity().getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) requireActivity().getSystemService(Context.APP_OPS_SERVICE);
            // Checks the usage stats app op for this app's own uid. Only MODE_ALLOWED counts, so
            // MODE_DEFAULT or MODE_IGNORED both mean no access.
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            return mode == AppOpsManager.MODE_ALLOWED;

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Request code passed when opening the usage access settings screen.
     */
    private static final int REQUEST_USAGE_CODE = 111;

    /**
     * The dialog cannot be cancelled by a tap outside it or by the back key; only its two buttons
     * close it. The message joins two strings with no separator.
     */
    private void showUsageDialog() {
        new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setMessage(getString(R.string.for_android_5) + getString(R.string.request_permit_usage))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.permit), this::openUsageSettings)
                .setNegativeButton(android.R.string.cancel, PopularToolsFragment::dismissDialog)
                .show();
    }

    /**
     * Opens the system usage access list, then dismisses the dialog.
     */
    private void openUsageSettings(DialogInterface dialog, int which) {
        startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), REQUEST_USAGE_CODE);
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The boost and battery tiles share routeAction's rule: open the tool only with usage
            // access, otherwise show the dialog.
            case R.id.ll_phone_booster:
                if (hasUsageAccess()) {
                    addFragment(R.id.container_view, new PhoneBoostFragment());
                } else {
                    showUsageDialog();
                }
                break;
            case R.id.ll_battery_save:
                if (hasUsageAccess()) {
                    addFragment(R.id.container_view, new BatterySaverFragment());
                } else {
                    showUsageDialog();
                }
                break;
            case R.id.ll_speed_up_game:
                addFragment(R.id.container_view, new GameBoosterHomeFragment());
                // The flag is stored and the dot hidden on click, so the dot disappears now and
                // updateDots keeps it hidden next time.
                PrefsManager.getInstance().putBoolean("com.dallavan.CLICK_FIRST_GAME_BOOSTER_TOOL", true);
                getView().findViewById(R.id.ic_dots_game).setVisibility(View.GONE);
                if (fullscreenAd != null) {
                    fullscreenAd.show();
                }
                break;
            case R.id.ll_scan_file:
                // The tool opens only once READ_EXTERNAL_STORAGE is held; see onPermissionGranted.
                requestPermissions(REQUEST_STORAGE_CODE, Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            case R.id.ll_cpu_cooler:
                if (hasUsageAccess()) {
                    addFragment(R.id.container_view, new CpuCoolerFragment());
                } else {
                    showUsageDialog();
                }
                // The clicked flag is saved even when the usage dialog is shown instead of the
                // tool.
                PrefsManager.getInstance().putBoolean("com.dallavan.CLICK_FIRST_CPU_COOLER_TOOL", true);
                getView().findViewById(R.id.ic_dots_cpu_cooler).setVisibility(View.GONE);
                break;
            case R.id.ll_afc:
                // Launches the other package when it is installed and has a launch intent;
                // otherwise opens its store page. NEW_TASK starts it in its own task.
                if (DialogHelper.isAppInstalled("com.bsoftstudio.airforce", requireContext())) {
                    Intent lockIntent = requireActivity().getPackageManager().getLaunchIntentForPackage("com.bsoftstudio.airforce");
                    if (lockIntent != null) {
                        lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(lockIntent);
                    }
                } else {
                    DialogHelper.openStore(requireContext(), "com.bsoftstudio.airforce");
                }
                break;
        }
    }

    /**
     * Perform the runtime permission request flow to request the given permissions with the given request code
     *
     * @param requestCode The request code to use
     * @param permissions The permissions to request
     */
    public void requestPermissions(int requestCode, @NonNull @Size(min = 1) String ... permissions) {
        // When every permission is already held, which hasPermissions always reports below API 23,
        // onPermissionGranted runs at once with no system prompt.
        if (this.hasPermissions(getContext(), permissions)) {
            this.onPermissionGranted(requestCode);
        } else {
            // Asked through this fragment, so the activity hands the result to
            // BaseFragment.onRequestPermissionsResult.
            requestPermissions(permissions, requestCode);
        }
    }

    /** Callback executed when a permission is granted */
    protected void onPermissionGranted(int requestCode) {
        // Only the storage request code is handled; any other code does nothing.
        if (requestCode == REQUEST_STORAGE_CODE) {
            addFragment(R.id.container_view, new ScanFileFragment());
            PrefsManager.getInstance().putBoolean("com.dallavan.CLICK_FIRST_SCAN_FILE_TOOL", true);
            getView().findViewById(R.id.ic_dots_scan_file).setVisibility(View.GONE);

        }
    }

    /**
     * Returns true if the given context has been granted all of the specified permissions
     *
     * @param context The context to use to check the permissions
     * @param perms the permission(s) to check (often just a single permission)
     * @return true if all of the permissions have been granted
     */
    public boolean hasPermissions(@NonNull Context context, @NonNull @Size(min = 1) String... perms) {
        // Runtime permissions exist only from API 23, so earlier versions report every permission
        // as granted. The null-context check is reached only on API 23 and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            if (context == null) {
                throw new IllegalArgumentException("Can't check permissions for null context");
            } else {
                // Returns false at the first permission not granted; the loop runs to the end only
                // when all are held.
                for (String perm : perms) {
                    if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }

                return true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each dot stays visible until its tool's clicked flag is true. A missing flag reads as false,
     * so the dot shows.
     */
    private void updateDots() {
        if (PrefsManager.getInstance().getBoolean("com.dallavan.CLICK_FIRST_GAME_BOOSTER_TOOL", false)) {
            getView().findViewById(R.id.ic_dots_game).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.ic_dots_game).setVisibility(View.VISIBLE);
        }

        if (PrefsManager.getInstance().getBoolean("com.dallavan.CLICK_FIRST_SCAN_FILE_TOOL", false)) {
            getView().findViewById(R.id.ic_dots_scan_file).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.ic_dots_scan_file).setVisibility(View.VISIBLE);
        }

        if (PrefsManager.getInstance().getBoolean("com.dallavan.CLICK_FIRST_CPU_COOLER_TOOL", false)) {
            getView().findViewById(R.id.ic_dots_cpu_cooler).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.ic_dots_cpu_cooler).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        // Back from the hub finishes the hosting activity; super.onBackPressed is not called.
        requireActivity().finish();
        DebugLog.d("xxxxxxxxxxx", "bbbbbbbbb");
    }
}
