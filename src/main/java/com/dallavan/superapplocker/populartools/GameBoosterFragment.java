/*
 * Lists the device's launcher apps as a checklist for the game booster, with a check-all box.
 * initViews loads the apps in an AsyncTask. Its background step queries launcher activities sorted
 * by display name. It drops this app, the settings package, the Play Store and system apps, and
 * marks as locked those whose package is in the saved preference list. The post step builds the
 * adapter. Single selection changes go to a BoosterCallback set by the host, and the check-all box
 * also rewrites the saved list, but only when a callback is set.
 */
package com.dallavan.superapplocker.populartools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.model.notify.AppInfo;
import com.dallavan.superapplocker.populartools.adapters.IgnoreAppAdapter;
import com.dallavan.superapplocker.util.AppListHelper;
import com.dallavan.superapplocker.util.PrefsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GameBoosterFragment extends BaseFragment implements View.OnClickListener,
        IgnoreAppAdapter.SelectionListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ProgressBar loadingBar;
    private IgnoreAppAdapter adapter;
    /**
     * Filled by doInBackground; the adapter that reads it is only created in onPostExecute, after
     * the filling is done.
     */
    private List<AppInfo> appList = new ArrayList<>();

    private CheckBox checkAllBox;
    private BoosterCallback callback;
    private RelativeLayout checkAllMenu;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_add_game;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(View view) {
        bindViews(view);
        setListeners(view);

        setupToolbar(toolbar);
        loadInstalledApps(context);
        initAds(view);
    }

    private void bindViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recycler_game_booster);
        loadingBar = view.findViewById(R.id.progess_bar_load);
        checkAllBox = view.findViewById(R.id.check_box_all);
        checkAllMenu = view.findViewById(R.id.menu_check_all);
    }

    private void setListeners(View view) {
        checkAllBox.setOnClickListener(this);
    }

    private void initAds(View view) {
        new BannerAdBuilder(context, view.findViewById(R.id.container_ads))
                .setAdSize(com.google.android.gms.ads.AdSize.BANNER)
                .setAdUnitId(getString(R.string.admob_banner_id))
                .load();
    }

    /**
     * Runs once the load finishes. The loop only ever unchecks the box, when at least one app is
     * not locked; it never checks it. The check-all menu is shown only now that a list exists.
     */
    private void setupRecyclerView() {
        adapter = new IgnoreAppAdapter(context, appList);
        adapter.setSelectionListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(requireContext(), R.anim.layout_animation_slide_right));
        for (int i = 0; i < appList.size(); i++) {
            if (!appList.get(i).isLocked()) {
                checkAllBox.setChecked(false);
                break;
            }
        }
        checkAllMenu.setVisibility(View.VISIBLE);
    }

    private void loadInstalledApps(final Context context) {

        // Read on the main thread before the task starts; the saved list uses the same preference
        // key that onClick writes.
        final String currentApp = AppListHelper.getSettingsPackage(this.context);
        final List<String> savedPackages = PrefsManager.getStringList(context, "com.dallavan.KEY_PUT_LIST_GAME_BOOSTER");
        AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                if (context != null) {
                    PackageManager packageManager = context.getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_MAIN,null);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);

                    List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(intent, 0);
                    // Sorting first means the apps appear in display-name order, and the first
                    // launcher activity of each package is the one kept.
                    Collections.sort(availableActivities, new ResolveInfo.DisplayNameComparator(packageManager));
                    Set<String> listed = new HashSet<>();
                    for(ResolveInfo resolveInfo : availableActivities) {
                        AppInfo appInfo = new AppInfo();
                        String label = resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager).toString();

                        String packageName = resolveInfo.activityInfo.packageName;
                        Drawable icon = resolveInfo.loadIcon(packageManager);

                        // Skipped before any fields are set, so this app never appears.
                        if (packageName.equals(context.getPackageName())) {
                            continue;
                        }

                        appInfo.setLabel(label);
                        appInfo.setPackageName(packageName);
                        appInfo.setLocked(false);

                        // Linear search of the saved list for each app; a package saved twice
                        // still just marks the app locked.
                        for (String saved : savedPackages) {
                            if (saved.equals(packageName)) {
                                appInfo.setLocked(true);
                                break;
                            }
                        }

                        appInfo.setIcon(icon);
                        // The settings package, the Play Store package and any app flagged as a
                        // system app are all left out. An app with several launcher activities is
                        // added once, for its first one.
                        if (!appInfo.getPackageName().equals(currentApp) &&
                                !appInfo.getPackageName().equals("com.android.vending")) {
                            if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && listed.add(packageName)) {
                                appList.add(appInfo);
                            }
                        }

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread after doInBackground returns, so changing views here is
                // allowed, unless the user has left the picker in the meantime.
                if (!isAdded()) return;
                loadingBar.setVisibility(View.GONE);
                setupRecyclerView();
            }
        };
        loadTask.execute();
    }

    /**
     * The check-all box applies to every listed app. The saved list is replaced with every
     * package, or emptied, but only when a callback is set. Example: checking it with 5 apps
     * listed saves all 5 package names.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.check_box_all) {
            if (checkAllBox.isChecked()) {
                for (AppInfo appInfo : appList) {
                    appInfo.setLocked(true);
                }

                if (callback != null) {
                    callback.onAllSelected(appList);
                    List<String> packages = new ArrayList<>();
                    for (int i = 0; i < appList.size(); i++) {
                        packages.add(appList.get(i).getPackageName());
                    }

                    PrefsManager.putStringList(context, "com.dallavan.KEY_PUT_LIST_GAME_BOOSTER", packages);
                }
            } else {
                for (AppInfo appInfo : appList) {
                    appInfo.setLocked(false);
                }

                if (callback != null) {
                    callback.onAllDeselected();
                    ArrayList<String> emptyList = new ArrayList<>();
                    PrefsManager.putStringList(context, "com.dallavan.KEY_PUT_LIST_GAME_BOOSTER", emptyList);
                }

            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAppCheckedChanged(boolean selected, AppInfo appInfo) {
        if (callback != null) {
            if (selected) callback.onAppSelected(appInfo);
            else {
                callback.onAppDeselected(appInfo);
            }
        }
    }

    @Override
    public void onAllCheckedChanged(boolean allSelected) {
        // setChecked does not fire the click listener, so syncing the box from the adapter does
        // not rewrite the saved list.
        checkAllBox.setChecked(allSelected);
    }

    /**
     * Implemented by the host to follow selection changes; its methods are called only while a
     * callback is set.
     */
    public interface BoosterCallback {
        void onAppSelected(AppInfo appInfo);
        void onAppDeselected(AppInfo appInfo);
        void onAllSelected(List<AppInfo> selectedAll);
        void onAllDeselected();
    }

    public void setCallback(BoosterCallback callback) {
        this.callback = callback;
    }
}
