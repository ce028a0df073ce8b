/*
 * Lists every launcher app on the device in three headed sections and lets the user lock or unlock
 * each one, filter by lock state, search by name, and open, inspect or uninstall it. loadApps
 * scans the package manager on a background thread and sorts entries into groupedApps by group.
 * appendGroup then flattens the groups into visibleApps, the adapter's data, and on the first load
 * only into allApps, the master copy that filters and searches rebuild visibleApps from. Lock
 * state lives in each entry's muted field and is persisted through AppLockSettings; on API 21+
 * toggling needs usage access, so the chosen entry waits in pendingApp until the settings screen
 * returns. An UnlockFragment is stacked over the list on every resume, and a receiver drops
 * uninstalled packages from both lists.
 */
package com.dallavan.superapplocker.applock.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.core.InterstitialAd;
import com.dallavan.superapplocker.MyApplication;
import com.dallavan.superapplocker.adapter.AppInfoAdapter;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.applock.preview.UnlockFragment;
import com.dallavan.superapplocker.base.BaseActivity;
import com.dallavan.superapplocker.model.AppEntry;
import com.dallavan.superapplocker.service.AppLockService;
import com.dallavan.superapplocker.util.AppConstants;
import com.dallavan.superapplocker.util.AppListHelper;
import com.dallavan.superapplocker.util.DateFormatUtil;
import com.dallavan.superapplocker.util.DebugLog;
import com.dallavan.superapplocker.util.LockItemRegistry;
import com.dallavan.superapplocker.util.PrefKeys;
import com.dallavan.superapplocker.util.ToastUtil;
import com.dallavan.superapplocker.util.VaultFileUtils;
import com.google.android.gms.ads.AdSize;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import locker.android.lockpattern.util.SoundPlayer;

@SuppressWarnings("deprecation")
public class AppLockActivity extends BaseActivity {
    /**
     * Request code sent with the usage-access settings intent; onActivityResult matches it to
     * finish the parked lock toggle.
     */
    private static final int REQUEST_USAGE_ACCESS = 1111;
    /**
     * Holds the most recently created instance; it is assigned in onCreate and never cleared in
     * this class.
     */
    public static Activity instance;
    /**
     * Entry whose lock toggle was interrupted by the usage-access prompt; enableSelectedApp flips
     * its muted flag once the user returns with access granted.
     */
    public static AppEntry pendingApp = null;
    private Toolbar toolbar;
    private MaterialSearchView searchView;
    private MenuItem searchMenuItem;
    private Menu menu;
    private RecyclerView appList;
    private InterstitialAd fullScreenAd;
    private ProgressBar loadingBar;
    private PackageManager packageManager;
    private AlertDialog dialog;
    /**
     * Rows the adapter shows. After the first load the adapter holds this same list object, so
     * filters and searches clear and refill it in place rather than replacing it.
     */
    private ArrayList<AppEntry> visibleApps;
    /**
     * Master list of scanned apps in display order; only the initial load fills it, through
     * appendGroup with state 0, while filters and searches only read it.
     */
    private ArrayList<AppEntry> allApps;
    private AppInfoAdapter appAdapter;
    /**
     * Temporary buckets keyed by AppInfoAdapter.advancedSection, systemSection and
     * thirdPartySection. resetGroups recreates them, the scan or a filter fills them, appendGroup
     * drains them in that key order, and then they are cleared.
     */
    private HashMap<Integer, List<AppEntry>> groupedApps;

    /**
     * Set when a search is submitted, so the text-change callback that follows does not run the
     * same search a second time.
     */
    boolean searchSubmitted;

    private int selectedPosition;
    /**
     * Filter codes passed to filterByState from the toolbar menu items.
     */
    private static final int FILTER_LOCKED = 0;
    private static final int FILTER_UNLOCKED = 1;
    private static final int FILTER_ALL = 2;
    /**
     * Passed as appendGroup's state: DEFAULT_GROUP equals NONE_STATE (0), so the initial load also
     * appends to allApps, while SECOND_GROUP (1) rebuilds only visibleApps. DEFAULT_GROUP also
     * serves as the toolbar menu group id that is enabled after loading.
     */
    private static final int DEFAULT_GROUP = 0;
    private static final int SECOND_GROUP = 1;
    private static final int THIRD_GROUP = 2;
    private static final int DEFAULT_STATE = 1;
    private static final int NONE_STATE = 0;
    /**
     * Becomes true once the first scan has finished and the list has been built.
     */
    public static boolean isLoaded;

