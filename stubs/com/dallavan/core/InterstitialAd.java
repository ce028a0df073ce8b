// Stand-in for the maker's interstitial ad: it loads and shows no ad. After load() or show() it
// answers onAdFailed on the main looper, also when the listener is set after the call.
package com.dallavan.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean pending;

    public static InterstitialAd with(Context context) {
        return new InterstitialAd();
    }

    public static InterstitialAd create(Context context) {
        return new InterstitialAd();
    }

    public InterstitialAd setProVersion(boolean proVersion) {
        return this;
    }

    public InterstitialAd setAutoShow(boolean autoShow) {
        return this;
    }

    public InterstitialAd setShowOnLoad(boolean showOnLoad) {
        return this;
    }

    public InterstitialAd setAutoLoad(boolean autoLoad) {
        return this;
    }

    public InterstitialAd setPreload(boolean preload) {
        return this;
    }

    public InterstitialAd setFlag(boolean flag) {
        return this;
    }

    public InterstitialAd setAdUnitId(String adUnitId) {
        return this;
    }

    public void load() {
        pending = true;
        deliver();
    }

    public void loadAd() {
        load();
    }

    public void show() {
        load();
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
        deliver();
    }

    private void deliver() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pending && listener != null) {
                    pending = false;
                    listener.onAdFailed(3);
                }
            }
        });
    }

    public interface InterstitialAdListener {
        void onAdFailed(int code);

        void onAdClosed();

        void onAdOpened();
    }
}
