/*
 * Builds app lists for the UI from the package manager and from running-process data.
 * getInstalledApps returns launcher entries of non-system apps other than this one, sorted by
 * label, with install time, version and APK size. getRunningApps and getRunningAppsMemory first
 * collect running packages grouped with their pids. They take these from ProcessManager and fall
 * back to running services (before Android O) or recent daily usage stats (O and later) when that
 * list is empty. They then keep only launcher entries whose package is in the set. The
 * PackageManager and ActivityManager are cached in static fields and created on first use.
 */
package com.dallavan.superapplocker.util;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Debug;

import com.dallavan.superapplocker.MyApplication;
import com.dallavan.superapplocker.model.AppEntry;
import com.dallavan.superapplocker.model.AppNameItem;
import com.dallavan.superapplocker.model.NamedIdList;
import com.dallavan.superapplocker.model.RecentAppItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class AppListHelper {

    /**
     * Set lazily by getRunningApps and getRunningAppsMemory. getRunningServiceApps reads it
     * without a null check, so it must only run after one of those has set it.
     */
    private static ActivityManager activityManager;
    /**
     * Shared PackageManager from the application context, created on first use by any public
     * lister; initialisation is not synchronized.
     */
    private static PackageManager packageManager;

    public static List<AppEntry> getInstalledApps() {
        if (packageManager == null) {
            packageManager = MyApplication.getContext().getPackageManager();
        }

        List<AppEntry> apps = new ArrayList<>();

        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Matches every MAIN/LAUNCHER activity, so an app with several launcher activities yields
        // one entry per activity.
        List<ResolveInfo> packages = packageManager.queryIntentActivities(intent, 0);
        // Sorting happens before filtering, so the returned list keeps label order.
        Collections.sort(packages, new ResolveInfo.DisplayNameComparator(packageManager));

        for (ResolveInfo resolveInfo : packages) {
            // Skip core apps
            if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }

            AppEntry appEntry = new AppEntry();
            appEntry.appName = resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager).toString();
            appEntry.packageName = resolveInfo.activityInfo.packageName;

            // Leaves this app itself out of the list; the label has already been loaded by this
            // point.
            if (appEntry.packageName.equals(MyApplication.getContext().getPackageName())) {
                continue;
            }

            appEntry.icon = resolveInfo.loadIcon(packageManager);
            // Every entry starts unlocked; no stored lock state is read here.
            appEntry.locked = false;
            try {
                // If the package is gone by the time of this lookup, NameNotFoundException skips
                // it. The add sits last in the try, so only fully filled entries are returned.
                PackageInfo packageInfo = packageManager.getPackageInfo(appEntry.packageName, 0);
                appEntry.installTime = packageInfo.firstInstallTime;
                appEntry.versionName = packageInfo.versionName;

                ApplicationInfo appInfo = packageManager.getApplicationInfo(appEntry.packageName, 0);
                File file = new File(appInfo.publicSourceDir);
                // Size in bytes of the file at publicSourceDir; File.length gives 0 when the file
                // cannot be read.
                appEntry.apkSize = file.length();
                apps.add(appEntry);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return apps;
    }

    public static List<AppNameItem> getRunningApps() {
        if (packageManager == null) {
            packageManager = MyApplication.getContext().getPackageManager();
        }

        if (activityManager == null) {
            activityManager = (ActivityManager) MyApplication.getContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
        }

        List<AppNameItem> allApps = new ArrayList<>();
        List<NamedIdList> recentApps;
        try {

            // The process list is tried first; only an empty result switches to the service or
            // usage-stats source.
            recentApps = getRunningProcessApps();
            if (recentApps.size() == 0) {
                recentApps = getRunningServiceApps();
            }

            if (recentApps.size() > 0) {
                NamedIdList currentApp;

                final Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                final List<ResolveInfo> packages = packageManager.queryIntentActivities(intent, 0);


                String packageName;
                for (ResolveInfo resolveInfo : packages) {
                    packageName = resolveInfo.activityInfo.packageName;

                    // Case-insensitive linear scan of the grouped running packages for each
                    // launcher entry; null means not running.
                    currentApp = findAppByPackage(recentApps, packageName);
                    // Skip apps that are not running
                    if (currentApp == null) {
                        continue;
                    }

                    AppNameItem appEntry = new AppNameItem();
                    appEntry.setTitle(resolveInfo.loadLabel(packageManager).toString());
                    appEntry.setIcon(resolveInfo.loadIcon(packageManager));
                    // Running entries are returned preselected.
                    appEntry.setSelected(true);

                    allApps.add(appEntry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allApps;
    }

    public static List<RecentAppItem> getRunningAppsMemory() {
        if (packageManager == null) {
            packageManager = MyApplication.getContext().getPackageManager();
        }

        if (activityManager == null) {
            activityManager = (ActivityManager) MyApplication.getContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
        }

        List<RecentAppItem> allApps = new ArrayList<>();
        List<NamedIdList> recentApps;
        try {

            recentApps = getRunningProcessApps();
            if (recentApps.size() == 0) {
                recentApps = getRunningServiceApps();
            }

            if (recentApps.size() > 0) {

                final Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                final List<ResolveInfo> packages = packageManager.queryIntentActivities(intent, 0);


                String packageName;
                for (ResolveInfo resolveInfo : packages) {
                    packageName = resolveInfo.activityInfo.packageName;
                    NamedIdList app = findAppByPackage(recentApps, packageName);
                    // Skip apps that are not running
                    if (app == null) {
                        continue;
                    }
                    // getProcessMemoryInfo takes an int array, so the boxed pid list is copied.
                    // Usage-stats entries carry no pids, so their array is empty and memory stays
                    // 0.
                    int[] pids = new int[app.ids.size()];
                    for (int i = 0; i < app.ids.size(); i++) {
                        pids[i] = app.ids.get(i);
                    }

                    Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(pids);
                    long memory = 0;
                    if (memoryInfos != null) {
                        for (int i = 0; i < memoryInfos.length; i++) {
                            // getTotalPrivateDirty reports kilobytes; times 1024 gives bytes, e.g.
                            // 2048 KB becomes 2,097,152 bytes.
                            memory += memoryInfos[i].getTotalPrivateDirty() * 1024;
                        }
                    }

                    // Before Android O an entry with no measured memory is dropped. From O on
                    // every running entry is kept, even with 0 bytes, because the usage-stats
                    // fallback supplies no pids.
                    if (memory > 0L || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        RecentAppItem appEntry = new RecentAppItem();
                        appEntry.setTitle(resolveInfo.loadLabel(packageManager).toString());
                        appEntry.setSubtitle(resolveInfo.activityInfo.packageName);
                        appEntry.setIcon(resolveInfo.loadIcon(packageManager));
                        appEntry.setMemorySize(memory); //set memory size
                        appEntry.setSelected(true);

                        allApps.add(appEntry);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allApps;
    }

    /**
     * Groups running processes by package in first-seen order and skips this app. For example,
     * pids 101 and 205 of "com.a" become one NamedIdList "com.a" with ids [101, 205].
     */
    private static List<NamedIdList> getRunningProcessApps() {
        String ourPackage = MyApplication.getContext().getPackageName();

        List<ProcessManager.Process> processes = ProcessManager.getRunningProcesses();

        Map<String, NamedIdList> apps = new LinkedHashMap<>();
        NamedIdList currentApp;
        String pkg;
        ProcessManager.Process process;
        for (int i = 0, size = processes.size(); i < size; i++) {
            process = processes.get(i);

            pkg = process.getPackageName();
            if (pkg.equals(ourPackage)) continue;

            currentApp = apps.get(pkg);
            if (currentApp == null) {
                currentApp = new NamedIdList(pkg);
                apps.put(pkg, currentApp);
            }

            currentApp.addId(process.pid);
        }

        return new ArrayList<>(apps.values());
    }

    private static List<NamedIdList> getRunningServiceApps() {
        String ourPackage = MyApplication.getContext().getPackageName();
        Map<String, NamedIdList> apps = new LinkedHashMap<>();
        NamedIdList currentApp;

        // Before Android O, up to 500 running services are grouped by package with each service's
        // pid, the same way as processes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(500);
            String pkg;
            ActivityManager.RunningServiceInfo service;
            for (int i = 0, size = runningServices.size(); i < size; i++) {

                service = runningServices.get(i);

                pkg = service.service.getPackageName();
                if (pkg.equals(ourPackage)) continue;

                currentApp = apps.get(pkg);
                if (currentApp == null) {
                    currentApp = new NamedIdList(pkg);
                    apps.put(pkg, currentApp);
                }

                currentApp.addId(service.pid);
            }

        } else {
            try {
                UsageStatsManager usageStatsManager =
                        (UsageStatsManager) MyApplication.getContext()
                                .getSystemService(Context.USAGE_STATS_SERVICE);
                // The query covers the last 100,000,000 ms (about 27.8 hours) in daily buckets;
                // packages are added with no pids.
                long now = System.currentTimeMillis();
                List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats
                        (UsageStatsManager.INTERVAL_DAILY,
                                now - 100_000_000, now);
                if (usageStatsList != null && usageStatsList.size() > 0) {
                    for (UsageStats usageStats : usageStatsList) {
                        String pkg = usageStats.getPackageName();
                        if (pkg.equals(ourPackage)) continue;

                        // A package can appear in several buckets; the map keeps it only once.
                        currentApp = apps.get(pkg);

                        if (currentApp == null) {
                            currentApp = new NamedIdList(pkg);
                            apps.put(pkg, currentApp);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new ArrayList<>(apps.values());
    }

    /**
     * Returns the first case-insensitive name match or null; any exception during the scan also
     * yields null.
     */
    private static NamedIdList findAppByPackage(List<NamedIdList> apps, String packageName) {
        try {
            for (NamedIdList app : apps) {
                if (app.name.equalsIgnoreCase(packageName)) {
                    return app;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Return the package name of the system Settings app
     *
     * @param context: current context
     * @return : package name
     */
    public static String getSettingsPackage(Context context) {
        // Resolves the Settings action with MATCH_DEFAULT_ONLY and takes the first match; an empty
        // string means nothing handled it.
        final Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfos != null && resInfos.size() != 0) {
            return resInfos.get(0).activityInfo.packageName;
        }
        return "";
    }
}
