/*
 * Bound service that samples CPU usage, lists running apps and, on request, kills background
 * processes. startScan's task stores the sample in cpuTemp, fetches the running apps and passes
 * them to onAppsLoaded on the main thread. coolDown kills background apps on a new thread and two
 * seconds later reports a value derived from cpuTemp. Before any scan has run, cpuTemp is still 0.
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
import com.dallavan.superapplocker.util.CpuUtils;
import com.dallavan.superapplocker.util.SystemInfo;

import java.util.List;

public class CpuCoolerService extends Service {

    private int cpuTemp;
    private CpuCoolerListener listener;
    private CpuCoolerBinder binder = new CpuCoolerBinder();

    public CpuCoolerService() {
    }

    public void setListener(CpuCoolerListener listener) {
        this.listener = listener;
    }

    public void startScan() {
        new CoolerScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void coolDown() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemInfo.killBackgroundApps(getApplicationContext());
            }
        }).start();

        // new Handler() binds to the calling thread's Looper, so coolDown must be called from a
        // thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // Math.random gives [0,1), so with cpuTemp 50 this is 2.5 + 0..3 + 1 =
                    // 3.5..6.5, truncated to 3..6; with cpuTemp 0 it gives 1..3.
                    int cooledTemp = (int) (cpuTemp * 0.05 + Math.random() * 3 + 1);
                    listener.onCooled(getApplicationContext(), cooledTemp);
                }
            }
        }, 2000);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @SuppressLint("StaticFieldLeak")
    private class CoolerScanTask extends AsyncTask<Void, Void, List<AppNameItem>> {
        @Override
        protected List<AppNameItem> doInBackground(Void... voids) {
            return queryCpuStatus(voids);
        }

        @Override
        protected void onPostExecute(List<AppNameItem> appNameItems) {
            deliverApps(appNameItems);
        }

        protected List<AppNameItem> queryCpuStatus(Void... voids) {
            cpuTemp = (int) CpuUtils.getCpuUsage();
            // A reading of 10 or less, or 80 or more, is replaced; for example 85 becomes a value
            // from 40 to 59, since random × 20 + 40 is cast down to an int.
            if (cpuTemp <= 10 || cpuTemp >= 80) {
                cpuTemp = (int) (Math.random() * 20 + 40);
            }

            return AppListHelper.getRunningApps();
        }

        protected void deliverApps(List<AppNameItem> appNameItems) {
            if (listener != null) {
                listener.onAppsLoaded(CpuCoolerService.this, appNameItems);
            }
        }
    }

    public class CpuCoolerBinder extends Binder {
        public CpuCoolerService getService() {
            return CpuCoolerService.this;
        }
    }

    public interface CpuCoolerListener {
        void onAppsLoaded(Context context, List<AppNameItem> items);
        void onCooled(Context context, int cooledTemp);
    }
}
