/*
 * Bound service that scans for reclaimable storage and deletes it. startScan runs ScanCacheTask,
 * which sums per-app cache sizes for launcher apps and then walks external storage for .apk, .log,
 * .tmp and .temp files. It hands the listener sections in the order system cache (id 0), apk (1),
 * log (3), tmp (2). startClean runs CleanTask with that list: before M it asks the system to free
 * cache, and it empties each Android/data/<package>/cache folder, deletes the selected file
 * entries and reports the bytes freed. totalCacheSize and cleanableSize are shared by both tasks:
 * the scan fills them, and the clean reads cleanableSize and resets both.
 */
package com.dallavan.superapplocker.populartools.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.model.AppNotice;
import com.dallavan.superapplocker.model.Section;
import com.dallavan.superapplocker.util.DebugLog;
import com.dallavan.superapplocker.util.SizeFormatter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class CleanJunkService extends Service {

    /**
     * Bytes found by the latest scan, app caches plus apk, log and tmp files; reset when a scan
     * starts and after each clean.
     */
    private long totalCacheSize = 0;
    /**
     * App-cache bytes only; CleanTask counts them as freed before M.
     */
    private long cleanableSize = 0;

    /**
     * Reflective handles to PackageManager methods, looked up once in onCreate and left null if
     * the lookup fails; getSizeInfoMethod is used only below O and freeStorageMethod only below M.
     */
    private Method getSizeInfoMethod;
    private Method freeStorageMethod;
    private CleanJunkListener listener;
    private CleanJunkBinder binder = new CleanJunkBinder();

    public CleanJunkService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        try {
            // getClass on the returned PackageManager gives its concrete runtime class, so
            // getMethod searches the public methods that implementation actually has.
            getSizeInfoMethod = getPackageManager().getClass().getMethod(
                    "getPackageSizeInfo",
                    String.class,
                    IPackageStatsObserver.class
            );
            freeStorageMethod = getPackageManager().getClass().getMethod(
                    "freeStorageAndNotify",
                    long.class,
                    IPackageDataObserver.class
            );
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public void startScan() {
        // Plain execute puts the scan on AsyncTask's serial executor, so a scan and a clean
        // started with execute run one after the other rather than at once.
        new ScanCacheTask().execute();
    }

    /**
     * The list is expected in the order the scan returns: the section at index 0 is skipped by
     * cleanFiles, and the later sections hold file entries.
     */
    public void startClean(List<Section> scanCategories) {
        new CleanTask(scanCategories).execute();
    }

    public void setListener(CleanJunkListener listener) {
        this.listener = listener;
    }

    public long getTotalCacheSize() {
        return totalCacheSize;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed while the service is started, the system will not recreate it.
        return START_NOT_STICKY;
    }

    @SuppressLint("StaticFieldLeak")
    private class CleanTask extends AsyncTask<Void, Void, Long> {
        private List<Section> items;

        CleanTask(List<Section> items) {
            this.items = items;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts.
            if (listener != null) {
                listener.onCleanStart(CleanJunkService.this);
            }
        }

        @Override
        protected Long doInBackground(Void... voids) {
            return cleanFiles(voids);
        }

        @Override
        protected void onPostExecute(Long cleanedSize) {
            deliverResult(cleanedSize);
        }

        /**
         * Starts from the cache bytes counted by the last scan where the system is asked to free
         * them (before M), then adds the size of each selected file that is actually deleted.
         */
        protected Long cleanFiles(Void... voids) {
            // Before M, a scan that found 30 MB of app caches makes the count start at 30 MB
            // before any file is deleted; on M and later it starts at 0.
            long cleanedSize = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? cleanableSize : 0;

            final CountDownLatch latch = new CountDownLatch(1);
            StatFs sf = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            // Total size of the data partition, used as the amount to free. The cast to long comes
            // before the multiply: 2,000,000 blocks × 4096 bytes is 8,192,000,000, past the int
            // limit of 2,147,483,647.
            long allSpace = (long) sf.getBlockCount() * sf.getBlockSize();
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // Ask the system to free all cache space, then wait for its callback
                    freeStorageMethod.invoke(getPackageManager(), allSpace, new IPackageDataObserver.Stub() {
                        @Override
                        public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
                            latch.countDown();
                        }
                    });
                } else {
                    // On M and later no system request is made, so the latch is released at once
                    // and the await below returns immediately.
                    latch.countDown();
                }

                //清理外部存储
                final File externalDataDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data");
                // %s takes each package folder name, giving for example
                // ".../Android/data/com.example/cache".
                final String externalCacheDirPath = externalDataDir.getAbsolutePath() + "/%s/cache";
                if (externalDataDir.isDirectory()) {
                    // Null when the folder cannot be listed, e.g. without storage access.
                    File[] appDataDirs = externalDataDir.listFiles();
                    for (File appDataDir : appDataDirs == null ? new File[0] : appDataDirs) {
                        File deletePath = new File(String.format(externalCacheDirPath, appDataDir.getName()));
                        // With top true, a missing path or a plain file counts as success; false
                        // means something under that cache could not be deleted, and the loop logs
                        // it and moves on to the next package.
                        if (!deleteRecursively(deletePath, true)) {
                            //外部存储已经不可用
                            DebugLog.d("CleanJunkService", "External storage suddenly becomes unavailable");
                        }
                    }
                } else {
                    DebugLog.d("CleanJunkService", "External data directory is not a directory!");
                }

                // The wait comes after the external deletion, so the system's free request and the
                // file deletion overlap; before M it blocks with no timeout until
                // onRemoveCompleted fires.
                latch.await();

            } catch (InvocationTargetException | InterruptedException | IllegalAccessException e) {
                e.printStackTrace();
            }

            //清理apk/tmp/log
            File deletePath;
            // j starts at 1 to skip the system-cache section, whose children are app entries, not
            // files.
            for (int j = 1; j < items.size(); j++) {
                for (AppNotice item : items.get(j).children) {
                    // File types 1, 2 and 3 are the apk, tmp and log ids given to file entries in
                    // scanDirectory. For those entries, packageName holds the absolute path and
                    // size holds the file length.
                    if (item.fileType == 1 || item.fileType == 2 || item.fileType == 3) {
                        deletePath = new File(item.packageName);
                        // Only entries still selected and still on disk are deleted, and a failed
                        // delete adds nothing to the total.
                        if (item.selected && deletePath.exists()) {
                            if (deletePath.delete()) {
                                cleanedSize += item.size;
                            }
                        }
                    }
                }
            }

            return cleanedSize;
        }

        /**
         * Depth first: children go before their folder because File.delete fails on a non-empty
         * directory, and the cache folder itself is removed last. It stops and returns false at
         * the first failure.
         */
        private boolean deleteRecursively(File dir, boolean top) {
            if (dir == null || !dir.exists()) {
                return true;
            } else if (top && !dir.isDirectory()) {
                return true;
            }

            if (dir.isDirectory()) {
                File[] children = dir.listFiles();
                // listFiles returns null on an I/O error or when access is denied; the folder's
                // own delete below then fails if it still has contents.
                if (children != null) {
                    for (File child : children) {
                        if (!deleteRecursively(child, false)) {
                            return false;
                        }
                    }
                }
            }

            return dir.delete();
        }

        protected void deliverResult(Long cleanedSize) {
            // The reset makes getTotalCacheSize read 0 until the next scan, and stops a second
            // clean before M from counting the same cache bytes again.
            totalCacheSize = 0;
            cleanableSize = 0;

            if (listener != null) {
                listener.onCleanFinished(CleanJunkService.this, cleanedSize);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ScanCacheTask extends AsyncTask<Void, String, List<Section>> {
        private static final int LIMIT = 6;
        private List<Section> categories = new ArrayList<>();

        private Section apkCategory;
        private Section logCategory;
        private Section tmpCategory;

        /**
         * Gives each AppNotice, app or file, an id unique within one task; below O the callbacks
         * increment it under the apps lock.
         */
        private int itemCounter = 0;

        @Override
        protected void onPreExecute() {
            // Section ids 1, 3 and 2 match the file types given to apk, log and tmp entries in
            // scanDirectory and checked in cleanFiles.
            apkCategory = new Section(1, getString(R.string.apk_clean));
            logCategory = new Section(3, getString(R.string.log_clean));
            tmpCategory = new Section(2, getString(R.string.tmp_clean));

            if (listener != null) {
                listener.onScanStart(CleanJunkService.this);
            }
        }

        @Override
        protected List<Section> doInBackground(Void... voids) {
            return scanCaches(voids);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            publishScanStatus(values);
        }

        @Override
        protected void onPostExecute(List<Section> categories) {
            deliverCategories(categories);
        }

        protected List<Section> scanCaches(Void... voids) {
            // The shared totals are cleared first, so values left by an earlier scan or clean
            // never add to this one.
            totalCacheSize = 0;
            cleanableSize = 0;

            //系统缓存
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
            // Counted to the list size so the pre-O path waits for one stats callback per queried
            // entry; the O path does not use it.
            final CountDownLatch latch = new CountDownLatch(list.size());
            final List<AppNotice> apps = new ArrayList<>();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                StorageStatsManager stats = (StorageStatsManager) getSystemService(Context.STORAGE_STATS_SERVICE);
                StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                storageManager.getStorageVolumes();
                UserHandle user = Process.myUserHandle();
                // UUID_DEFAULT is the primary internal volume, so only cache on that volume is
                // counted.
                UUID uuid = StorageManager.UUID_DEFAULT;
                for (ResolveInfo resolveInfo : list) {
                    String pkgName = resolveInfo.activityInfo.packageName;
                    // The service's own package is never listed or counted.
                    if (pkgName.equals(getPackageName())) {
                        continue;
                    }
                    try {
                        StorageStats storageStats = stats.queryStatsForPackage(uuid, pkgName, user);

                        // Unlike the pre-O path, this path adds every app, including those with
                        // zero cache bytes.
                        apps.add(new AppNotice(
                                itemCounter++,
                                pkgName,
                                getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA)).toString(),
                                getPackageManager().getApplicationIcon(pkgName),
                                storageStats.getCacheBytes()
                        ));

                        cleanableSize += storageStats.getCacheBytes();
                        totalCacheSize += storageStats.getCacheBytes();

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // publishProgress called from this background thread reaches onProgressUpdate
                    // on the main thread; section 0 is the system-cache section.
                    publishProgress(pkgName, String.valueOf(0), SizeFormatter.formatSize(cleanableSize));
                }

            } else {
                try {
                    for (final ResolveInfo resolveInfo : list) {
                        // Each invoke returns at once and the stats arrive later in callbacks on
                        // other threads, so the apps list, itemCounter and the totals are changed
                        // only while holding the apps lock.
                        getSizeInfoMethod.invoke(getPackageManager(), resolveInfo.activityInfo.packageName, new IPackageStatsObserver.Stub() {
                            @Override
                            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                                synchronized (apps) {
                                    String pkgName = pStats.packageName;
                                    // Callbacks for this app and failed callbacks still publish
                                    // progress and count down the latch, so the await below is not
                                    // left waiting on them.
                                    if (!pStats.packageName.equals(getPackageName()) && succeeded) {
                                        if (pStats.cacheSize > 0) {
                                            try {
                                                apps.add(new AppNotice(
                                                        itemCounter++,
                                                        pkgName,
                                                        getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA)).toString(),
                                                        getPackageManager().getApplicationIcon(pkgName),
                                                        pStats.cacheSize
                                                ));

                                                cleanableSize += pStats.cacheSize;
                                                totalCacheSize += pStats.cacheSize;
                                            } catch (PackageManager.NameNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    publishProgress(pkgName, String.valueOf(0), SizeFormatter.formatSize(cleanableSize));
                                }

                                synchronized (latch) {
                                    latch.countDown();
                                }
                            }
                        });
                    }

                    // Blocks with no timeout until every queried entry has reported.
                    latch.await();

                } catch (InvocationTargetException | InterruptedException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            Collections.sort(apps);
            // At this point getTotalCacheSize holds only app-cache bytes, because the file walk
            // has not run yet.
            Section systemCategory = new Section(0, getString(R.string.system_cache), getTotalCacheSize(), apps);
            categories.add(systemCategory);

            //外部存储里的垃圾
            final File externalStorage = Environment.getExternalStorageDirectory();
            if (externalStorage != null) {
                // Walks the whole external storage tree; depth only grows and does not limit the
                // walk.
                scanDirectory(externalStorage, 0);
            }

            // Together with the system section this gives the order 0, 1, 3, 2 that startClean and
            // cleanFiles depend on.
            categories.add(apkCategory);
            categories.add(logCategory);
            categories.add(tmpCategory);

            return categories;
        }

        protected void publishScanStatus(String... values) {
            if (listener != null) {
                // values holds the package name or file path, the section id as text (parsed back
                // here), and the formatted running total.
                listener.onScanProgress(CleanJunkService.this, values[0], Integer.parseInt(values[1]), values[2]);
            }
        }

        protected void deliverCategories(List<Section> sections) {
            if (listener != null) {
                for (Section section : sections) {
                    // A zero byte total unchecks the section. This only happens when a listener is
                    // set.
                    if (section.totalSize == 0) {
                        section.checked = false;
                    }
                }

                listener.onScanFinished(CleanJunkService.this, sections);
            }
        }

        private void scanDirectory(File dir, int depth) {
            if (dir == null || !dir.exists()) {
                return;
            }

            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }

            AppNotice notice;
            for (File file : files) {
                if (file.isFile()) {
                    String name = file.getName();
                    notice = null;
                    if (name.endsWith(".apk")) {
                        notice = new AppNotice(itemCounter++, 1,
                                name, file.getAbsolutePath(), file.length());
                        apkCategory.children.add(notice);
                        // The section's totalSize holds its running byte total, and the entry's
                        // size holds the file length.
                        apkCategory.totalSize += notice.size;

                        publishProgress(file.getAbsolutePath(), String.valueOf(1), SizeFormatter.formatSize(apkCategory.totalSize));

                    } else if (name.endsWith(".log")) {
                        notice = new AppNotice(itemCounter++, 3,
                                name, file.getAbsolutePath(), file.length());
                        logCategory.children.add(notice);
                        logCategory.totalSize += notice.size;

                        // Log and tmp progress both report section 3 with their combined total, so
                        // 2 MB of logs plus 1 MB of tmp files shows as 3 MB under one group.
                        publishProgress(file.getAbsolutePath(), String.valueOf(3),
                                SizeFormatter.formatSize(logCategory.totalSize + tmpCategory.totalSize));

                    } else if (name.endsWith(".tmp") || name.endsWith(".temp")) {
                        notice = new AppNotice(itemCounter++, 2,
                                name, file.getAbsolutePath(), file.length());
                        tmpCategory.children.add(notice);
                        tmpCategory.totalSize += notice.size;

                        publishProgress(file.getAbsolutePath(), String.valueOf(3),
                                SizeFormatter.formatSize(logCategory.totalSize + tmpCategory.totalSize));
                    }

                    if (notice != null) {
                        // File bytes go into totalCacheSize but not cleanableSize, so the pre-M
                        // clean count includes only app caches.
                        totalCacheSize += notice.size;
                    }

                } else {
                    // Anything that is not a regular file is walked as a folder; for non-folders
                    // listFiles returns null and the call returns early.
                    scanDirectory(file, depth + 1);
                }
            }
        }
    }

    public class CleanJunkBinder extends Binder {
        public CleanJunkService getService() {
            return CleanJunkService.this;
        }
    }

    public interface CleanJunkListener {
        void onScanStart(Context context);

        void onScanProgress(Context context, String pkgName, int section, String bytes);

        void onScanFinished(Context context, List<Section> categories);

        void onCleanStart(Context context);

        void onCleanFinished(Context context, long cleanedSize);
    }
}
