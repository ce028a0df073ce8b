/*
 * Counts down once a second from 30 on a Handler, giving each remaining value to the listener held
 * by ListenerHolder, then stops itself after reporting 0. Every start re-arms the one-second tick.
 */
package com.dallavan.superapplocker.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dallavan.superapplocker.listener.ListenerHolder;

public class CountTimeService extends Service {
    final Handler handler = new Handler();
    /**
     * Not reset when the service is started again, so a repeat start continues from the current
     * value.
     */
    private int remainingSeconds = 30;


    private static final String TAG = "CountTimeService";


    public CountTimeService() {
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling
     * startService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing any pending tick before posting keeps a single tick chain when the service is
        // started more than once.
        handler.removeCallbacks(tickTask);
        handler.postDelayed(tickTask, 1000);
        return START_STICKY;
    }

    Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // The value is reported before it is decremented, so the listener sees 30, 29, … 0 in
            // 31 calls before the service stops.
            ListenerHolder.getInstance().getListener().onIndexSelected(remainingSeconds);
            remainingSeconds--;
            if (remainingSeconds < 0) {
                handler.removeCallbacks(this);
                stopSelf();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onDestroy() {
        // A service stopped before the count ends ticks no further.
        handler.removeCallbacks(tickTask);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