    /**
     * Removes an uninstalled package from the list in place, avoiding a full rescan when it can.
     */
    public BroadcastReceiver packageRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null)
                return;

            switch (action) {
                case Intent.ACTION_PACKAGE_REMOVED:
                    // For a package: URI the scheme-specific part is the package name, which
                    // AppEntry keeps in its packageName field.
                    String packageName = intent.getData().getEncodedSchemeSpecificPart();
                    AppEntry removedApp = findAppByPackage(visibleApps, packageName);

                    // If the list is not built yet or the package was never listed, it falls back
                    // to rescanning everything.
                    if (appAdapter == null || visibleApps == null || allApps == null || removedApp == null) {
                        loadApps();
                        break;
                    }
                    DebugLog.d("ACTIONNNNNNNNNN vaoo11 " + visibleApps.size() + " " + allApps.size());
                    int pos = visibleApps.indexOf(removedApp);
                    // The first row of each section is pinned as its header. When that row goes,
                    // the next row inherits the header if it has the same group. Example:
                    // removing the pinned first system app at position 3 pins position 4, provided
                    // that entry is also a system app.
                    if (removedApp.pinned) {
                        if ((pos + 1) < visibleApps.size()) {
                            AppEntry appEntry = visibleApps.get(pos + 1);
                            if (appEntry.group == removedApp.group) {
                                appEntry.pinned = true;
                                AppEntry allAppEntry = allApps.get(allApps.indexOf(appEntry));
                                allAppEntry.pinned = true;
                                appAdapter.notifyItemChanged(pos + 1);
                            }
                        }
                    }
                    // The entry is removed from visibleApps by index before notifying and from
                    // allApps by object, so later filters also stop showing it.
                    visibleApps.remove(pos);
                    allApps.remove(removedApp);
                    appAdapter.notifyItemRemoved(pos);
                    // Rebinds every row after the removed one so that their positions and header
                    // flags are refreshed.
                    appAdapter.notifyItemRangeChanged(pos, visibleApps.size());
                    DebugLog.d("ACTIONNNNNNNNNN vaoo22 " + visibleApps.size() + " " + allApps.size());

                    break;
            }
        }
    };

    private int lockRequestCode = 10001;
    private SoundPlayer toneSound = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);
        toneSound = SoundPlayer.create(this, R.raw.tone);
        instance = this;
        setUpViews();
    }

    private void setUpViews() {
        // Order matters: setupSearch looks up the search item in the menu inflated here, and
        // initLoadingBar starts loadApps, whose completion enables that item.
        setupToolbar();
        setupSearch();
        initLoadingBar();
        registerPackageReceiver();
        initAds();
    }

    private void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI; without this scheme the filter would match
        // none of them.
        filter.addDataScheme("package");

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(packageRemovedReceiver, filter);
    }

    private void initAds() {
        new BannerAdBuilder(getApplicationContext(), (FrameLayout) findViewById(R.id.ad_view))
                .setAdSize(AdSize.BANNER)
                .setAdUnitId(getString(R.string.admob_banner_id))
                .load();
        // Auto-show is off, so the interstitial appears only when onBackPressed calls show.
        fullScreenAd = InterstitialAd.with(this).setAutoShow(false).setAdUnitId(getString(R.string.admob_full_id));
        fullScreenAd.load();
    }

    /**
     * loadingBar must be assigned before loadApps runs, because onPreExecute makes it visible.
     */
    private void initLoadingBar() {
        loadingBar = findViewById(R.id.progessBarLoad);
        loadApps();
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_home);
        menu = toolbar.getMenu();
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        // Filter items in menu group 0 stay disabled until loadApps finishes and re-enables the
        // group, so no filter can run on lists that do not exist yet.
        toolbar.getMenu().setGroupEnabled(DEFAULT_GROUP, false);
        toolbar.setOnMenuItemClickListener(item -> onMenuItemClick(item));
    }


    private void onNavigationClick(View view) {
        finish();
    }

    /**
     * Always returns false, leaving the click unconsumed; the filter and search entries only log.
     */
    private boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_app_locked:
                filterByState(FILTER_LOCKED);
                break;
            case R.id.action_app_unlocked:
                filterByState(FILTER_UNLOCKED);
                break;
            case R.id.action_all:
                filterByState(FILTER_ALL);
                break;
            case R.id.action_filter:
                DebugLog.d("ACTIONNNN Filter");
                break;
            case R.id.action_search:
                DebugLog.d("ACTIONNNN Searchhhhh");
                break;
        }
        return false;
    }


    @Override
    public void onBackPressed() {
        // While the lock screen still covers the list, back finishes the whole activity rather
        // than popping the fragment's back-stack entry, which would uncover the list without an
        // unlock.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.app_lock_content);
        if (fragment instanceof UnlockFragment) {
            if (fullScreenAd != null) {
                fullScreenAd.show();
            }
            finish();
        } else if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            if (fullScreenAd != null) {
                fullScreenAd.show();
            }
            super.onBackPressed();
        }
    }

    /**
     * Rebuilds both lists from a fresh scan off the main thread; it runs at startup and whenever a
     * removal cannot be applied in place.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadApps() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (getApplicationContext() != null) {
                    packageManager = getPackageManager();
                    String settings = AppListHelper.getSettingsPackage(getApplicationContext());
                    String ownApp = getPackageName();

                    resetGroups();
                    visibleApps = new ArrayList<>();
                    allApps = new ArrayList<>();

                    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    List<ResolveInfo> packages = packageManager.queryIntentActivities(mainIntent, 0);
                    // Sorting by display name here fixes the order inside each section, because
                    // appendGroup keeps bucket order.
                    Collections.sort(packages, new ResolveInfo.DisplayNameComparator(packageManager));

                    for (ResolveInfo resolveInfo : packages) {
                        AppEntry appEntry = new AppEntry();
                        appEntry.appName = resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager).toString();
                        appEntry.packageName = resolveInfo.activityInfo.packageName;
                        // The activity's own package and com.google.android.googlequicksearchbox
                        // are never listed.
                        if (getApplicationContext() != null && (appEntry.packageName.equals(ownApp) || appEntry.packageName.equals("com.google.android.googlequicksearchbox")))
                            continue;

                        appEntry.icon = resolveInfo.loadIcon(packageManager);

                        // the Play Store and the settings app form their own group
                        if (appEntry.packageName.equals(settings) || appEntry.packageName.equals("com.android.vending")) {
                            appEntry.locked = true;
                            // Marked locked at scan time, which showAppOptions uses to hide the
                            // uninstall choice; this is separate from the muted lock flag. These
                            // go into the advancedSection bucket, which appendGroup titles as
                            // advanced and places first.
                            appEntry.group = AppInfoAdapter.advancedSection;
                            if (groupedApps != null && groupedApps.get(AppInfoAdapter.advancedSection) != null)
                                groupedApps.get(AppInfoAdapter.advancedSection).add(appEntry);
                        } else {
                            // check if user installed the app or came installed with the OS
                            boolean systemApp = (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                            // System apps also get the locked marker; only user-installed apps
                            // stay unmarked, in the thirdPartySection bucket, and can be
                            // uninstalled from the menu.
                            if (systemApp) {
                                appEntry.locked = true;
                                appEntry.group = AppInfoAdapter.systemSection;
                                if (groupedApps != null && groupedApps.get(AppInfoAdapter.systemSection) != null)
                                    groupedApps.get(AppInfoAdapter.systemSection).add(appEntry);
                            } else {
                                appEntry.locked = false;
                                appEntry.group = AppInfoAdapter.thirdPartySection;
                                if (groupedApps != null && groupedApps.get(AppInfoAdapter.thirdPartySection) != null)
                                    groupedApps.get(AppInfoAdapter.thirdPartySection).add(appEntry);
                            }
                        }
                        // Restores the persisted lock state, keyed by package id.
                        if (getApplicationContext() != null)
                            appEntry.muted = AppLockSettings.getFlag(getApplicationContext(), appEntry.packageName);

                        PackageInfo packageInfo;
                        try {
                            packageInfo = packageManager.getPackageInfo(appEntry.packageName, 0);
                            // showAppDetails reads the install time, version name and APK size
                            // back.
                            appEntry.installTime = packageInfo.firstInstallTime;
                            appEntry.versionName = packageInfo.versionName;
                            if (packageManager != null) {
                                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appEntry.packageName, 0);
                                appEntry.apkSize = new File(applicationInfo.publicSourceDir).length();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            // If the package vanished between the query and this lookup, the entry
                            // keeps its default detail values but is still listed.
                            e.printStackTrace();
                        }
                    }

                    DebugLog.d("INFOOOOOOOOO " + getApplicationContext());
                    // Appends the sections in fixed order: advanced, system, third-party. Because
                    // state 0 equals NONE_STATE, each entry also goes into allApps.
                    appendGroup(DEFAULT_GROUP, AppInfoAdapter.advancedSection);
                    appendGroup(DEFAULT_GROUP, AppInfoAdapter.systemSection);
                    appendGroup(DEFAULT_GROUP, AppInfoAdapter.thirdPartySection);

                    // Needs the finished visibleApps, so it must run after the groups are
                    // appended.
                    initFirstStartPrefs();
                    // The buckets are emptied once flattened; the next filter or search recreates
                    // them through resetGroups.
                    groupedApps.clear();

                    LockItemRegistry.initItems();
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the main thread before the scan starts.
                loadingBar.setVisibility(View.VISIBLE);
                // A rescan replaces the lists in the background, so search and the filters wait
                // for it as they do for the first scan; onPostExecute enables them again.
                searchMenuItem.setEnabled(false);
                toolbar.getMenu().setGroupEnabled(DEFAULT_GROUP, false);
                if (searchView.isSearchOpen()) {
                    searchView.closeSearch();
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getApplicationContext() != null) {
                    isLoaded = true;
                    loadingBar.setVisibility(View.INVISIBLE);
                    // Search and the filter group become usable only now that the lists exist.
                    searchMenuItem.setEnabled(true);
                    toolbar.getMenu().setGroupEnabled(DEFAULT_GROUP, true);

                    // The adapter wraps visibleApps itself, so later in-place changes to that list
                    // reach the screen through notify calls.
                    appAdapter = new AppInfoAdapter(getApplicationContext(), visibleApps, new AppInfoAdapter.OnAppActionListener() {
                        @Override
                        public void onLockToggled(AppEntry app, boolean locked) {
                            DebugLog.d("VERSIONNN11 " + Build.VERSION.SDK_INT);

                            // From API 21 locking needs usage-stats access. Without it the toggle
                            // is parked in pendingApp and nothing is changed or saved until access
                            // is granted.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                DebugLog.d("VERSIONNN22 " + hasUsageAccess());

                                if (!hasUsageAccess()) {
                                    pendingApp = app;
                                    DebugLog.d("ENABLEEEEEEEE onnnnn " + pendingApp);
                                    showUsagePermissionDialog();
                                    return;
                                }
                            }

                            // Updates the entry in both lists and persists the flag; the success
                            // toast appears only when locking, not when unlocking.
                            AppEntry visibleApp = visibleApps.get(visibleApps.indexOf(app));
                            visibleApp.muted = locked;

                            if (allApps != null) {
                                AppEntry allAppEntry = allApps.get(allApps.indexOf(app));
                                allAppEntry.muted = locked;
                            }
                            AppLockSettings.setFlag(getApplicationContext(), app.packageName, locked);

                            String message = app.appName + " " + getString(R.string.is_locked);
                            if (locked == true) {
                                ToastUtil.showSuccessToast(getApplicationContext(), message);
                            }
                        }

                        @Override
                        public void onAppSelected(AppEntry app) {
                            showUnlockWarning(app);
                        }

                        @Override
                        public void onPositionSelected(int position) {
                            showAppOptions(position);
                        }
                    });

                    if (getApplicationContext() != null) {
                        appList = findViewById(R.id.listApp);
                        appList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(MyApplication.getContext(), R.anim.layout_animation_slide_right);
                        appList.setLayoutAnimation(animationController);
                        appList.setAdapter(appAdapter);
                        afterListUpdate();
                    }
                }
            }
        }.execute();
    }

    /**
     * Asks for confirmation before unlocking an app from the advanced section. The message refers
     * to settings when the entry's package matches the settings package, and to the Play Store
     * otherwise.
     */
    private void showUnlockWarning(final AppEntry appEntry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogTheme);
        if (appEntry.packageName.equals(AppListHelper.getSettingsPackage(getApplicationContext()))) {
            builder.setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.warning_unlock_setting));

        } else {
            builder.setTitle(getString(R.string.warning))
                   .setMessage(getString(R.string.warning_unlock_play_store));

        }

        builder.setPositiveButton(getString(android.R.string.ok), (DialogInterface dialog, int which) -> {
            // On confirm, clears the lock flag in both lists and in storage, then redraws just
            // that row.
            final int index = visibleApps.indexOf(appEntry);
            visibleApps.get(index).muted = false;
            allApps.get(allApps.indexOf(appEntry)).muted = false;
            AppLockSettings.setFlag(getApplicationContext(), appEntry.packageName, false);
            appAdapter.notifyItemChanged(index);
            dialog.dismiss();

        })
        .setNegativeButton(getString(android.R.string.cancel),(DialogInterface dialog, int which) -> {
            dialog.dismiss();
        });
        // Stored in the dialog field so onStop can dismiss it.
        dialog = builder.create();
        dialog.show();
    }

    private void showAppOptions(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogTheme);
        final AppEntry appEntry = visibleApps.get(position);
        // Uninstall is offered only for entries not marked locked at scan time. Example: a user
        // app yields three options, so which == 2 means uninstall; a system app yields only two.
        final String[] options = appEntry.locked ?
                new String[]{getString(R.string.details), getString(R.string.open_app)} :
                new String[]{getString(R.string.details), getString(R.string.open_app), getString(R.string.uninstall)};

        builder.setTitle(getString(R.string.option)).setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        showAppDetails(position);
                        break;
                    case 1:
                        // Packages without a launch intent are skipped instead of started.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(appEntry.packageName);
                        if (intent != null) {
                            startActivity(intent);
                        }
                        break;
                    case 2:
                        // The uninstall outcome reaches the list through packageRemovedReceiver,
                        // not through this dialog.
                        Uri packageUri = Uri.parse("package:" + appEntry.packageName);
                        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                        startActivity(uninstallIntent);
                        break;
                }
                dialog.dismiss();

            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Fills the details layout from the fields the scan stored on the entry at index in
     * visibleApps.
     */
    private void showAppDetails(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogTheme);
        AppEntry appEntry = visibleApps.get(index);
        builder.setTitle(getString(R.string.details))
                .setPositiveButton(getString(android.R.string.ok), (DialogInterface dialog, int which) -> {
                    dialog.dismiss();
                });

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View dialogView = inflater.inflate(R.layout.dialog_details_app, null);
        TextView tvAppName = (TextView) dialogView.findViewById(R.id.tvNameApp);
        TextView tvLabel = (TextView) dialogView.findViewById(R.id.tvNamePackage);
        TextView tvSize = (TextView) dialogView.findViewById(R.id.tvSizePackage);
        TextView tvLastSeen = (TextView) dialogView.findViewById(R.id.tvInstallTime);
        TextView tvVersion = (TextView) dialogView.findViewById(R.id.tvVersion);
        tvAppName.setText(appEntry.appName);
        tvLabel.setText(appEntry.packageName);
        String size = VaultFileUtils.formatFileSize(appEntry.apkSize);
        // The size text is set only when formatFileSize returns a value.
        if (size != null) {
            tvSize.setText(size);
        }
        // The install time is formatted with the pattern MMM dd, yyyy.
        tvLastSeen.setText(DateFormatUtil.formatDate(appEntry.installTime, "MMM dd, yyyy"));
        tvVersion.setText(appEntry.versionName);


        builder.setView(dialogView);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Cannot be cancelled by tapping outside, so the user must choose. Permit opens the
     * usage-access settings for a result and also tries to start the lock service.
     */
    private void showUsagePermissionDialog() {
        new AlertDialog.Builder(this,R.style.AlertDialogTheme)
                .setMessage(getString(R.string.for_android_5) + getString(R.string.request_permit_usage))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.permit), (DialogInterface dialog, int which) -> {
                    startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), REQUEST_USAGE_ACCESS);
                    // startLockService starts the service only on API 23+ and only when overlay
                    // permission is already granted.
                    startLockService();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, (DialogInterface dialog, int which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from that settings screen retries the parked toggle whatever resultCode is;
        // hasUsageAccess decides whether it proceeds.
        if (requestCode == REQUEST_USAGE_ACCESS)
            enableSelectedApp();
    }
    /**
     * Completes the toggle parked in pendingApp once access is confirmed; if access is still
     * missing, nothing changes.
     */
    private void enableSelectedApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (hasUsageAccess()) {
                DebugLog.d("ENABLEEEEEEEE " + pendingApp);
                AppLockService.unlockedRecently = true;
                if (pendingApp != null) {
                    // Flips the flag rather than setting it, persists it, and then lockDefaultApps
                    // also locks settings and the Play Store along with it.
                    pendingApp.muted = !pendingApp.muted;
                    AppLockSettings.setFlag(getApplicationContext(), pendingApp.packageName, pendingApp.muted);
                    lockDefaultApps();
                    if (appAdapter != null && visibleApps != null) {
                        appAdapter.notifyItemChanged(visibleApps.indexOf(pendingApp));
                    }
                }
                else {
                    pendingApp = null;
                }
            }
        }
    }

    /**
     * Locks the settings app and the Play Store in storage first, then in both lists so that
     * filters agree, redrawing their visible rows. It finally records that this first-time setup
     * ran.
     */
    public void lockDefaultApps() {
        AppLockSettings.setFlag(getApplicationContext(), AppListHelper.getSettingsPackage(getApplicationContext()), true);
        AppLockSettings.setFlag(getApplicationContext(), "com.android.vending", true);
        AppEntry settingsApp = findAppByPackage(visibleApps, AppListHelper.getSettingsPackage(getApplicationContext()));
        if (settingsApp != null) {
            settingsApp.muted = true;
            if (appAdapter != null) {
                appAdapter.notifyItemChanged(visibleApps.indexOf(settingsApp));
            }
        }

        AppEntry vendingApp = findAppByPackage(visibleApps, "com.android.vending");
        if (vendingApp != null) {
            vendingApp.muted = true;
            if (appAdapter != null) {
                appAdapter.notifyItemChanged(visibleApps.indexOf(vendingApp));
            }
        }

        AppEntry settingsAllApp = findAppByPackage(allApps, AppListHelper.getSettingsPackage(getApplicationContext()));
        if (settingsAllApp != null) {
            settingsAllApp.muted = true;
        }

        AppEntry vendingAllApp = findAppByPackage(allApps, "com.android.vending");
        if (vendingAllApp != null) {
            vendingAllApp.muted = true;
        }

        AppLockSettings.setFirstAppAdvance(true, getApplicationContext());
    }

    /**
     * Linear scan matching the packageName field. It returns the first
     * match, or null for a null list or when nothing matches.
     */
    public AppEntry findAppByPackage(List<AppEntry> apps, final String appPackage) {
        if (apps != null){
            for (int i = 0; i < apps.size(); i++) {
                if (apps.get(i).packageName.equals(appPackage)) {
                    return apps.get(i);
                }
            }
        }
        return null;
    }

    private void startLockService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(getApplicationContext())) {
                Intent intent = new Intent(this.getApplicationContext(), AppLockService.class);
                intent.putExtra(AppLockService.actionCommandTypeKey, AppLockService.commandTypeScan);
                intent.putExtra(AppLockService.actionCommandKey, AppLockService.actionValueDefault);
                intent.putExtra(PrefKeys.KEY_VIEW_GUILE, AppConstants.guideTypeUsageAccess);
                this.getApplicationContext().startService(intent);
            }
        }
    }

    /**
     * Asks AppOpsManager whether this app's uid is allowed the usage-stats op; any mode other than
     * MODE_ALLOWED counts as no. It returns false until loadApps has set packageManager.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean hasUsageAccess() {
        try {
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getApplicationContext().getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow("android:get_usage_stats", applicationInfo.uid, applicationInfo.packageName);
                return (mode == AppOpsManager.MODE_ALLOWED);
            }
            else
                return false;

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

    }

    /**
     * Seeds only once: when no set is stored under key_list_state_start_app, each listed package
     * gets a key made of start_first_app followed directly by its package id, stored as false.
     * Example: org.sample.notes gives start_first_apporg.sample.notes. The set of keys is then
     * saved.
     */
    private void initFirstStartPrefs() {
        if (getApplicationContext() != null && AppLockSettings.getStringSet(getApplicationContext(), AppLockSettings.START_APP_LIST_KEY) == null && visibleApps != null) {
            Set<String> preStartApps = new HashSet<>();
            for (int i = 0; i < visibleApps.size(); i++) {
                String key = AppLockSettings.START_FIRST_APP_KEY + visibleApps.get(i).packageName;
                preStartApps.add(key);
                if (getApplicationContext() != null)
                    AppLockSettings.setPrefFlag(getApplicationContext(), key, false);
            }
            if (getApplicationContext() != null) {
                AppLockSettings.setStartAppList(getApplicationContext(), preStartApps);
            }

        }
    }

    /**
     * Rebuilds visibleApps from allApps, keeping section order. Locked keeps entries whose muted
     * is true, unlocked keeps those whose muted is false, and all keeps every entry. Entries whose
     * group matches neither advancedSection nor systemSection fall into the thirdPartySection
     * bucket.
     */
    private void filterByState(final int filter) {
        if (visibleApps != null && allApps != null) {
            visibleApps.clear();
            resetGroups();

            AppEntry appEntry;
            for (int i = 0; i < allApps.size(); i++) {
                appEntry = allApps.get(i);
                boolean criteriaMet = false;
                switch (filter) {
                    case FILTER_LOCKED:
                        criteriaMet = appEntry.muted;
                        break;
                    case FILTER_UNLOCKED:
                        criteriaMet = !appEntry.muted;
                        break;
                    case FILTER_ALL:
                        criteriaMet = true;
                        break;
                }

                if (criteriaMet) {
                    if (appEntry.group == AppInfoAdapter.advancedSection) {
                        groupedApps.get(AppInfoAdapter.advancedSection).add(appEntry);
                    } else if (appEntry.group == AppInfoAdapter.systemSection) {
                        groupedApps.get(AppInfoAdapter.systemSection).add(appEntry);
                    } else {
                        groupedApps.get(AppInfoAdapter.thirdPartySection).add(appEntry);
                    }
                }
            }
            // State 1 leaves allApps untouched, so repeated filtering never duplicates entries.
            appendGroup(SECOND_GROUP, AppInfoAdapter.advancedSection);
            appendGroup(SECOND_GROUP, AppInfoAdapter.systemSection);
            appendGroup(SECOND_GROUP, AppInfoAdapter.thirdPartySection);
            groupedApps.clear();
            if (appAdapter != null && appList != null) {
                // The whole list changed, so it gets a full refresh and scrolls back to the top.
                appAdapter.notifyDataSetChanged();
                appList.scrollToPosition(0);
            }

            afterListUpdate();
        }
    }

    /**
     * Must run before any bucket is filled, because the filling code calls get on each key without
     * a null check.
     */
    private void resetGroups() {
        groupedApps = new HashMap<>();
        groupedApps.put(AppInfoAdapter.advancedSection, new ArrayList<>());
        groupedApps.put(AppInfoAdapter.systemSection, new ArrayList<>());
        groupedApps.put(AppInfoAdapter.thirdPartySection, new ArrayList<>());
    }

    /**
     * Moves one bucket into visibleApps, pins only its first entry as the section header and
     * stamps the section title on every entry. Example: a system bucket [A, B, C] leaves A pinned,
     * B and C unpinned, all titled as system apps. For the systemSection bucket it also saves the
     * bucket size through setIndex.
     */
    public void appendGroup(final int state, final int type) {
        // Does nothing when either list or the requested bucket is missing.
        if (visibleApps != null && allApps != null && groupedApps != null && groupedApps.get(type) != null) {
            List<AppEntry> appEntryList = groupedApps.get(type);
            if (type == AppInfoAdapter.systemSection) {
                AppLockSettings.setIndex(getApplicationContext(), appEntryList.size());
            }
            for (int i = 0; i < appEntryList.size(); i++) {
                AppEntry appEntry = appEntryList.get(i);
                // only the first entry of a group carries the group header
                if (i == 0)
                    appEntry.pinned = true;
                else
                    appEntry.pinned = false;

                if (type == AppInfoAdapter.advancedSection) {
                    appEntry.category = getString(R.string.advanced);
                } else if (type == AppInfoAdapter.systemSection) {
                    appEntry.category = getString(R.string.system_app);
                } else {
                    appEntry.category = getString(R.string.third_app);
                }
                visibleApps.add(appEntry);
                if (state == NONE_STATE)
                    allApps.add(appEntry);
            }
        }
    }

    /**
     * Search stays disabled until loading finishes. Both query callbacks rebuild the list through
     * searchApps: onQueryTextSubmit sets searchSubmitted first, so the next onQueryTextChange skips
     * the repeat search and clears the flag.
     */
    private void setupSearch() {
        searchView = findViewById(R.id.search_view);
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        searchMenuItem.setEnabled(false);
        searchView.setMenuItem(searchMenuItem);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchSubmitted = true;
                searchApps(query);
                DebugLog.d("SEARCHHHH onQueryTextSubmit " + query + " " + visibleApps.size());
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                DebugLog.d("SEARCHHHH onQueryTextChange " + newText);
                if (!searchSubmitted) {
                    searchApps(newText);
                } else {
                    searchSubmitted = false;
                }
                return false;
            }
        });

        // Both view callbacks do nothing beyond logging.
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
            }

            @Override
            public void onSearchViewClosed() {
                DebugLog.d("SEARCHHHH onSearchViewClosed ");
            }
        });

    }
    /**
     * Case-insensitive substring match on the appName field, which holds the display label.
     * Example: the query cam matches Camera because both sides are lowercased first.
     */
    private void searchApps(final String query) {
        if (visibleApps != null && allApps != null && groupedApps != null) {
            visibleApps.clear();
            resetGroups();

            for (int i = 0; i < allApps.size(); i++) {
                AppEntry appEntry = allApps.get(i);
                boolean criteriaMet = false;

                if (appEntry.appName.toLowerCase().contains(query.toLowerCase())) {
                    criteriaMet = true;
                }
                if (criteriaMet) {
                    if (appEntry.group == AppInfoAdapter.advancedSection) {
                        groupedApps.get(AppInfoAdapter.advancedSection).add(appEntry);
                    } else if (appEntry.group == AppInfoAdapter.systemSection) {
                        groupedApps.get(AppInfoAdapter.systemSection).add(appEntry);
                    } else {
                        groupedApps.get(AppInfoAdapter.thirdPartySection).add(appEntry);
                    }
                }
            }

            // Uses state 1 as the filter does, so allApps is never changed by searching.
            appendGroup(SECOND_GROUP, AppInfoAdapter.advancedSection);
            appendGroup(SECOND_GROUP, AppInfoAdapter.systemSection);
            appendGroup(SECOND_GROUP, AppInfoAdapter.thirdPartySection);
            groupedApps.clear();
            if (appAdapter != null && appList != null) {
                appAdapter.notifyDataSetChanged();
                appList.scrollToPosition(0);
            }

            afterListUpdate();
        }
    }


    private void afterListUpdate() {
    }

    /**
     * Covers the list with the unlock screen each time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showLockFragment();
    }

    private void showLockFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.app_lock_content);
        if (currentFragment instanceof UnlockFragment)
            return;
        // The stored last-use time is read only for the debug log.
        String lastAppAccess = AppLockSettings.getPrefs(this).getString(AppLockSettings.USE_LAST_TIME_KEY, "0");
        DebugLog.d("SPACEEEEEEEEEE " + (System.currentTimeMillis() - Long.parseLong(lastAppAccess)) + " ");
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.app_lock_content);
        if (fragment != null && fragment instanceof UnlockFragment)
            return;
        // A successful unlock records setDoneOpenApp, while cancelling does nothing. The fragment
        // goes on the back stack, which is why onBackPressed finishes the activity instead of
        // popping it.
        addFragment(R.id.app_lock_content, UnlockFragment.newInstance(0, new UnlockFragment.LockStateListener() {
            @Override
            public void onUnlocked() {
                AppLockSettings.setDoneOpenApp(true, getApplicationContext());
            }

            @Override
            public void onCancelled() {
            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (packageRemovedReceiver != null)
            unregisterReceiver(packageRemovedReceiver);
    }

    /**
     * Dismisses the dialog tracked in the dialog field before the activity stops; the
     * usage-permission dialog is not stored there.
     */
    @Override
    protected void onStop() {
        if (dialog != null) {
            dialog.dismiss();
        }
        DebugLog.e("APLOCCCCCCC", "1111111111");
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        }
        super.onStop();
    }
    /**
     * Adds the fragment over the container and pushes the transaction under the fragment's simple
     * class name, so back navigation pops it.
     */
    public void addFragment(@IdRes int containerViewId, Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .add(containerViewId, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }
}
