/*
 * Shows a three-column grid of game apps picked for boosting, keeps their package names as a list
 * in preferences, and opens a boost result screen. On the first run it scans launcher activities
 * for apps in the game category and saves their packages. Later runs rebuild the grid from the
 * saved packages that are still installed. Both paths fill the shared apps list on a background
 * thread and create the adapter in onPostExecute, so the adapter exists only once loading has
 * finished. A picker fragment edits the list through the BoosterCallback methods, and the speed-up
 * button records which packages were boosted and when, so a repeat boost within two hours is
 * skipped.
 */
package com.dallavan.superapplocker.populartools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import applock.cleaner.application.lock.R;

import com.dallavan.core.AdLoader;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.populartools.adapters.GameBoosterAdapter;
import com.dallavan.superapplocker.model.notify.AppInfo;
import com.dallavan.superapplocker.util.AnimUtils;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.TimeConstants;
import com.dallavan.superapplocker.util.ToastUtil;
import com.dallavan.superapplocker.view.ExplosionField;
import locker.android.lockpattern.util.SoundPlayer;

import java.util.ArrayList;
import java.util.List;

public class GameBoosterHomeFragment extends BaseFragment implements View.OnClickListener, GameBoosterFragment.BoosterCallback, GameBoosterAdapter.GameBoosterListener {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Shared by the loaders, the adapter and the callbacks; the adapter is given this same
     * instance, so changes here only need a notify to show.
     */
    List<AppInfo> apps;
    private GameBoosterAdapter adapter;
    private ExplosionField explosionField;
    /**
     * Packages of the last boost, restored from preferences in initViews and compared against apps
     * in onClick.
     */
    private List<String> boostedPackages;
    private SoundPlayer soundPlayer;
    private AdLoader adLoader;
    private ImageView scanIcon;
    List<String> savedPackages;


    /**
     * The lists are created here, not in initViews, so the loaders and callbacks always have a
     * list to add to.
     */
    public GameBoosterHomeFragment() {
        apps = new ArrayList<>();
        boostedPackages = new ArrayList<>();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_game_booster;
    }

