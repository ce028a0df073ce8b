/*
 * Lists launchable apps so the user can tick which ones to lock, then passes the ticked entries to
 * an OnLockSelectListener and pops itself off the back stack. onViewCreated starts an AsyncTask
 * that queries launcher activities sorted by display name and builds one AppEntry for each app.
 * The task buckets the entries into section lists, flattens those into entries and visibleEntries,
 * and binds them to an AppLockAdapter on the UI thread. Each entry's muted flag is its tick state:
 * it is read from and written to AppLockSettings, counted for the lock button label, and collected
 * when that button is clicked.
 */
package com.dallavan.superapplocker.applock.preview;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.adapter.AppInfoAdapter;
import com.dallavan.superapplocker.adapter.AppLockAdapter;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.model.AppEntry;
import com.dallavan.superapplocker.util.AppConstants;
import com.dallavan.superapplocker.util.AppListHelper;
import com.dallavan.superapplocker.util.DebugLog;
import com.dallavan.superapplocker.util.LockItemRegistry;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PickLockFragment extends BaseContextFragment {
    private static final int REQUEST_CODE_PICK = 1111;

    private ProgressBar progressBar;
    private Toolbar toolbar;
    private RecyclerView appList;
    private PackageManager packageManager;
    /**
     * The flattened list, in section order, that the adapter shows; it is rebuilt by each load.
     */
    private ArrayList<AppEntry> entries;
    /**
     * addSectionItems adds to this list only in MODE_VISIBLE, and every call in loadApps uses that
     * mode, so it gets the same entries as entries.
     */
    private ArrayList<AppEntry> visibleEntries;
    private ArrayList<AppEntry> selectedEntries;
    /**
     * Keyed by the AppInfoAdapter section constants; it is filled and then cleared inside the
     * background load.
     */
    private HashMap<Integer, List<AppEntry>> sections;
    private MaterialSearchView searchView;
    private Toolbar actionToolbar;
    private Menu menu;
    private AppLockAdapter adapter;
    private TextView lockButton;

    boolean changed;
    private static final int SECTION_ADVANCED = 0;
    private static final int SECTION_SYSTEM = 1;
    private static final int SECTION_THIRD_PARTY = 2;
    private static final int MODE_VISIBLE = 0;
    private static final int MODE_HIDDEN = 1;
    private static final int MODE_ALL = 2;
    private static final int SORT_DEFAULT = 0;
    private static final int SORT_ASC = 1;
    private AlertDialog dialog;
    private OnLockSelectListener listener;
    /**
     * Collects package names as they are ticked, plus START_FIRST_APP_KEY-prefixed names from
     * markDefaultExcluded.
     */
    private List<String> lockedPackages = new ArrayList<>();
    private int pendingCount;
    public static AppEntry pendingEntry;
    /**
     * Static, so it stays true across instances once any load has bound its adapter.
     */
    public static boolean loaded;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pick_lock_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initToolbar(view);
        // lockButton is assigned after loadApps has started, but onPostExecute is posted to the
        // main thread and cannot run before this method returns, so updateLockButton finds it set.
        lockButton = view.findViewById(R.id.lock_content);
    }

    public void setListener(OnLockSelectListener listener) {
        this.listener = listener;

    }

    private void initToolbar(View view) {
        actionToolbar = (Toolbar) view.findViewById(R.id.toolbar);

    }

    /**
     * Counts the entries whose muted flag is set: with three apps ticked it returns 3. It scans
     * the whole list on each call.
     */
    private int countSelected() {
        int num = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).muted) {
                num++;
            }
        }
        return num;
    }


    private void initViews(View view) {
        progressBar = view.findViewById(R.id.progessBarLoad);
        loadApps(view);
    }

    /**
     * root is captured so that onPostExecute can find listApp after the background work finishes.
     */
    private void loadApps(View root) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Without a context the whole load is skipped, and entries stays unset.
                if (context != null) {
                    packageManager = context.getPackageManager();
                    AppListHelper.getSettingsPackage(context);
                    String pkgName = context.getPackageName();
                    // The section lists must exist before the loop, because entries are added to
                    // them only when their list is non-null.
                    resetSectionMap();

                    entries = new ArrayList<>();
                    visibleEntries = new ArrayList<>();
                    selectedEntries = new ArrayList<>();

                    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    List<ResolveInfo> resInfos = packageManager.queryIntentActivities(mainIntent, 0);
                    // Sorting happens here, and each section list keeps insertion order, so every
                    // section stays in display-name order.
                    Collections.sort(resInfos, new ResolveInfo.DisplayNameComparator(packageManager));

                    for (ResolveInfo resInfo : resInfos) {
                        AppEntry entry = new AppEntry();
                        entry.appName = resInfo.activityInfo.applicationInfo.loadLabel(packageManager).toString();
                        entry.packageName = resInfo.activityInfo.packageName;


                        // This app's own package and one fixed package are skipped before an icon
                        // is loaded, so they never get an entry.
                        if (context != null && (entry.packageName.equals(pkgName) || entry.packageName.equals("com.google.android.googlequicksearchbox")))
                            continue;

                        entry.icon = resInfo.loadIcon(packageManager);
                        // Default-excluded packages are marked locked and placed in the system
                        // section; every other app goes to the third-party section.
                        if (isDefaultExcluded(entry.packageName)) {
                            entry.locked = true;
                            // The AppInfoAdapter values systemSection and thirdPartySection serve as
                            // section keys; default-excluded packages go into the systemSection
                            // section and all others into thirdPartySection.
                            entry.group = AppInfoAdapter.systemSection;
                            if (sections != null && sections.get(AppInfoAdapter.systemSection) != null)
                                sections.get(AppInfoAdapter.systemSection).add(entry);
                        } else {
                            entry.locked = false;
                            entry.group = AppInfoAdapter.thirdPartySection;
                            if (sections != null && sections.get(AppInfoAdapter.thirdPartySection) != null)
                                sections.get(AppInfoAdapter.thirdPartySection).add(entry);
                        }
                        // The tick state starts from the flag stored for the package.
                        if (context != null)
                            entry.muted = AppLockSettings.getFlag(context, entry.packageName);

                        PackageInfo packageInfo = null;
                        // Install time, version name and APK size come from the package manager.
                        // The size is the file length of publicSourceDir. On NameNotFoundException
                        // these keep their defaults, but the entry stays in its section because it
                        // was added before this block.
                        try {
                            packageInfo = packageManager.getPackageInfo(entry.packageName, 0);
                            entry.installTime = packageInfo.firstInstallTime;
                            entry.versionName = packageInfo.versionName;
                            if (packageManager != null) {
                                ApplicationInfo appInfo = packageManager.getApplicationInfo(entry.packageName, 0);
                                File appFile = new File(appInfo.publicSourceDir);
                                entry.apkSize = appFile.length();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                    DebugLog.d("INFOOOOOOOOO " + context);
                    // Section order sets list order: advancedSection, then systemSection, then
                    // thirdPartySection. The advancedSection section is never filled in this
                    // method, so it adds nothing.
                    addSectionItems(MODE_VISIBLE, AppInfoAdapter.advancedSection);
                    addSectionItems(MODE_VISIBLE, AppInfoAdapter.systemSection);
                    addSectionItems(MODE_VISIBLE, AppInfoAdapter.thirdPartySection);

                    // Runs after flattening because markDefaultExcluded addresses entries by
                    // position. It forces muted to true for default-excluded packages, overriding
                    // the stored flag.
                    for (int i = 0; i < entries.size(); i++) {
                        markDefaultExcluded(entries.get(i).packageName, i);

                    }

                    // The sections only fix the order; once entries is built the map is emptied.
                    sections.clear();

                    LockItemRegistry.initItems();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // If the fragment lost its context during the load, nothing is bound and loaded
                // stays unchanged.
                if (context != null) {
                    loaded = true;
                    progressBar.setVisibility(View.INVISIBLE);
                    // Ticking an app persists its flag right away, records its name when ticked,
                    // and refreshes the lock button count.
                    adapter = new AppLockAdapter(context, entries, new AppInfoAdapter.OnAppActionListener() {
                        @Override
                        public void onLockToggled(AppEntry entry, boolean checked) {
                            entries.get(entries.indexOf(entry)).muted = checked;
                            if (visibleEntries != null)
                                visibleEntries.get(visibleEntries.indexOf(entry)).muted = checked;
                            AppLockSettings.setFlag(context, entry.packageName, checked);

                            if (checked) {
                                lockedPackages.add(entry.packageName);

                            }
                            updateLockButton();
                        }

                        @Override
                        public void onAppSelected(AppEntry entry) {
                        }

                        @Override
                        public void onPositionSelected(int position) {
                        }
                    });

                    if (context != null) {
                        appList = (RecyclerView) root.findViewById(R.id.listApp);
                        appList.setLayoutManager(new LinearLayoutManager(context));
                        appList.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_slide_right));
                        appList.setAdapter(adapter);
                        updateLockButton();

                    }
                }

            }

        }.execute();


    }

    /**
     * A linear scan that returns true if the package equals any entry of defaultExcludedPackages;
     * it keeps looping after a match.
     */
    private boolean isDefaultExcluded(String packageName) {
        boolean result = false;
        for (int i = 0; i < AppConstants.defaultExcludedPackages.length; i++) {
            if (packageName.equals(AppConstants.defaultExcludedPackages[i])) {
                result = true;
            }
        }
        return result;
    }

    /**
     * With zero ticked apps the button is gray, not clickable, and shows the plain label.
     * Otherwise it is green and shows the count: two ticked apps give the label followed by "
     * (2)". The click listener is set only in the non-zero branch.
     */
    private void updateLockButton() {
        String lockText = getString(R.string.lock);
        if (countSelected() == 0) {
            lockButton.setClickable(false);
            lockButton.setBackgroundResource(R.drawable.bg_button_gray);
            lockButton.setText(R.string.lock);
        } else {
            lockButton.setClickable(true);
            lockButton.setBackgroundResource(R.drawable.bg_button_green);
            lockButton.setText(lockText + " " + "(" + countSelected() + ")");
            lockButton.setOnClickListener(this::lockSelectedApps);
        }
    }

    /**
     * Adds every ticked entry to selectedEntries and stores its flag as true, then hands the list
     * to the listener if one is set. The back stack is popped whether or not a listener exists.
     */
    private void lockSelectedApps(View view) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).muted) {
                selectedEntries.add(entries.get(i));
                com.dallavan.superapplocker.applock.AppLockSettings.setFlag(context, entries.get(i).packageName, true);
            }
        }
        if (listener != null) {
            for (int i = 0; i < selectedEntries.size(); i++) {
                if (!selectedEntries.get(i).muted) {
                    selectedEntries.remove(i);
                }
            }
            listener.onEntriesSelected(selectedEntries);
        }
        this.getFragmentManager().popBackStack();
    }

    /**
     * Receives the entries chosen when the lock button is clicked.
     */
    public interface OnLockSelectListener {
        void onEntriesSelected(ArrayList<AppEntry> entries);

    }

    /**
     * For a default-excluded package, ticks the entry at index and records the package name
     * prefixed with START_FIRST_APP_KEY.
     */
    private void markDefaultExcluded(String packageName, int index) {
        for (int i = 0; i < AppConstants.defaultExcludedPackages.length; i++) {
            if (packageName.equals(AppConstants.defaultExcludedPackages[i])) {
                entries.get(index).muted = true;
                String startFirstAppKey = AppLockSettings.START_FIRST_APP_KEY + packageName;
                lockedPackages.add(startFirstAppKey);
            }
        }
    }

    /**
     * Puts an empty list under each of the three section keys so that the loop and addSectionItems
     * find non-null lists.
     */
    private void resetSectionMap() {
        sections = new HashMap<>();
        sections.put(AppInfoAdapter.advancedSection, new ArrayList<AppEntry>());
        sections.put(AppInfoAdapter.systemSection, new ArrayList<AppEntry>());
        sections.put(AppInfoAdapter.thirdPartySection, new ArrayList<AppEntry>());
    }


    /**
     * Appends one section's entries to entries, and also to visibleEntries in MODE_VISIBLE. It
     * returns early if any list or the section is missing. Calling it once per section in sequence
     * fixes the list order.
     */
    public void addSectionItems(int mode, int index) {
        if (entries == null || visibleEntries == null || sections == null || sections.get(index) == null) {
            return;
        }

        List<AppEntry> section = sections.get(index);
        for (int i = 0; i < section.size(); ++i) {
            AppEntry entry = section.get(i);
            // Only the first entry of each section is pinned. For a system section holding A and
            // B, A gets pinned true and B false, and both get the system_app category.
            if (i == 0) {
                entry.pinned = true;
            } else {
                entry.pinned = false;
            }
            // Any index other than the advanced or system keys gets the third-party label.
            if (index == AppInfoAdapter.advancedSection) {
                entry.category = getString(R.string.advanced);
            } else if (index == AppInfoAdapter.systemSection) {
                entry.category = getString(R.string.system_app);
            } else {
                entry.category = getString(R.string.third_app);
            }
            entries.add(entry);
            if (mode == MODE_VISIBLE) {
                visibleEntries.add(entry);
            }
        }
    }
}
