/*
 * Bound service that lists running apps and, on request, kills background processes. A client
 * binds, gets the service through BatterySaverBinder.getService, sets a BatterySaverListener and
 * calls startScan. The scan task fetches running apps off the main thread and passes them to
 * onAppsLoaded on the main thread. scheduleCleanup kills background apps on a new thread and, two
 * seconds later, reports onCleanDone with the caller's percentage unchanged. Nothing in this class
 * calls onCleanStatus, and results are dropped while no listener is set.
 */
package com.dallavan.superapplocker.populartools.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dallavan.superapplocker.model.AppNameItem;
import com.dallavan.superapplocker.util.AppListHelper;
import com.dallavan.superapplocker.util.SystemInfo;

import java.util.List;

public class BatterySaverService extends Service {
    private BatterySaverListener listener;
    private BatterySaverBinder binder = new BatterySaverBinder();

    public BatterySaverService() {
    }

    public void setListener(BatterySaverListener listener) {
        this.listener = listener;
    }

    public void startScan() {
        // THREAD_POOL_EXECUTOR lets the scan run in parallel instead of waiting in line behind
        // other AsyncTasks on the default serial executor.
        new BatterySaverScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cleanMemory() {
        SystemInfo.killBackgroundApps(getApplicationContext());
    }

    /**
     * The two-second delay is fixed and does not wait for the kill thread, so onCleanDone can
     * arrive before the kill finishes; new Handler() binds to the calling thread's Looper, so this
     * must be called from a thread that has one, such as the main thread.
     */
    public void scheduleCleanup(final int sleepPercent) {
        new Thread(() -> cleanMemory()).start();
        new Handler().postDelayed(() -> notifyCleanup(sleepPercent), 2000);
    }

    private void notifyCleanup(int sleepPercent) {
        if (listener != null) {
            listener.onCleanDone(getApplicationContext(), sleepPercent);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, so all clients reach this one service instance.
        return binder;
    }

    @SuppressLint("StaticFieldLeak")
    private class BatterySaverScanTask extends AsyncTask<Void, Void, List<AppNameItem>> {
        @Override
        protected List<AppNameItem> doInBackground(Void... voids) {
            return queryApps(voids);
        }

        @Override
        protected void onPostExecute(List<AppNameItem> appNameItems) {
            deliverApps(appNameItems);
        }

        protected List<AppNameItem> queryApps(Void... voids) {
            return AppListHelper.getRunningApps();
        }

        protected void deliverApps(List<AppNameItem> appNameItems) {
            // The listener is read when the result arrives, so whichever listener is set at that
            // moment receives it.
            if (listener != null) {
                listener.onAppsLoaded(BatterySaverService.this, appNameItems);
            }
        }
    }

    public class BatterySaverBinder extends Binder {
        public BatterySaverService getService() {
            return BatterySaverService.this;
        }
    }

    public interface BatterySaverListener {
        void onAppsLoaded(Context context, List<AppNameItem> items);

        void onCleanStatus(Context context, String name);

        void onCleanDone(Context context, int sleepPercent);
    }
}
