// Stand-in for the Google native ad template view: an empty frame from XML that loads no ad.
// loadAd(adUnitId) answers the listener's onAdFailedToLoad(int) on the main looper, also when the
// listener is set after the request.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TemplateView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean pending;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(String adUnitId) {
        pending = true;
        deliver();
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
        deliver();
    }

    public void setStyles(NativeTemplateStyle styles) {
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

    public interface AdListener {
        void onAdLoaded();

        void onAdFailedToLoad(int errorCode);
    }
}