    @Override
    protected void initViews(View view) {
        setupToolbar(view.findViewById(R.id.toolbar));
        loadAd(view);
        bindViews(view);
        bindClickListeners(view);
        // The flag defaults to true, so a fresh install scans; it is cleared only when a scan
        // completes.
        boolean firstScan = PrefsManager.getInstance().getBoolean("com.dallavan.KEY_GAME_BOOSTER_FIRST", true);
        if (firstScan) {
            scanLauncherApps();
        } else {
            loadSavedApps();
        }

        // Restores the previous boost so the two-hour check in onClick can compare it with the
        // current list.
        boostedPackages.addAll(PrefsManager.getStringList(context, "com.dallavan.KEY_LIST_GAME_BOOSTED"));
        soundPlayer = SoundPlayer.create(context, R.raw.uninstall);

        AnimUtils.startSlideAnimation(scanIcon, context);
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.recycler_game_booster);
        progressBar = view.findViewById(R.id.progress_bar);
        scanIcon = view.findViewById(R.id.ic_scan);
        explosionField = ExplosionField.attach(getActivity());
    }

    private void bindClickListeners(View view) {
        view.findViewById(R.id.btn_speed_up).setOnClickListener(this);
    }

    private void loadAd(View view) {
        CardView container = view.findViewById(R.id.container_ads);
        adLoader = new AdLoader.AdLoaderBuilder(context)
                .setContainer(container)
                .setAdUnitId(getString(R.string.admob_native_id))
                .setLayout(R.layout.layout_admob_native_2)
                .build();
        adLoader.load();
    }

    private void loadSavedApps() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Packages are looked up one by one, which is why this runs off the main thread.
                savedPackages = PrefsManager.getStringList(context, "com.dallavan.KEY_PUT_LIST_GAME_BOOSTER");
                if (savedPackages != null) {
                    for (String pkg : savedPackages) {
                        // Uninstalled packages are skipped for the grid but stay in the saved
                        // list.
                        if (isPackageInstalled(pkg, context)) {
                            AppInfo appInfo = new AppInfo();
                            appInfo.setIcon(getAppIcon(pkg));
                            appInfo.setPackageName(pkg);
                            appInfo.setLabel(getAppLabel(pkg));
                            appInfo.setLocked(false);
                            apps.add(appInfo);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread after loading, so the views and adapter are touched only
                // here.
                progressBar.setVisibility(View.GONE);
                setupRecyclerView();
            }
        }.execute();
    }

    /**
     * Flag 0 asks for no extra package data; a NameNotFoundException is the only way a missing
     * package is reported.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    private void scanLauncherApps() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                PackageManager manager = context.getPackageManager();
                // Matches every launcher activity, so an app with several launcher activities
                // yields one entry per activity.
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                List<ResolveInfo> availableActivities = manager.queryIntentActivities(intent, 0);
                for (ResolveInfo ri : availableActivities) {
                    AppInfo appInfo = new AppInfo();
                    String appName = ri.activityInfo.applicationInfo.loadLabel(manager).toString();
                    // Only apps categorised as games are kept; the category exists from API 26 on
                    boolean isGame = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ri.activityInfo.applicationInfo.category == ApplicationInfo.CATEGORY_GAME) {
                        isGame = true;
                    }
                    // On devices below API 26 every entry is skipped, so the first scan finds no
                    // games.
                    if (!isGame) {
                        continue;
                    }

                    String pkgName = ri.activityInfo.packageName;
                    Drawable icon = ri.loadIcon(manager);
                    appInfo.setLabel(appName);
                    appInfo.setPackageName(pkgName);
                    appInfo.setLocked(false);
                    appInfo.setIcon(icon);
                    apps.add(appInfo);
                    // The saved list is read and written back once per game found, growing by one
                    // package each pass.
                    List<String> savedPackages = PrefsManager.getStringList(context, "com.dallavan.KEY_PUT_LIST_GAME_BOOSTER");
                    if (savedPackages == null) {
                        savedPackages = new ArrayList<>();
                    }
                    savedPackages.add(appInfo.getPackageName());
                    PrefsManager.putStringList(context, "com.dallavan.KEY_PUT_LIST_GAME_BOOSTER", savedPackages);
                }

                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressBar.setVisibility(View.GONE);
                setupRecyclerView();
                // If the scan never reaches this point, the flag stays true and the next opening
                // scans again.
                PrefsManager.getInstance().putBoolean("com.dallavan.KEY_GAME_BOOSTER_FIRST", false);
            }
        }.execute();
    }

    private String getAppLabel(String pkg) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(pkg, 0);

        } catch (PackageManager.NameNotFoundException e) {
        }
        // A package that cannot be found gets the label "(unknown)" rather than an exception.
        return info != null ? (String) pm.getApplicationLabel(info) : "(unknown)";
    }

    private Drawable getAppIcon(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Drawable icon = null;
        try {
            icon = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns null when the package is not found, and that null is stored as the icon.
        return icon;
    }

    private void setupRecyclerView() {
        // Called once per load; until then adapter is null.
        adapter = new GameBoosterAdapter(context, apps);
        adapter.setListener(this);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onItemClick(int position, View view) {
        // Positions 0 to apps.size() - 1 are apps; only a position equal to apps.size(), one past
        // the last app, opens the picker.
        if (position == apps.size()) {
            GameBoosterFragment fragment = new GameBoosterFragment();
            fragment.setCallback(this);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container_view, fragment)
                    .addToBackStack(fragment.getClass().getSimpleName())
                    .commit();
        }
    }

    @Override
    public void onCloseClick(final int position, View view) {
        explosionField.explode(view);
        // The removal waits 1000 ms so the explosion animation plays on the still-present cell.
        // The list may change in that time, so the tapped app is kept rather than its position.
        final AppInfo closed = apps.get(position);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The package is removed from the saved list first, then from the in-memory list,
                // so the next opening no longer shows it.
                List<String> savedPackages = PrefsManager.getStringList(context, "com.dallavan.KEY_PUT_LIST_GAME_BOOSTER");
                for (int i = 0; i < savedPackages.size(); i++) {
                    if (closed.getPackageName().equals(savedPackages.get(i))) {
                        savedPackages.remove(i);
                    }
                }
                PrefsManager.putStringList(context, "com.dallavan.KEY_PUT_LIST_GAME_BOOSTER", savedPackages);
                apps.remove(closed);
                GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
                recyclerView.setLayoutManager(manager);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }, 1000);
        // The sound plays at once with the explosion, not after the 1000 ms delay.
        if (soundPlayer != null) {
            soundPlayer.play();
        }
    }

    @Override
    public void onItemLongClick(int position) {

    }

    @Override
    public void onAppSelected(AppInfo appInfo) {
        // Appends without checking whether the package is already in the list.
        apps.add(appInfo);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAppDeselected(AppInfo appInfo) {
        // Matches on package name, not object identity, and removes only the first match.
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).getPackageName().equals(appInfo.getPackageName())) {
                apps.remove(i);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onAllSelected(List<AppInfo> list) {
        // Replaces the contents in place, so the adapter keeps the same list instance.
        apps.clear();
        apps.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAllDeselected() {
        apps.clear();
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_speed_up) {
            // With no apps there is nothing to boost, so only a warning is shown.
            if (apps.size() == 0) {
                ToastUtil.showWarningToastResource(context, R.string.choose_game);
                return;
            }
            // A default of 0 stands for never boosted, so now - 0 always exceeds the window.
            long lastBoosted = PrefsManager.getInstance().getLong("com.dallavan.KEY_TIME_BOOSTER_GAME", 0);
            long now = System.currentTimeMillis();
            // The window is 2 h, 7,200,000 ms. If the last boost falls inside it and covers the
            // same packages as the current list, only a "maximum speed" toast is shown.
            if (now - lastBoosted <= TimeConstants.twoHoursMillis
                    && boostedPackages.size() == apps.size()) {
                // Counts the apps whose package is in the last boost. For example, boosted [a, b]
                // and apps [b, a] give 2, equal to the size, so the toast is shown, while apps [a,
                // c] give 1 and the boost goes ahead.
                int count = 0;
                for (AppInfo appInfo : apps) {
                    for (String pkg : boostedPackages) {
                        if (appInfo.getPackageName().equals(pkg)) {
                            count++;
                        }
                    }
                }
                if (count == boostedPackages.size()) {
                    ToastUtil.showSuccessToast(context, getString(R.string.has_maximum_speed));
                    return;
                }
            }
            // The current list becomes the new boosted set and is saved for the next two-hour
            // check.
            boostedPackages.clear();
            for (AppInfo appInfo : apps) {
                boostedPackages.add(appInfo.getPackageName());
            }
            PrefsManager.putStringList(context, "com.dallavan.KEY_LIST_GAME_BOOSTED", boostedPackages);

            SpeedUpResultFragment speedUpFragment = new SpeedUpResultFragment();
            Bundle bundle = new Bundle();
            // The cast holds because apps is created as an ArrayList and is only ever changed in
            // place.
            bundle.putParcelableArrayList("com.dallavan.KEY_LIST_BOOSTER_GAME", (ArrayList<? extends Parcelable>) apps);
            speedUpFragment.setArguments(bundle);

            // commitAllowingStateLoss lets the transaction go through even after the activity has
            // saved its state, at the cost of it not being restored.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container_view, speedUpFragment)
                    .addToBackStack(SpeedUpResultFragment.class.getSimpleName())
                    .commitAllowingStateLoss();
            // The boost time is stored only after the result screen is committed, so the early
            // returns above leave it unchanged.
            PrefsManager.getInstance().putLong("com.dallavan.KEY_TIME_BOOSTER_GAME", System.currentTimeMillis());
        }
    }
}
