// Stand-in for the maker's native ad loader: it loads and shows no ad and leaves the container
// as it is. After load() or show() it answers onAdFailed on the main looper, also when the
// listener is set after the call.
package com.dallavan.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLoader {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdLoadListener listener;
    private boolean pending;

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

    public void setAdListener(AdLoadListener listener) {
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

    public interface AdLoadListener {
        void onAdFailed(int errorCode);

        void onAdLoaded();
    }

    public static class AdLoaderBuilder {
        public AdLoaderBuilder(Context context) {
        }

        public AdLoaderBuilder setContainer(FrameLayout container) {
            return this;
        }

        public AdLoaderBuilder setAdUnitId(String adUnitId) {
            return this;
        }

        public AdLoaderBuilder setLayout(int layoutRes) {
            return this;
        }

        public AdLoaderBuilder setLayoutId(int layoutRes) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader();
        }
    }
}
