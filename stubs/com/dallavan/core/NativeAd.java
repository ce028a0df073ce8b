// Stand-in for the maker's native exit ad: it shows no ad; show() answers onExit() on the main
// looper, as when the ad is left.
package com.dallavan.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAd {
    private final NativeAdListener listener;

    private NativeAd(NativeAdListener listener) {
        this.listener = listener;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onExit();
            }
        });
    }

    public static class Builder {
        private final NativeAdListener listener;

        public Builder(Context context, String adUnitId, NativeAdListener listener) {
            this.listener = listener;
        }

        public Builder setProVersion(boolean proVersion) {
            return this;
        }

        public NativeAd build() {
            return new NativeAd(listener);
        }
    }
}
