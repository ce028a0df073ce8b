/*
 * Reads device state on demand: free and total bytes of the internal data partition and of shared
 * external storage, total and available RAM, battery charge, and per-process CPU time. Each method
 * queries the system anew and keeps no state. getRunningApps combines the launcher activity list
 * with running processes and getProcessCpuTime, which parses the process's /proc stat file;
 * killBackgroundApps asks the system to end every listed process except this app's own.
 */
package com.dallavan.superapplocker.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;

import com.dallavan.superapplocker.MyApplication;
import com.dallavan.superapplocker.model.RatedAppItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class SystemInfo {
    /**
     * Only the fully mounted state counts; any other state makes the external methods return 0.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Bytes are free blocks times block size, e.g. 1,000,000 blocks of 4,096 bytes gives
     * 4,096,000,000; multiplying the int block count by the long blockSize widens it to long, so
     * the product does not overflow int.
     */
    public static long getInternalAvailableBytes() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        return stat.getAvailableBlocks() * blockSize;
    }

    /**
     * Same calculation with the total block count, giving the partition's full size instead of its
     * free space.
     */
    public static long getInternalTotalBytes() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        return stat.getBlockCount() * blockSize;
    }

    /**
     * Returns 0 when external storage is not mounted, which callers cannot tell apart from a full
     * volume.
     */
    public static long getExternalAvailableBytes() {
        long availableBytes = 0;
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            availableBytes = stat.getAvailableBlocks() * blockSize;
        }
        return availableBytes;
    }

    public static long getExternalTotalBytes() {
        long totalBytes = 0;
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            totalBytes = stat.getBlockCount() * blockSize;
        }
        return totalBytes;
    }

    /**
     * The value comes from a MemoryInfo snapshot filled by ActivityManager and is in bytes;
     * getAvailableRam reads availMem from its own snapshot the same way.
     */
    public static long getTotalRam(Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.totalMem;
    }

    public static long getAvailableRam(Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.availMem;
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver, so nothing stays
     * registered. The percent is level divided by scale times 100, truncated by the int cast, e.g.
     * level 50 of scale 100 gives 50. With no intent both values are -1, which divides to 1 and
     * reports 100.
     */
    public static int getBatteryPercent(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        return (int) ((((float) level) / ((float) (batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1))) * 100.0f);
    }

    /**
     * Same ratio without scaling, e.g. 0.5 for level 50 of 100; with no intent it yields 1.0.
     */
    public static float getBatteryLevelFraction(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        return ((float) level) / ((float) (batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1));
    }

    /**
     * Asks the system to kill background processes for each package from
     * ProcessManager.getRunningProcesses, skipping entries without a package name and this app
     * itself. The loop sits in one try, so the first exception ends it and later packages are left
     * alone. killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission.
     */
    public static void killBackgroundApps(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Iterator it = ProcessManager.getRunningProcesses().iterator();
            while (it.hasNext()) {
                ProcessManager.Process info = (ProcessManager.Process) it.next();
                if (info.getPackageName() != null && !info.getPackageName().equals(context.getPackageName())) {
                    DebugLog.d("xxxxxx", info.getPackageName());
                    activityManager.killBackgroundProcesses(info.getPackageName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns running, launchable apps other than this one. Launcher packages are gathered first;
     * each running app process is then kept only if its package is among them, its label is not
     * yet listed and its CPU time is above 0. A process whose application info lookup throws
     * NameNotFoundException is skipped.
     */
    public static ArrayList<RatedAppItem> getRunningApps(Context context) {
        ArrayList<RatedAppItem> listApps = new ArrayList();
        ArrayList<String> packages = new ArrayList();
        PackageManager packageManager = context.getPackageManager();
        Intent action = new Intent(Intent.ACTION_MAIN, null);
        action.addCategory(Intent.CATEGORY_LAUNCHER);
        Iterator launcherIterator = packageManager.queryIntentActivities(action, 0).iterator();
        while (launcherIterator.hasNext()) {
            ResolveInfo launcherInfo = (ResolveInfo) launcherIterator.next();
            if (!packages.contains(launcherInfo.activityInfo.packageName)) {
                packages.add(launcherInfo.activityInfo.packageName);
            }
        }
        Iterator it = ProcessManager.getRunningAppProcesses().iterator();
        while (it.hasNext()) {
            ProcessManager.Process info = (ProcessManager.Process) it.next();
            try {
                // The own-app test is a substring match, so any package whose name contains this
                // app's package name is skipped as well.
                if (!info.getPackageName().contains(MyApplication.getContext().getPackageName()) && packages.contains(info.getPackageName())) {
                    ApplicationInfo appInfo = info.getApplicationInfo(context, PackageManager.GET_UNINSTALLED_PACKAGES);
                    boolean alreadyListed = false;
                    Iterator appIterator = listApps.iterator();
                    while (true) {
                        if (!appIterator.hasNext()) {
                            break;
                        }
                        // Duplicates are found by label, so two processes of one app, or two apps
                        // sharing a label, yield one entry carrying the first one's CPU time.
                        if (((RatedAppItem) appIterator.next()).getTitle().equals(appInfo.loadLabel(packageManager).toString())) {
                            alreadyListed = true;
                            break;
                        }
                    }
                    if (!alreadyListed) {
                        long time = getProcessCpuTime(info.pid);
                        if (time > 0) {
                            RatedAppItem ratedApp = new RatedAppItem();
                            ratedApp.setTitle(appInfo.loadLabel(packageManager).toString());
                            ratedApp.setIcon(appInfo.loadIcon(packageManager));
                            ratedApp.setTime(time);
                            listApps.add(ratedApp);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return listApps;
    }

    /**
     * Reads the whole /proc/<pid>/stat text, splits it on single spaces and sums the fields at
     * indexes 13 to 16, which are in clock ticks. An unreadable file or a line with fewer than 17
     * fields returns 0, and each non-numeric field adds 0 through parseLongSafe.
     */
    public static long getProcessCpuTime(int pid) {
        String stat = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream("/proc/" + pid + "/stat");
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int read;
            while ((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            stat = output.toString();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (stat == null) {
            return 0;
        }
        String[] fields = stat.split(" ");
        if (fields.length >= 17) {
            // utime + stime + cutime + cstime
            return parseLongSafe(fields[13]) + parseLongSafe(fields[14]) + parseLongSafe(fields[15]) + parseLongSafe(fields[16]);
        }
        return 0;
    }

    /**
     * Maps unparsable text to 0, so one bad field lowers the sum instead of failing the whole
     * read.
     */
    private static long parseLongSafe(String num) {
        try {
            return Long.parseLong(num);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
