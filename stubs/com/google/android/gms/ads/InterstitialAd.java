// Stand-in for the Google ads SDK interstitial: it loads no ad. After a load request it answers
// the listener's onAdFailedToLoad(int) on the main looper, also when the listener is set after
// the request.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean pending;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        pending = true;
        deliver();
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
        deliver();
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    private void deliver() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pending && listener != null) {
                    pending = false;
                    listener.onAdFailedToLoad(3);
                }
            }
        });
    }
}
