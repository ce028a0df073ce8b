/*
 * Bound service that lists running apps with their memory sizes and kills background processes. A
 * client binds, sets a PhoneBoostListener and calls startScan; BoostScanTask loads the apps off
 * the main thread and delivers them through onAppsLoaded. boostApps sums the memory sizes of the
 * items it is given, kills background apps on a new thread and reports that sum after two seconds
 * through onBoostDone.
 */
package com.dallavan.superapplocker.populartools.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.dallavan.superapplocker.model.RecentAppItem;
import com.dallavan.superapplocker.util.AppListHelper;
import com.dallavan.superapplocker.util.SystemInfo;

import java.util.List;

public class PhoneBoostService extends Service {

    ActivityManager activityManager = null;
    PackageManager packageManager = null;
    Context appContext;

    private PhoneBoostListener listener;
    private PhoneBoostBinder binder = new PhoneBoostBinder();

    public PhoneBoostService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {

        appContext = getApplicationContext();

        // If the lookups throw, the managers stay null.
        try {
            activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            packageManager = getApplicationContext().getPackageManager();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The reported size is the sum of each item's getMemorySize value. It is fixed before memory
     * is freed, so it is what the caller passed in, not a measured result. An empty list reports 0.
     */
    public void boostApps(List<RecentAppItem> items) {
        // For example, items reporting 120 and 80 give a reported total of 200.
        long cleanedSize = 0;
        for (RecentAppItem item : items) {
            cleanedSize += item.getMemorySize();
        }

        final long boostedSize = cleanedSize;

        new Thread(() -> cleanMemory()).start();

        // new Handler() binds to the calling thread's Looper, so boostApps must be called from a
        // thread that has one; the lambda captures the final copy of the sum.
        new Handler().postDelayed(() -> notifyBoosted(boostedSize), 2000);
    }

    private void cleanMemory() {
        SystemInfo.killBackgroundApps(getApplicationContext());
    }

    private void notifyBoosted(long boostedSize) {
        if (listener != null) {
            listener.onBoostDone(getApplicationContext(), boostedSize);
        }
    }

    public void startScan() {
        // Plain execute puts the task on AsyncTask's serial executor, behind any other task
        // started that way.
        new BoostScanTask().execute();
    }

    public void setListener(PhoneBoostListener listener) {
        this.listener = listener;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed while the service is started, the system will not recreate it.
        return START_NOT_STICKY;
    }

    @SuppressLint("StaticFieldLeak")
    private class BoostScanTask extends AsyncTask<Void, Integer, List<RecentAppItem>> {

        @Override
        protected List<RecentAppItem> doInBackground(Void... params) {
            return loadRunningApps(params);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            publishBoostProgress(values);
        }

        @Override
        protected void onPostExecute(List<RecentAppItem> result) {
            deliverApps(result);
        }

        protected List<RecentAppItem> loadRunningApps(Void... params) {
            return AppListHelper.getRunningAppsMemory();
        }

        protected void publishBoostProgress(Integer... values) {
            if (listener != null) {
                // Expects two values per update: values[0] as the index and values[1] as the
                // count.
                listener.onBoostProgress(PhoneBoostService.this, values[0], values[1]);
            }
        }

        protected void deliverApps(List<RecentAppItem> items) {
            if (listener != null) {
                // When no listener is set, the loaded list is dropped.
                listener.onAppsLoaded(PhoneBoostService.this, items);
            }
        }
    }

    public class PhoneBoostBinder extends Binder {
        public PhoneBoostService getService() {
            return PhoneBoostService.this;
        }
    }

    public interface PhoneBoostListener {
        void onAppsLoaded(Context context, List<RecentAppItem> items);
        void onBoostProgress(Context context, int index, int count);
        void onBoostDone(Context context, long cleanedSize);
    }
}
