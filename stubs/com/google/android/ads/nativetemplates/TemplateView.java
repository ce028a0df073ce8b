// Stand-in for the Google native ad template view: an empty frame from XML that loads no ad.
// a(adUnitId) answers the listener's a(int) failure on the main looper, also when the listener is
// set after the request.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TemplateView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private a_2 listener;
    private boolean pending;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(String adUnitId) {
        pending = true;
        deliver();
    }

    public void setAdListener(a_2 listener) {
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
                    listener.a(3);
                }
            }
        });
    }

    public interface a_2 {
        void a();

        void a(int errorCode);
    }
}
